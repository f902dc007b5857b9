/*
 * Adds the bus platform to entity collision on the client.
 */
package com.callanor.tacticalmovement.client.mixin;

import com.callanor.tacticalmovement.client.BusPlatform;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The bus deck as ground: after vanilla collision resolves the move, the local player's movement is also
 * collided against the bus platform. Only the local player collides with the bus.
 */
@Mixin(Entity.class)
public abstract class EntityBusCollideMixin {

    @Inject(method = "collide", at = @At("RETURN"), cancellable = true)
    private void tacticalMovement$bus(Vec3 attemptedMove, CallbackInfoReturnable<Vec3> cir) {
        // At RETURN the value is the move vanilla has already resolved against the world.
        // BusPlatform.collide works on that value, and its result replaces the return value. Any
        // entity other than the local player keeps vanilla's result untouched.
        if ((Object) this instanceof LocalPlayer player) {
            cir.setReturnValue(BusPlatform.collide(player, cir.getReturnValue()));
        }
    }

}
