/*
 * Adjusts the player model's rotation setup around setupRotations. At the start, the swim amount
 * on the render state is zeroed whenever the tactical stance owns the pose, so vanilla's swim tilt
 * does not stack on the custom pose. At the end, for non-NPC states, CustomPoses adds its rotation
 * by entity id and FigurePoses applies the body slide on top of vanilla's transforms.
 */
package com.callanor.tacticalmovement.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.callanor.tacticalmovement.client.animation.CustomPoses;
import com.callanor.tacticalmovement.client.animation.FigurePoses;
import com.callanor.tacticalmovement.client.animation.TacticalRenderStateAccess;
import com.callanor.tacticalmovement.client.npc.FakePlayers;
import com.callanor.tacticalmovement.movement.MovementStance;

import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Custom pose corrections for the player model.
 *
 * 1) Kills vanilla's swim tilt whenever our own stance owns the pose: any
 *    low-profile stance, or standing/crouching while the prone blend is
 *    still above zero.
 * 2) Applies the custom pose rotation and the first-person body slide after
 *    vanilla's rotations (skipped for NPCs).
 */
@Mixin(AvatarRenderer.class)
public abstract class AvatarRendererMixin
{
    /**
     * Example: a STANDING stance with prone blend 0.3, as while getting up from prone, still owns
     * the pose. The 0.001 threshold lets a blend that has nearly finished easing to zero count as
     * done.
     */
    private static boolean tacticalMovement$ownsPose(MovementStance stance, float proneBlend)
    {
        return stance.isLowProfile()
                || ((stance == MovementStance.STANDING || stance == MovementStance.CROUCHING) && proneBlend > 0.001f);
    }

    @Inject(
            method = "setupRotations",
            at = @At("HEAD")
    )
    private void tacticalMovement$silenceSwimTilt(
            AvatarRenderState state,
            PoseStack pose,
            float bodyRot,
            float scale,
            CallbackInfo ci
    )
    {
        TacticalRenderStateAccess access = (TacticalRenderStateAccess) state;
        if (tacticalMovement$ownsPose(access.tacticalMovement$getStance(), access.tacticalMovement$getProneBlend()))
        {
            // Changed before vanilla reads it, so the swim rotation is computed with a zero
            // amount.
            state.swimAmount = 0f;
        }
    }

    @Inject(
            method = "setupRotations",
            at = @At("TAIL")
    )
    private void tacticalMovement$customPose(
            AvatarRenderState state,
            PoseStack pose,
            float bodyRot,
            float scale,
            CallbackInfo ci
    )
    {
        // NPCs keep vanilla's rotations.
        if (FakePlayers.is(state)) return;
        // Runs at the tail, so this rotation is applied after vanilla's body rotations on the same
        // pose stack.
        CustomPoses.applyRotation(state.id, pose);
        // Dev first-person body view slide.
        FigurePoses.firstPersonSlide(state, pose);
    }
}
