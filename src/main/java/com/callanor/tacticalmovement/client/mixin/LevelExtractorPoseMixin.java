/*
 * Marks the world entity-extraction pass for FigurePoses. A static flag is set at the HEAD of
 * extractVisibleEntities and cleared at its RETURN. Inside that method, the Camera.isDetached()
 * result is also widened so the own body counts as visible whenever FigurePoses.showsOwnBody()
 * agrees.
 */
package com.callanor.tacticalmovement.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.callanor.tacticalmovement.client.animation.FigurePoses;

import net.minecraft.client.renderer.extract.LevelExtractor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** While the world's entities are extracted, flags {@link FigurePoses}, and extends the detached-camera
 *  check so the own body is drawn whenever {@code FigurePoses.showsOwnBody()} says so. */
@Mixin(LevelExtractor.class)
public abstract class LevelExtractorPoseMixin {
    @Inject(method = "extractVisibleEntities", at = @At("HEAD"))
    private void tacticalMovement$worldStart(CallbackInfo ci) {
        // FigurePoses code that runs while entities are extracted can read this to know it is
        // inside the world pass.
        FigurePoses.extractingWorld = true;
    }

    @Inject(method = "extractVisibleEntities", at = @At("RETURN"))
    private void tacticalMovement$worldEnd(CallbackInfo ci) {
        // Outside extractVisibleEntities the flag is false again.
        FigurePoses.extractingWorld = false;
    }

    @ModifyExpressionValue(method = "extractVisibleEntities", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/Camera;isDetached()Z"))
    private boolean tacticalMovement$drawPosedSelf(boolean detached) {
        // Only isDetached calls inside extractVisibleEntities see the widened value. When detached
        // is already true, the || short-circuit skips showsOwnBody.
        return detached || FigurePoses.showsOwnBody();
    }
}
