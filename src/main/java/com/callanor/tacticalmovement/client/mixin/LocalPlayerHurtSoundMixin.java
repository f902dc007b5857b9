/*
 * Cancels the local player's playSound call at its head whenever the sound's resource location
 * matches the player hurt sound, so that sound is never played through this method.
 */
package com.callanor.tacticalmovement.client.mixin;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drops the player hurt sound when the local player plays it.
 */
@Mixin(LocalPlayer.class)
public abstract class LocalPlayerHurtSoundMixin {
    /**
     * The string is matched against the full namespaced form of the location, so the namespace
     * prefix must be part of it.
     */
    private static final String HURT = "minecraft:entity.player.hurt";

    @Inject(method = "playSound", cancellable = true, at = @At("HEAD"))
    private void tacticalMovement$dropHurtGrunt(SoundEvent sound, float volume, float pitch, CallbackInfo ci) {
        if (HURT.equals(sound.location().toString())) {
            ci.cancel();
        }
    }
}
