/*
 * Forces Entity's shift-key, crouching and discrete queries to return false for any player whose
 * stance is not standing. Each of the three hooks runs at the head of its vanilla method and sets
 * the return value when the shared helper matches, so the vanilla body is skipped. For non-players
 * and standing players, vanilla runs unchanged.
 */
package com.callanor.tacticalmovement.mixin;

import com.callanor.tacticalmovement.movement.MovementStateAccess;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While a player is in any non-standing stance, the shift, crouching and discrete checks
 * report false.
 */
@Mixin(Entity.class)
public abstract class EntityShiftMixin {

    @Inject(method = "isShiftKeyDown", at = @At("HEAD"), cancellable = true)
    private void tacticalMovement$noShiftWhileProne(CallbackInfoReturnable<Boolean> cir) {
        if (tacticalMovement$isLowProfilePlayer()) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "isCrouching", at = @At("HEAD"), cancellable = true)
    private void tacticalMovement$noCrouchWhileProne(CallbackInfoReturnable<Boolean> cir) {
        if (tacticalMovement$isLowProfilePlayer()) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "isDiscrete", at = @At("HEAD"), cancellable = true)
    private void tacticalMovement$notDiscreteWhileProne(CallbackInfoReturnable<Boolean> cir) {
        if (tacticalMovement$isLowProfilePlayer()) {
            cir.setReturnValue(false);
        }
    }

    /**
     * Tests suppressesShift rather than isLowProfile, so crouching players match too. The cast to
     * Object lets the instanceof check compile inside a mixin class unrelated to Player.
     */
    private boolean tacticalMovement$isLowProfilePlayer() {
        return (Object) this instanceof Player player
                && ((MovementStateAccess) player).tacticalMovement$getStance().suppressesShift();
    }
}
