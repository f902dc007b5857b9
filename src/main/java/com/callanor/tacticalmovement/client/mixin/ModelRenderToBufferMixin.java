/*
 * Hooks the start of Model.renderToBuffer, which every model shares. For player models, it asks
 * TacticalAnimations to reapply its pose, so that pose is written onto the parts right before
 * vertices are emitted.
 */
package com.callanor.tacticalmovement.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.callanor.tacticalmovement.client.animation.TacticalAnimations;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.player.PlayerModel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Re-applies the tactical pose to player models right before they are drawn.
 */
@Mixin(Model.class)
public abstract class ModelRenderToBufferMixin {
    @Inject(method = "renderToBuffer", at = @At("HEAD"))
    private void tacticalMovement$reapplyPose(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color, CallbackInfo ci) {
        // The instanceof check is needed because the mixin targets the Model base class; all other
        // model types pass through untouched.
        if ((Object) this instanceof PlayerModel playerModel) {
            TacticalAnimations.reapply(playerModel);
        }
    }
}
