// Stand-in for Minecraft's FormattedCharSequence: a styled run of text ready for drawing.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public record FormattedCharSequence(String text, Style style) {
}
