/*
 * Replaces the two vanilla bobView calls, one for the held item and one for the camera, with
 * custom transforms. Both handlers apply the FpStanceAnim stance transform for their pose stack
 * and then add motion. Each calls SwordSway.update() before it reads SwordSway.speed() and
 * phase(), so both use the same sway source. The camera handler checks the DOWNED stance first.
 * That check outranks the customBob toggle, and with customBob off, vanilla bobView runs in place
 * of the custom motion.
 */
package com.callanor.tacticalmovement.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.callanor.tacticalmovement.client.animation.FpStanceAnim;
import com.callanor.tacticalmovement.client.animation.SwordSway;
import com.callanor.tacticalmovement.client.debug.TacticalPoseDebug;
import com.callanor.tacticalmovement.movement.MovementStance;
import com.callanor.tacticalmovement.movement.MovementStateAccess;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Replaces the vanilla view bob with a custom hand sway and camera bob (see FpStanceAnim and SwordSway).
 *  Falls back to the vanilla bob when customBob is off. Two seams: one for the held-item transform, one
 *  for the camera. */
@Mixin(GameRenderer.class)
public abstract class GameRendererBobMixin {
    /**
     * Lets the redirects call the vanilla bob they replace when customBob is off.
     */
    @Shadow
    protected abstract void bobView(CameraRenderState cameraState, PoseStack poseStack);

    @Redirect(method = "renderItemInHand", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/GameRenderer;bobView(Lnet/minecraft/client/renderer/state/level/CameraRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;)V"))
    private void tacticalMovement$customHandBob(GameRenderer self, CameraRenderState camera, PoseStack poseStack) {
        // On the vanilla path, bobView runs before the stance hand transform. On the custom path,
        // the stance transform comes first and the sway is stacked on top of it.
        if (!TacticalPoseDebug.customBob) {
            this.bobView(camera, poseStack);
            FpStanceAnim.applyHands(poseStack);
            return;
        }
        FpStanceAnim.applyHands(poseStack);
        Minecraft mc = Minecraft.getInstance();
        SwordSway.update();
        // For a left-handed player, side is -1, which mirrors the sideways translation and the
        // roll.
        int side = (mc.player != null && mc.player.getMainArm() == HumanoidArm.LEFT) ? -1 : 1;
        float attackDamp = 1.0f;
        if (mc.player != null) {
            // With swing progress p, damp = 1 - clamp(3·sin(p·π), 0, 1). At p=0, damp is 1. At
            // p=0.1, sin≈0.309, so damp≈0.07. At p=0.5, damp is 0, so the sway nearly vanishes for
            // most of a swing.
            attackDamp = 1.0f - Math.clamp(Mth.sin(mc.player.getSwingAnimation(1.0f) * (float) Math.PI) * 3.0f, 0.0f, 1.0f);
        }
        // The sway scales with movement speed, the debug amplitude and the attack damp. If any of
        // them is zero, the hand does not move.
        float a = SwordSway.speed() * TacticalPoseDebug.fpSwayAmp * attackDamp;
        float sx = Mth.sin(SwordSway.phase());         // slow side-to-side
        float sy = Mth.sin(SwordSway.phase() * 2.0f);  // faster up/down, two bobs per stride
        // At a=1, the hand moves at most 0.012 sideways and 0.01 vertically. The vertical motion
        // runs at twice the phase rate of the side motion.
        poseStack.translate(side * 0.012f * sx * a, 0.01f * sy * a, 0.0f);
        poseStack.rotateDegrees(Axis.ZP, side * 2.0f * sx * a); // slight roll
        poseStack.rotateDegrees(Axis.XP, 1.2f * sy * a);        // slight pitch
    }

    @Redirect(method = "renderLevel", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/GameRenderer;bobView(Lnet/minecraft/client/renderer/state/level/CameraRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;)V"))
    private void tacticalMovement$customCameraBob(GameRenderer self, CameraRenderState camera, PoseStack poseStack) {
        // Applied before any branch, so the stance camera transform sits under the downed sway,
        // the vanilla bob and the custom bob alike.
        FpStanceAnim.applyCamera(poseStack);
        Minecraft mc = Minecraft.getInstance();
        if (mc.player instanceof MovementStateAccess access
                && access.tacticalMovement$getStance() == MovementStance.DOWNED) {
            // t advances 0.07 radians per tick, with the partial tick smoothing it between ticks.
            // One cycle of sin(t) takes about 90 ticks.
            float t = (mc.player.tickCount + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false)) * 0.07f;
            float a = (Mth.sin(t) + 0.3f * Mth.sin(t * 2.3f + 1.0f)); // side to side
            // sin·cos·2 equals sin(2t), so the vertical motion runs at twice the side rate, plus a
            // small 1.7× term.
            float b = Mth.sin(t) * Mth.cos(t) * 2.0f + 0.2f * Mth.sin(t * 1.7f); // up and down
            poseStack.translate(a * 0.035f, b * 0.025f, 0.0f);
            poseStack.rotateDegrees(Axis.ZP, a * 1.6f);
            poseStack.rotateDegrees(Axis.XP, b * 0.9f);
            // While downed, this return skips both the vanilla bob and the custom bob, whatever
            // customBob says.
            return;
        }
        if (!TacticalPoseDebug.customBob) {
            this.bobView(camera, poseStack);
            return;
        }
        SwordSway.update();
        float a = SwordSway.speed() * TacticalPoseDebug.fpCameraBobAmp;
        float phase = SwordSway.phase();
        // A slight side sway, a small vertical head-bob and a slight roll.
        poseStack.translate(0.02f * Mth.sin(phase) * a, -0.02f * (0.5f + 0.5f * Mth.cos(phase * 2.0f)) * a, 0.0f);
        poseStack.rotateDegrees(Axis.ZP, 0.8f * Mth.sin(phase) * a);
        poseStack.rotateDegrees(Axis.XP, 0.6f * (0.5f + 0.5f * Mth.cos(phase * 2.0f)) * a);
    }
}
