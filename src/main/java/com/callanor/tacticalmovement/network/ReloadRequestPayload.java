/*
 * Carries a reload request with no data, so receiving the message is the whole request.
 */
package com.callanor.tacticalmovement.network;

import com.callanor.tacticalmovement.TacticalMovement;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Petición de recarga, sin datos. */
public record ReloadRequestPayload() implements CustomPacketPayload {
    public static final Type<ReloadRequestPayload> TYPE = new Type<>(TacticalMovement.id("reload"));

    /**
     * Writes no bytes; decoding returns this single shared instance.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ReloadRequestPayload> STREAM_CODEC =
            StreamCodec.unit(new ReloadRequestPayload());

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
