/*
 * Widens LivingEntity.onClimbable for the local player on the bus ladder. At RETURN, a false
 * vanilla result becomes true when the entity is the LocalPlayer and BusPlatform.onLadder reports
 * it on the ladder. A true result is never changed.
 */
package com.callanor.tacticalmovement.client.mixin;

import com.callanor.tacticalmovement.client.BusPlatform;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets the local player climb the bus ladder: onClimbable reports true when BusPlatform says the
 *  player is on it. */
@Mixin(LivingEntity.class)
public abstract class LivingEntityBusClimbMixin {
    @Inject(method = "onClimbable", at = @At("RETURN"), cancellable = true)
    private void tacticalMovement$busLadder(CallbackInfoReturnable<Boolean> cir) {
        // Testing the vanilla result first skips onLadder when the entity can already climb.
        // Casting this to Object allows the instanceof check against LocalPlayer.
        if (!cir.getReturnValueZ() && ((Object) this) instanceof LocalPlayer player && BusPlatform.onLadder(player)) {
            cir.setReturnValue(true);
        }
    }
}
