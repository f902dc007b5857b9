// Stand-in for Minecraft's ChatFormatting: chat colours and the § code stripper.
package net.minecraft;

import java.util.regex.Pattern;

public enum ChatFormatting {
    /**
     * Only three constants exist here; Minecraft's enum has sixteen colours plus style and reset
     * codes.
     */
    GOLD('6', 0xFFAA00), GRAY('7', 0xAAAAAA), YELLOW('e', 0xFFFF55);

    private static final Pattern CODE = Pattern.compile("(?i)§[0-9A-FK-OR]");
    private final char code;
    private final Integer color;

    ChatFormatting(char code, Integer color) {
        this.code = code;
        this.color = color;
    }

    public Integer getColor() {
        return color;
    }

    public static String stripFormatting(String text) {
        return text == null ? null : CODE.matcher(text).replaceAll("");
    }

    @Override
    public String toString() {
        return "§" + code;
    }
}
