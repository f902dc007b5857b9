/*
 * While the stance is low-profile, this rescales the movement vector that vanilla input handling
 * has already returned, so diagonal input comes out shorter than input along one axis.
 */
package com.callanor.tacticalmovement.client.mixin;

import com.callanor.tacticalmovement.movement.MovementStateAccess;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec2;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While the stance is low-profile, scales the movement input by its largest axis component
 * relative to its length, so diagonal crawl input is shortened.
 */
@Mixin(LocalPlayer.class)
public abstract class LocalPlayerCrawlInputMixin {
    @Inject(method = "modifyInput", at = @At("RETURN"), cancellable = true)
    private void tacticalMovement$roundCrawlInput(Vec2 keyboardInput, CallbackInfoReturnable<Vec2> cir) {
        if (!((MovementStateAccess) this).tacticalMovement$getStance().isLowProfile()) {
            return;
        }
        final Vec2 adjusted = cir.getReturnValue();
        final float length = adjusted.length();
        // A near-zero vector has no direction, and dividing by its tiny length below would blow
        // up, so it is returned unchanged.
        if (length <= 1.0E-6F) {
            return;
        }
        // Example: input (1, 0) gives grid 1 and stays as it is. Input (0.7071, 0.7071) has length
        // 1, so grid is about 0.7071 and the result is about (0.5, 0.5).
        final float grid = Math.max(Math.abs(adjusted.x), Math.abs(adjusted.y)) / length;
        cir.setReturnValue(adjusted.scale(grid));
    }
}
