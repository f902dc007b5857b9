/*
 * Throttles startAttack while the local player's main hand item matches TacticalItems.MELEE. Any
 * attack that starts fewer than 13 game ticks after the last accepted one is refused.
 */
package com.callanor.tacticalmovement.client.mixin;

import com.callanor.tacticalmovement.TacticalItems;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While a melee weapon is held, cancels attacks that come within the cooldown of the last one.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftSwordCooldownMixin {
    @Unique
    private static final int SWORD_ATTACK_COOLDOWN_TICKS = 13;

    /**
     * Starting at half of Long.MIN_VALUE keeps the first subtraction from any game time large and
     * positive without overflowing, so the first attack always passes.
     */
    @Unique
    private long tacticalMovement$lastAttackTick = Long.MIN_VALUE / 2;

    @Inject(method = "startAttack", at = @At("HEAD"), cancellable = true)
    private void tacticalMovement$swordCooldown(CallbackInfoReturnable<Boolean> cir) {
        final Minecraft self = (Minecraft) (Object) this;
        if (self.player == null || self.level == null || !self.player.getMainHandItem().is(TacticalItems.MELEE)) {
            return;
        }

        final long now = self.level.getGameTime();
        // Example: an attack accepted at tick 100 blocks calls at ticks 101 to 112. At tick 113
        // the difference is 13, and the attack passes.
        // A clock that is behind the stored tick (a different world) does not hold the cooldown.
        if (now >= this.tacticalMovement$lastAttackTick
                && now - this.tacticalMovement$lastAttackTick < SWORD_ATTACK_COOLDOWN_TICKS) {
            // Refused attacks return false without moving the timestamp, so repeated clicks do not
            // extend the wait.
            cir.setReturnValue(false);
            return;
        }
        this.tacticalMovement$lastAttackTick = now;
    }
}
