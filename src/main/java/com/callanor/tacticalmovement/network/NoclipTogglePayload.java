/*
 * Carries a noclip toggle request with no data; the message's identity alone is the signal.
 */
package com.callanor.tacticalmovement.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Petición de alternar el noclip, sin datos. */
public record NoclipTogglePayload() implements CustomPacketPayload {
    public static final Type<NoclipTogglePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("noclip", "toggle"));

    /**
     * A unit codec writes no bytes and decoding always returns this one instance; an empty record
     * has no fields, so all of its instances are equal.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NoclipTogglePayload> STREAM_CODEC =
            StreamCodec.unit(new NoclipTogglePayload());

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
