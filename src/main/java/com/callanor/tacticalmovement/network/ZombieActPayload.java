/*
 * Defines a custom network payload that carries an entity id and a one-byte action code. It is
 * encoded as a four-byte int followed by a single byte.
 */
package com.callanor.tacticalmovement.network;

import com.callanor.tacticalmovement.TacticalMovement;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ZombieActPayload(int entityId, byte action) implements CustomPacketPayload {
    public static final Type<ZombieActPayload> TYPE =
            new Type<>(TacticalMovement.id("zombie_act"));
    /**
     * The writer and the reader must keep the same field order, int then byte. Changing one
     * without the other would misread every packet.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ZombieActPayload> STREAM_CODEC = StreamCodec
            .of((buf, p) -> { buf.writeInt(p.entityId()); buf.writeByte(p.action()); },
                    buf -> new ZombieActPayload(buf.readInt(), buf.readByte()));
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
