/*
 * Makes the local player's pose-fit check succeed while client noclip is active, so blocks and
 * entities around the player do not block a pose change.
 */
package com.callanor.tacticalmovement.client.mixin;

import com.callanor.tacticalmovement.client.NoclipClient;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While noclip is active, the local player counts as fitting in any pose.
 */
@Mixin(Player.class)
public abstract class PlayerNoclipPoseMixin {
    @Inject(method = "canPlayerFitWithinBlocksAndEntitiesWhen", at = @At("HEAD"), cancellable = true)
    private void tacticalMovement$noclipFits(Pose pose, CallbackInfoReturnable<Boolean> cir) {
        // Other players, and the local player with noclip off, fall through to the vanilla test.
        if ((Object) this instanceof LocalPlayer && NoclipClient.active) {
            // Setting a return value in a cancellable HEAD hook skips the vanilla body.
            cir.setReturnValue(true);
        }
    }
}
