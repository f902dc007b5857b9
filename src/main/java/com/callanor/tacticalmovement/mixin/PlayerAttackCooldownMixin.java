/*
 * Rate-limits attacks made with a TacticalItems.MELEE item in the main hand, cancelling any attack
 * that comes too soon after the last accepted one. Only accepted attacks update the stored game
 * time, so repeated early clicks do not push the wait back.
 */
package com.callanor.tacticalmovement.mixin;

import com.callanor.tacticalmovement.TacticalItems;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
public abstract class PlayerAttackCooldownMixin {

    @Unique
    private static final int SWORD_ATTACK_COOLDOWN_TICKS = 13;

    // Far in the past, without overflowing the subtraction below.
    @Unique
    private long tacticalMovement$lastSwordAttackTick = Long.MIN_VALUE / 2;

    @Inject(method = "attack", at = @At("HEAD"), cancellable = true)
    private void tacticalMovement$swordCooldown(Entity target, CallbackInfo ci) {
        Player self = (Player) (Object) this;
        if (!self.getMainHandItem().is(TacticalItems.MELEE)) {
            return;
        }

        long now = self.level().getGameTime();
        // The server requires one tick less. After a hit at tick 100, the client accepts again
        // from tick 113 and the server from tick 112, so the server takes any swing the client
        // allowed, even if its count is one lower.
        int required = self.level().isClientSide()
                ? SWORD_ATTACK_COOLDOWN_TICKS
                : SWORD_ATTACK_COOLDOWN_TICKS - 1;
        if (now - tacticalMovement$lastSwordAttackTick < required) {
            ci.cancel();
            return;
        }

        tacticalMovement$lastSwordAttackTick = now;
    }
}
