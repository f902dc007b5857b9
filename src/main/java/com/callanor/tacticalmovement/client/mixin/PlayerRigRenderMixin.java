/*
 * Hooks the generic model draw for player models only: it re-runs the tactical animation and
 * offers the draw to PlayerRig. Other models pass through unchanged.
 */
package com.callanor.tacticalmovement.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.callanor.tacticalmovement.client.animation.TacticalAnimations;
import com.callanor.tacticalmovement.client.cutscene.body.PlayerRig;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.player.PlayerModel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Before a player model is drawn, re-applies the tactical animation and lets
 * {@link PlayerRig} draw it instead; the vanilla draw is cancelled when the rig handled it.
 */
@Mixin(value = Model.class, priority = 1500)
public abstract class PlayerRigRenderMixin {

    @Inject(method = "renderToBuffer",
            at = @At("HEAD"), cancellable = true)
    private void tacticalMovement$drawRigged(PoseStack poseStack, VertexConsumer buffer,
                                 int lightCoords, int overlayCoords, int color, CallbackInfo ci) {
        if ((Object) this instanceof PlayerModel model) {
            // Reapply runs before the rig draw, so the rig sees the re-posed parts.
            TacticalAnimations.reapply(model);
            // When draw returns false, the vanilla renderToBuffer continues and draws the model
            // itself.
            if (PlayerRig.draw(model, poseStack, buffer, lightCoords, overlayCoords, color)) {
                ci.cancel();
            }
        }
    }
}
