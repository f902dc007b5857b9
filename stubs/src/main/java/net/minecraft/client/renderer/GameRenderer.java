// Stand-in for Minecraft's GameRenderer: renders one frame (level, then hands).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

public class GameRenderer {
    private final RenderTarget mainRenderTarget = new RenderTarget();

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }
}
