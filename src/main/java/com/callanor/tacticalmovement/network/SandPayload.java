/*
 * Carries a sand value as one raw byte, written by the first lambda and read back by the second.
 */
package com.callanor.tacticalmovement.network;

import com.callanor.tacticalmovement.TacticalMovement;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Valor de arena en un byte. */
public record SandPayload(byte sand) implements CustomPacketPayload {
    public static final Type<SandPayload> TYPE = new Type<>(TacticalMovement.id("sand"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SandPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> buf.writeByte(p.sand),
            buf -> new SandPayload(buf.readByte()));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
