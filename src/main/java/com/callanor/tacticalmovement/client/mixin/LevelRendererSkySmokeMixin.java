/*
 * Hooks LevelRenderer.shouldRenderSky so SmokeFog can switch the sky off. When SmokeFog.hidesSky()
 * is false, vanilla decides as usual.
 */
package com.callanor.tacticalmovement.client.mixin;

import com.callanor.tacticalmovement.client.SmokeFog;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Skips sky rendering while the smoke fog hides the sky. */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererSkySmokeMixin {
    @Inject(method = "shouldRenderSky", at = @At("HEAD"), cancellable = true)
    private void tacticalMovement$noSkyInSmoke(CallbackInfoReturnable<Boolean> cir) {
        // setReturnValue on a cancellable callback also cancels it, so the vanilla method body
        // does not run.
        if (SmokeFog.hidesSky()) cir.setReturnValue(false);
    }
}
