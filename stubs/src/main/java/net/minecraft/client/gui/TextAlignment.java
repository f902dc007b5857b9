// Stand-in for Minecraft's TextAlignment: horizontal text alignment.
package net.minecraft.client.gui;

public enum TextAlignment {
    LEFT
}
