// Stand-in for Minecraft's Font: text metrics, 6 px per char and 9 px lines.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        return text.length() * 6;
    }

    public int width(FormattedCharSequence text) {
        return width(text.text());
    }

    public String plainSubstrByWidth(String text, int width) {
        return text.substring(0, Math.min(text.length(), Math.max(0, width / 6)));
    }

    /** Word-wraps the component's plain text to lines no wider than width. */
    public List<FormattedCharSequence> split(Component text, int width) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.getString().split(" ")) {
            if (line.length() > 0 && width(line + " " + word) > width) {
                lines.add(new FormattedCharSequence(line.toString(), text.getStyle()));
                line.setLength(0);
            }
            if (line.length() > 0) line.append(' ');
            // A word wider than width stays whole on its own line in this stub, while Minecraft's
            // splitter breaks it mid-word.
            line.append(word);
        }
        lines.add(new FormattedCharSequence(line.toString(), text.getStyle()));
        return lines;
    }
}
