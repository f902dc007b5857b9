/*
 * Carries a PaP effect as a fixed 6-byte message: a 4-byte entity id followed by a 2-byte signed
 * tick duration.
 */
package com.callanor.tacticalmovement.network;

import com.callanor.tacticalmovement.TacticalMovement;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Efecto PaP sobre la entidad {@code entityId} con una duración de {@code ticks} (short). */
public record PapPayload(int entityId, short ticks) implements CustomPacketPayload {
    public static final Type<PapPayload> TYPE = new Type<>(TacticalMovement.id("pap"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PapPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeInt(p.entityId); buf.writeShort(p.ticks); },
            buf -> new PapPayload(buf.readInt(), buf.readShort()));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
