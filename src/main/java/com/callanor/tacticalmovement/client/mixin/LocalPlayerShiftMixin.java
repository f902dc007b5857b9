/*
 * Overrides two LocalPlayer queries, isShiftKeyDown and isCrouching, at their head. Each returns
 * false whenever the current stance, read through the player cast to MovementStateAccess, reports
 * that it suppresses shift. Otherwise the vanilla result stands.
 */
package com.callanor.tacticalmovement.client.mixin;

import com.callanor.tacticalmovement.movement.MovementStateAccess;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports shift and crouching as false while the stance suppresses shift.
 */
@Mixin(LocalPlayer.class)
public abstract class LocalPlayerShiftMixin {
    @Inject(method = "isShiftKeyDown", at = @At("HEAD"), cancellable = true)
    private void tacticalMovement$noShiftWhileProne(CallbackInfoReturnable<Boolean> cir) {
        // The cast depends on LocalPlayer implementing MovementStateAccess at runtime; if it does
        // not, this throws ClassCastException.
        if (((MovementStateAccess) this).tacticalMovement$getStance().suppressesShift()) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "isCrouching", at = @At("HEAD"), cancellable = true)
    private void tacticalMovement$noCrouchWhileProne(CallbackInfoReturnable<Boolean> cir) {
        if (((MovementStateAccess) this).tacticalMovement$getStance().suppressesShift()) {
            // Setting a return value at HEAD cancels the call, so the vanilla crouch logic is
            // skipped entirely while shift is suppressed.
            cir.setReturnValue(false);
        }
    }
}
