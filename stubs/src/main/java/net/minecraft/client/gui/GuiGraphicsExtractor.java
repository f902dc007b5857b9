// Stand-in for Minecraft's GuiGraphicsExtractor: records HUD draw calls by printing them.
package net.minecraft.client.gui;

public class GuiGraphicsExtractor {
}
