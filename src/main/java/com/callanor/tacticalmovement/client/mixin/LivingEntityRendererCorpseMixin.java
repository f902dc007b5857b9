/*
 * Copies per-entity data, looked up by entity id, into the render state at the TAIL of
 * extractRenderState. The data comes from Corpses, ZombieRise and GameOverCutscene. At the TAIL of
 * setupRotations, the corpse pose, kneel and lean are read back from that render state to add
 * transforms after the body rotation. The render state is the only link between the two hooks. The
 * corpse changes apply only when Corpses returns a pose, while the cutscene and rise data are
 * stored for every entity.
 */
package com.callanor.tacticalmovement.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.callanor.tacticalmovement.client.animation.ZombieRise;
import com.callanor.tacticalmovement.client.cutscene.GameOverCutscene;
import com.callanor.tacticalmovement.client.wounds.Corpses;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Corpses: look up this entity's pose and repose the render state as a corpse — no vanilla death fall,
 *  no name tag, the corpse's own red overlay, and the corpse rotation applied after the body rotation.
 *  Also carries the cutscene lean, kneel and arms data and hides props' name labels. */
@Mixin(LivingEntityRenderer.class)
public abstract class LivingEntityRendererCorpseMixin {
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void tacticalMovement$corpseState(LivingEntity entity, LivingEntityRenderState state, float partialTicks, CallbackInfo ci) {
        // A null pose means the entity is not a corpse. It is stored as null anyway, and
        // setupRotations treats null as no corpse.
        Corpses.Pose pose = Corpses.pose(entity.getId(), partialTicks);
        state.setData(Corpses.POSE, pose);
        state.setData(ZombieRise.TIME, ZombieRise.progress(entity.getId()));
        state.setData(GameOverCutscene.LEAN, GameOverCutscene.lean(entity.getId(), partialTicks));
        // The name tag is cleared here for props, whether or not they are corpses.
        if (GameOverCutscene.isProp(entity.getId())) state.nameTag = null; // props show no name labels
        state.setData(GameOverCutscene.KNEEL, GameOverCutscene.kneel(entity.getId(), partialTicks));
        state.setData(GameOverCutscene.ARMS, GameOverCutscene.arms(entity.getId(), partialTicks));
        if (pose == null) return;
        // Corpse look: no vanilla death fall, no name tag, red overlay as the pose says.
        state.deathTime = 0f;
        state.nameTag = null;
        state.hasRedOverlay = pose.red();
        // Fixed body facing, no head turn or pitch.
        state.bodyRot = 180f;
        state.yRot = 0f;
        state.xRot = 0f;
    }

    @Inject(method = "setupRotations", at = @At("TAIL"))
    private void tacticalMovement$corpseTilt(LivingEntityRenderState state, PoseStack poseStack,
                                             float bodyRot, float entityScale, CallbackInfo ci) {
        // Set during extraction. Null skips the corpse rotation.
        Corpses.Pose pose = state.getData(Corpses.POSE);
        if (pose != null) Corpses.applyRotation(poseStack, pose);
        Float lean = state.getData(GameOverCutscene.LEAN);
        Float drop = state.getData(GameOverCutscene.KNEEL);
        // Kneeling sinks the body; leaning pitches it about a pivot at hip height.
        float sink = (drop == null) ? 0f : drop;
        // The kneel value scales the drop. For example, sink 0.5 lowers the body by 0.36.
        if (sink != 0f) poseStack.translate(0f, -0.72f * sink, 0f);
        // The null check runs first, so unboxing lean never meets null.
        if (lean != null && lean != 0f) {
            // The pivot rises with the kneel. With sink 1, the pivot is at 0.75. With no kneel,
            // hip is 0 and the lean pivots about the pose origin.
            final float hip = 0.75f * sink;
            poseStack.translate(0f, hip, 0f);
            // Pitch about X by the lean angle.
            poseStack.mulPose(new Matrix4f().rotationX((float) Math.toRadians(-lean)));
            poseStack.translate(0f, -hip, 0f);
        }
    }
}
