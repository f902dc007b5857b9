/*
 * Carries power-up values as a VarInt length followed by one VarInt per value. Lists of more than
 * 64 entries are refused by the list codec.
 */
package com.callanor.tacticalmovement.network;

import com.callanor.tacticalmovement.TacticalMovement;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Valores de los power-ups, como lista de hasta 64 enteros. */
public record PowerUpsPayload(List<Integer> values) implements CustomPacketPayload {
    public static final Type<PowerUpsPayload> TYPE = new Type<>(TacticalMovement.id("powerups"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PowerUpsPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(64)), PowerUpsPayload::values,
            PowerUpsPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
