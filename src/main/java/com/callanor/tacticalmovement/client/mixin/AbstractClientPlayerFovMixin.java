/*
 * Adjusts the field-of-view modifier that the client player returns, using two injections at the
 * return of getFieldOfViewModifier. Each one rescales the value the method is about to return. One
 * narrows it while aiming, using the aim amount and scope zoom from GunFirstPerson. The other
 * cancels the change in FOV that the crouch speed modifier would otherwise cause. Both multiply
 * the returned value, so each one works on whatever the other has already set.
 */
package com.callanor.tacticalmovement.client.mixin;

import com.callanor.tacticalmovement.client.animation.GunFirstPerson;
import com.callanor.tacticalmovement.server.ServerMovementController;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * ADS zoom + crouch FOV hold.
 *
 * 1) Aiming in first person narrows the FOV by up to 20%, further narrowed
 *    by the scope zoom.
 * 2) While the crouch speed modifier is active, the FOV is rescaled from the
 *    crouched speed factor to the uncrouched one, so crouching doesn't change it.
 */
@Mixin(AbstractClientPlayer.class)
public abstract class AbstractClientPlayerFovMixin {
    @Inject(method = "getFieldOfViewModifier", at = @At("RETURN"), cancellable = true)
    private void tacticalMovement$gunZoom(boolean firstPerson, float effectScale,
                                   CallbackInfoReturnable<Float> cir) {
        float aim = GunFirstPerson.aim();
        // Applies only in first person and when the aim amount is above zero.
        if (aim > 0F && firstPerson) {
            // With aim 1 and a scope zoom of 0.5, the factor is 0.8 × 0.5 = 0.4, so a modifier of
            // 1.0 becomes 0.4.
            cir.setReturnValue(cir.getReturnValue() * (1F - 0.20F * aim)        // ironsight
                    * (1F - GunFirstPerson.scopeZoom()));     // scope magnification
        }
    }

    @Inject(method = "getFieldOfViewModifier", at = @At("RETURN"), cancellable = true)
    private void tacticalMovement$keepFovWhileCrouched(boolean firstPerson, float effectScale,
                                                       CallbackInfoReturnable<Float> cir) {
        AbstractClientPlayer player = (AbstractClientPlayer) (Object) this;
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null || !speed.hasModifier(ServerMovementController.CROUCH_SPEED_ID)) {
            return;
        }
        // Assumes the crouch modifier halves the speed, so doubling the current value recovers the
        // uncrouched speed.
        float withoutCrouch = (float) (speed.getValue() * 2.0);   // speed as if not crouching
        float fov = cir.getReturnValue();
        float walkingSpeed = player.getAbilities().getWalkingSpeed();
        // Both factors use the same (speed / walkingSpeed + 1) / 2 shape. With walking speed 0.1
        // and crouched speed 0.05, current is 0.75 and target is 1.0, so the FOV is multiplied by
        // about 1.33 at the full FOV effect scale.
        float current = ((float) speed.getValue() / walkingSpeed + 1.0F) / 2.0F;
        float target = (withoutCrouch / walkingSpeed + 1.0F) / 2.0F;
        // Swap the crouched speed factor for the uncrouched one.
        if (current > 0F) {
            // The returned value is already blended toward 1 by the FOV effect scale, so both
            // factors are blended the same way.
            cir.setReturnValue(fov * Mth.lerp(effectScale, 1.0F, target) / Mth.lerp(effectScale, 1.0F, current));
        }
    }
}
