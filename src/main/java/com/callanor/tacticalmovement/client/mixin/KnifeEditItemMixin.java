/*
 * Gives KnifeEditor a chance to adjust every item layer's local pose right before applyTransform
 * uses it. The hook runs for every item layer that calls applyTransform, not only knives, so
 * KnifeEditor.applyPose decides whether anything changes.
 */
package com.callanor.tacticalmovement.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.callanor.tacticalmovement.client.KnifeEditor;

import net.minecraft.client.renderer.item.ItemStackRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemStackRenderState.LayerRenderState.class)
public abstract class KnifeEditItemMixin {

    // Runs right before the item's transform is applied to the pose, so the nudge composes with the held transform.
    @Inject(method = "applyTransform", at = @At("HEAD"))
    private void tacticalMovement$knifeOffset(PoseStack.Pose localPose, CallbackInfo ci) {
        // Receives the same Pose object applyTransform is about to use, so any change it makes to
        // that pose carries into the transform that follows.
        KnifeEditor.applyPose(localPose);
    }
}
