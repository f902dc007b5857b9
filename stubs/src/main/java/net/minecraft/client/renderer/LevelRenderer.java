// Stand-in for Minecraft's LevelRenderer: decides the sky pass of a frame.
package net.minecraft.client.renderer;

public class LevelRenderer {
    public boolean shouldRenderSky() {
        return true;
    }
}
