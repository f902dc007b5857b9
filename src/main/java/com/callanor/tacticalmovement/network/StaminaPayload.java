/*
 * Carries the stamina state as a 4-byte float level followed by a 1-byte exhausted flag, 5 bytes
 * in total. The composite codec fixes that field order and rebuilds the record through its
 * canonical constructor.
 */
package com.callanor.tacticalmovement.network;

import com.callanor.tacticalmovement.TacticalMovement;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Estado de la stamina: nivel y si está exhausto. */
public record StaminaPayload(float stamina, boolean exhausted) implements CustomPacketPayload {
    public static final Type<StaminaPayload> TYPE = new Type<>(TacticalMovement.id("stamina"));

    public static final StreamCodec<RegistryFriendlyByteBuf, StaminaPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.FLOAT, StaminaPayload::stamina,
            ByteBufCodecs.BOOL, StaminaPayload::exhausted,
            StaminaPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
