// Stand-in for Minecraft's GuiPipeline: GUI draw pipelines.
package net.minecraft.client.gui;

public enum GuiPipeline {
    TEXTURED
}
