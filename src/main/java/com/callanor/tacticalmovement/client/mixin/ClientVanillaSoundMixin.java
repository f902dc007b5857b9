/*
 * Cancels the client's handling of any server sound packet whose sound is the vanilla player hurt
 * sound, so that sound never plays. Every other sound is offered to ZombieSounds first, which binds
 * a zombie's cry to its mob; the packet is dropped when it takes the sound.
 */
package com.callanor.tacticalmovement.client.mixin;

import com.callanor.tacticalmovement.client.ZombieSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drops the vanilla player hurt sound when it arrives from the server, so it is never played on the client.
 */
@Mixin(ClientPacketListener.class)
public abstract class ClientVanillaSoundMixin {

    private static final String HURT = "minecraft:entity.player.hurt";

    @Inject(method = "handleSoundEvent", at = @At("HEAD"), cancellable = true)
    private void tacticalMovement$dropVanillaHurt(ClientboundSoundPacket packet, CallbackInfo ci) {
        // The sound location is compared as its full namespaced string, so only that exact id
        // matches.
        if (HURT.equals(packet.getSound().value().location().toString())) {
            ci.cancel();
        }
    }

    @Inject(method = "handleSoundEvent", at = @At("HEAD"), cancellable = true)
    private void tacticalMovement$bindZombieSounds(ClientboundSoundPacket packet, CallbackInfo ci) {
        // The packet first arrives on the network thread; vanilla hands it on to the client thread,
        // where this hook runs again.
        if (!Minecraft.getInstance().isSameThread()) {
            return;
        }
        if (ZombieSounds.play(Minecraft.getInstance(), packet.getSound(), packet.getSource(), packet.getX(),
                packet.getY(), packet.getZ(), packet.getVolume(), packet.getPitch(), packet.getSeed())) {
            ci.cancel();
        }
    }

}
