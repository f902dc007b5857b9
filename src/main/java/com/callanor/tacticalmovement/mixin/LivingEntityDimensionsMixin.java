/*
 * Supplies stance-specific collision boxes for Avatar entities by intercepting
 * getDefaultDimensions before vanilla picks one from the pose. Prone, diving and downed players
 * share one fixed 0.6 by 0.6 box with eyes at 0.48. Crouching players get a box built fresh from
 * CrouchConfig on every call, so changed values take effect at the next dimensions query. Any
 * other stance, or an entity without movement state, falls through to vanilla.
 */
package com.callanor.tacticalmovement.mixin;

import com.callanor.tacticalmovement.movement.CrouchConfig;
import com.callanor.tacticalmovement.movement.MovementStance;
import com.callanor.tacticalmovement.movement.MovementStateAccess;

import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces {@code getDefaultDimensions(pose)} for low-profile and crouching stances so
 * collision and eye height match the lowered pose.
 */
@Mixin(Avatar.class)
public abstract class LivingEntityDimensionsMixin {

    @Unique
    private static final EntityDimensions TACTICAL_MOVEMENT_PRONE_DIMENSIONS =
            EntityDimensions.scalable(0.6F, 0.6F).withEyeHeight(0.48F);

    @Inject(method = "getDefaultDimensions", at = @At("HEAD"), cancellable = true)
    private void tacticalMovement$useStanceDimensions(Pose pose, CallbackInfoReturnable<EntityDimensions> cir) {
        if (this instanceof MovementStateAccess access) {
            MovementStance stance = access.tacticalMovement$getStance();
            if (stance.isLowProfile()) {
                // The pose argument is ignored here, so even a standing vanilla pose gets the flat
                // box.
                cir.setReturnValue(TACTICAL_MOVEMENT_PRONE_DIMENSIONS);
            } else if (stance == MovementStance.CROUCHING) {
                cir.setReturnValue(
                        EntityDimensions.scalable(0.6F, CrouchConfig.boxHeight)
                                .withEyeHeight(CrouchConfig.eyeHeight));
            }
        }
    }
}
