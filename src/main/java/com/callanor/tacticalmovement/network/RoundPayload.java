/*
 * Carries the current round number as a single VarInt through a one-field composite codec.
 */
package com.callanor.tacticalmovement.network;

import com.callanor.tacticalmovement.TacticalMovement;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Número de ronda, como VarInt. */
public record RoundPayload(int round) implements CustomPacketPayload {
    public static final Type<RoundPayload> TYPE = new Type<>(TacticalMovement.id("round"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RoundPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, RoundPayload::round,
            RoundPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
