/*
 * Signals a grenade request with a payload that has no fields, so only its Type id carries
 * meaning.
 */
package com.callanor.tacticalmovement.network;

import com.callanor.tacticalmovement.TacticalMovement;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Grenade request; carries no data. */
public record GrenadeRequestPayload() implements CustomPacketPayload {
    public static final Type<GrenadeRequestPayload> TYPE = new Type<>(TacticalMovement.id("grenade"));

    /**
     * A unit codec writes nothing and decodes to the one instance given here, so every received
     * request is the same object.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, GrenadeRequestPayload> STREAM_CODEC =
            StreamCodec.unit(new GrenadeRequestPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
