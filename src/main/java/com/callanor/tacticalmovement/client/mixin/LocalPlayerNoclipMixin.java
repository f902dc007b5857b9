/*
 * Runs a creative-only noclip by hooking both ends of the local player's aiStep, gated on the
 * shared NoclipClient.active flag. The head hook grants and enables flight and turns physics off
 * before the tick runs. The tail hook turns flying back on if something during the tick cleared
 * it.
 */
package com.callanor.tacticalmovement.client.mixin;

import com.callanor.tacticalmovement.client.NoclipClient;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Noclip: while active in creative, force flight and disable physics so the player passes
 * through blocks.
 */
@Mixin(LocalPlayer.class)
public abstract class LocalPlayerNoclipMixin {
    @Inject(method = "aiStep", at = @At("HEAD"))
    private void tacticalMovement$noclip(CallbackInfo ci) {
        final LocalPlayer self = (LocalPlayer) (Object) this;
        // When the flag is off or the player is not in creative, nothing is written here, and
        // values set on earlier ticks are not reset by this hook.
        if (!NoclipClient.active || !self.isCreative()) {
            return;
        }
        self.getAbilities().mayfly = true;
        self.getAbilities().flying = true;
        self.noPhysics = true;
        // Clearing the ground flag each tick keeps the player treated as airborne while flying
        // through blocks.
        self.setOnGround(false);
    }

    /**
     * Re-arms flying after aiStep in case it was turned off during the tick.
     */
    @Inject(method = "aiStep", at = @At("TAIL"))
    private void tacticalMovement$keepFlying(CallbackInfo ci) {
        final LocalPlayer self = (LocalPlayer) (Object) this;
        if (NoclipClient.active && self.isCreative() && !self.getAbilities().flying) {
            self.getAbilities().flying = true;
            // Only this hook calls onUpdateAbilities after changing the flag; the head hook just
            // writes the fields.
            self.onUpdateAbilities();
        }
    }
}
