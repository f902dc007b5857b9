// Stand-in for Minecraft's Font: text metrics, 6 px per char and 9 px lines.
package net.minecraft.client.gui;

public class Font {
}
