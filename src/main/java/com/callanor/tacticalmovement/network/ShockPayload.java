/*
 * Carries a shock effect as a fixed 7-byte message: a 4-byte entity id, a 1-byte variant and a
 * 2-byte tick duration, read back in that same order.
 */
package com.callanor.tacticalmovement.network;

import com.callanor.tacticalmovement.TacticalMovement;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Shock sobre la entidad {@code entityId}: variante (byte) y duración en ticks (short). */
public record ShockPayload(int entityId, byte variant, short ticks) implements CustomPacketPayload {
    public static final Type<ShockPayload> TYPE = new Type<>(TacticalMovement.id("shock"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ShockPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeInt(p.entityId); buf.writeByte(p.variant); buf.writeShort(p.ticks); },
            buf -> new ShockPayload(buf.readInt(), buf.readByte(), buf.readShort()));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
