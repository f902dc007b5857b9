/*
 * Carries a rise effect on an entity as two VarInts, the entity id followed by the tick count.
 */
package com.callanor.tacticalmovement.network;

import com.callanor.tacticalmovement.TacticalMovement;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Emergida de la entidad {@code entityId} durante {@code ticks}; ambos como VarInt. */
public record RisePayload(int entityId, int ticks) implements CustomPacketPayload {
    public static final Type<RisePayload> TYPE = new Type<>(TacticalMovement.id("rise"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RisePayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeVarInt(p.entityId); buf.writeVarInt(p.ticks); },
            buf -> new RisePayload(buf.readVarInt(), buf.readVarInt()));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
