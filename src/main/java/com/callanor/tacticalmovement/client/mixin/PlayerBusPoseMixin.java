/*
 * Checks two Player behaviours for the local player against the bus region from BusPlatform. A
 * pose that vanilla accepted is refused when its dimensions do not fit the bus. The sneak edge
 * back-off is skipped while standing on the bus. Any other player keeps the vanilla results.
 */
package com.callanor.tacticalmovement.client.mixin;

import com.callanor.tacticalmovement.client.BusPlatform;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Bus bounds for the local player: a pose only fits if it also fits the bus, and the
 * edge back-off is skipped while standing on the bus.
 */
@Mixin(Player.class)
public abstract class PlayerBusPoseMixin {
    @Inject(
        method = "canPlayerFitWithinBlocksAndEntitiesWhen",
        at = @At("RETURN"),
        cancellable = true
    )
    private void tacticalMovement$busRoom(Pose pose, CallbackInfoReturnable<Boolean> cir) {
        // Only a true vanilla result is checked further, so the bus can narrow where a pose fits
        // but never widen it. The dimensions come from the pose being tested, not from the current
        // pose.
        if (cir.getReturnValueZ() && (Object) this instanceof LocalPlayer player) {
            final EntityDimensions dimensions = player.getDimensions(pose);
            if (!BusPlatform.fits(player, dimensions.width(), dimensions.height())) {
                cir.setReturnValue(false);
            }
        }
    }

    @Inject(method = "maybeBackOffFromEdge", at = @At("HEAD"), cancellable = true)
    private void tacticalMovement$busEdge(Vec3 movement, MoverType type, CallbackInfoReturnable<Vec3> cir) {
        if ((Object) this instanceof LocalPlayer player && BusPlatform.standingOnBus(player)) {
            // Returning the movement unchanged cancels the vanilla back-off, so the player is not
            // held back at edges while on the bus.
            cir.setReturnValue(movement);
        }
    }
}
