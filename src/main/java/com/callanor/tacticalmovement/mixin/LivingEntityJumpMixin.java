/*
 * Blocks jumping and sprinting based on the player's stance and stamina state. The jump hook
 * cancels jumpFromGround outright for low-profile and crouching stances. The sprint hook acts only
 * on requests to start sprinting. It refuses them when the stance is not standing or the player is
 * exhausted, and on the client also when either SprintLock flag is set.
 */
package com.callanor.tacticalmovement.mixin;

import com.callanor.tacticalmovement.movement.MovementStance;
import com.callanor.tacticalmovement.movement.MovementStateAccess;
import com.callanor.tacticalmovement.movement.SprintLock;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels jumps while prone/diving/downed/crouched and blocks sprinting when the stance or
 * exhaustion says you cannot sprint.
 */
@Mixin(LivingEntity.class)
public abstract class LivingEntityJumpMixin {

    @Inject(method = "jumpFromGround", at = @At("HEAD"), cancellable = true)
    private void tacticalMovement$cancelJumpInProne(CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (self instanceof Player player
                && player instanceof MovementStateAccess state
                && (state.tacticalMovement$getStance().isLowProfile()
                        || state.tacticalMovement$getStance() == MovementStance.CROUCHING)) {
            ci.cancel();
        }
    }

    @Inject(method = "setSprinting", at = @At("HEAD"), cancellable = true)
    private void tacticalMovement$noSprintInStance(boolean sprinting, CallbackInfo ci) {
        // Requests to stop sprinting pass straight through to vanilla, as do calls for non-players
        // and for players without movement state.
        if (!sprinting
                || !((Object) this instanceof Player player)
                || !(player instanceof MovementStateAccess state)) {
            return;
        }

        boolean blockSprint = state.tacticalMovement$getStance() != MovementStance.STANDING
                || state.tacticalMovement$isExhausted();

        // Client-side sprint gate flags.
        if (player.level().isClientSide()) {
            if (SprintLock.locked || SprintLock.rising) {
                blockSprint = true;
            }
        }

        if (blockSprint) {
            // This call re-enters the hook with false, which returns at the first check, so there
            // is no loop. It clears any sprint flag already set before the original request is
            // cancelled.
            player.setSprinting(false);
            ci.cancel();
        }
    }
}
