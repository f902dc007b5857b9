// Stand-in for Minecraft's GameRenderer: renders one frame (fog, sky, level, then hands) from its main camera and
// prints what the frame submitted.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelSubmitContext;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;

public class GameRenderer {
    private final RenderTarget mainRenderTarget = new RenderTarget();
    private final Camera mainCamera = new Camera();
    private final FogRenderer fogRenderer = new FogRenderer();
    private final LevelRenderer levelRenderer = new LevelRenderer();
    private final LevelExtractor levelExtractor = new LevelExtractor();
    private final FirstPersonHandsAndItemsRenderer handsRenderer = new FirstPersonHandsAndItemsRenderer();
    private final CameraRenderState cameraState = new CameraRenderState();

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }

    public Camera mainCamera() {
        return mainCamera;
    }

    /**
     * Only the level pass runs here and advanceGameTime is ignored, while Minecraft's also renders
     * the GUI and screens.
     */
    public void render(DeltaTracker deltaTracker, boolean advanceGameTime) {
        if (Minecraft.getInstance().level != null) renderLevel(deltaTracker);
    }

    private void renderLevel(DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        float partialTicks = deltaTracker.getGameTimeDeltaPartialTick(true);
        mainCamera.update(mc.getCameraEntity(), !mc.options.getCameraType().isFirstPerson(), partialTicks);
        FogData fog = fogRenderer.setupFog(mainCamera, 12, deltaTracker, 0.0F, mc.level, false);
        System.out.printf("[frame] camera %s yaw %.1f pitch %.1f fog %.1f-%.1f sky %s%n", mainCamera.position(), mainCamera.yRot(),
                mainCamera.xRot(), fog.environmentalStart, fog.environmentalEnd, levelRenderer.shouldRenderSky());
        PoseStack poseStack = new PoseStack();
        if (mc.options.bobView().get()) bobView(cameraState, poseStack);
        SubmitNodeCollector collector = new SubmitNodeCollector();
        levelExtractor.extractVisibleEntities(mainCamera, partialTicks, collector);
        int before = collector.submissions();
        LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(new LevelSubmitContext(poseStack, collector));
        System.out.println("[frame] level submissions " + (collector.submissions() - before));
        renderItemInHand(cameraState, partialTicks, collector);
    }

    private void renderItemInHand(CameraRenderState camera, float partialTicks, SubmitNodeCollector collector) {
        Minecraft mc = Minecraft.getInstance();
        // Minecraft also skips the hands when the GUI is hidden, the camera entity sleeps or the
        // player spectates, but this checks only the player and the camera type.
        if (mc.player == null || !mc.options.getCameraType().isFirstPerson()) return;
        PoseStack poseStack = new PoseStack();
        if (mc.options.bobView().get()) bobView(camera, poseStack);
        PlayerRenderState player = new PlayerRenderState();
        player.avatarRenderState = (AvatarRenderState) mc.getEntityRenderDispatcher().getRenderer(mc.player)
                .createRenderState(mc.player, partialTicks);
        int before = collector.submissions();
        handsRenderer.submitHandsWithItems(partialTicks, poseStack, collector, player, new FirstPersonHandsAndItemsRenderState());
        System.out.println("[frame] hands submissions " + (collector.submissions() - before));
    }

    /** The walk bob: a small sway from the camera entity's walk. */
    protected void bobView(CameraRenderState cameraState, PoseStack poseStack) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        float walk = mc.player.walkAnimation.position();
        float amount = mc.player.walkAnimation.speed();
        poseStack.translate((float) Math.sin(walk * Math.PI) * amount * 0.5F, -Math.abs((float) Math.cos(walk * Math.PI) * amount), 0.0F);
    }
}
