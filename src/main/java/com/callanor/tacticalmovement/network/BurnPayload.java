/*
 * Carries a burn effect for one entity as a fixed seven-byte body: a four-byte entity id, a
 * variant byte and a two-byte tick count.
 */
package com.callanor.tacticalmovement.network;

import com.callanor.tacticalmovement.TacticalMovement;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Burn effect on an entity: the variant and its duration in ticks.
 */
public record BurnPayload(int entityId, byte variant, short ticks) implements CustomPacketPayload {

    public static final Type<BurnPayload> TYPE = new Type<>(TacticalMovement.id("burn"));

    /**
     * The entity id here is a full int rather than a VarInt, and ticks is a short field, so the
     * longest duration it can hold is 32767 ticks.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BurnPayload> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                        buf.writeInt(p.entityId());
                        buf.writeByte(p.variant());
                        buf.writeShort(p.ticks());
                    },
                    buf -> new BurnPayload(buf.readInt(), buf.readByte(), buf.readShort()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
