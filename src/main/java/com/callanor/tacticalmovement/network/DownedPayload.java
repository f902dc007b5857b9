/*
 * Sends a single downed level, built with a composite codec that maps the level field through the
 * VarInt codec.
 */
package com.callanor.tacticalmovement.network;

import com.callanor.tacticalmovement.TacticalMovement;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Downed level, sent as a VarInt.
 */
public record DownedPayload(int level) implements CustomPacketPayload {

    public static final Type<DownedPayload> TYPE =
            new Type<>(TacticalMovement.id("downed"));

    /**
     * VarInt encoding makes small levels cheap: 0 through 127 take one byte, while negative values
     * take the full five bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DownedPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, DownedPayload::level, DownedPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
