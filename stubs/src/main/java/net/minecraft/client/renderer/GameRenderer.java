// Stand-in for Minecraft's GameRenderer: renders one frame (level, then hands) from its main camera.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.client.Camera;

public class GameRenderer {
    private final RenderTarget mainRenderTarget = new RenderTarget();
    private final Camera mainCamera = new Camera();

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }

    public Camera mainCamera() {
        return mainCamera;
    }
}
