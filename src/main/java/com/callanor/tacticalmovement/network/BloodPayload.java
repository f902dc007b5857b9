/*
 * Describes a blood or hit effect at a world position for one entity. The codec writes the
 * position, entity id and death flag first, then the hit kind and direction. The decoder accepts a
 * body that stops after the death flag and fills in defaults for the rest.
 */
package com.callanor.tacticalmovement.network;

import com.callanor.tacticalmovement.TacticalMovement;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Blood/hit effect at a position, tied to an entity. killed marks a death;
 * kind and dx/dy/dz carry the hit kind and direction.
 */
public record BloodPayload(double x, double y, double z, int entityId,
                           boolean killed, int kind, float dx, float dy, float dz)
        implements CustomPacketPayload {

    // kind values.
    public static final int SHOT = 0;
    public static final int SLASH = 1;
    public static final int OTHER = 2;
    public static final int HEADSHOT = 3;

    public static final Type<BloodPayload> TYPE =
            new Type<>(TacticalMovement.id("blood"));

    /**
     * Layout is three doubles (24 bytes), a VarInt id, a boolean, then one kind byte and three
     * direction floats. Kind is written as a byte, so only values from -128 to 127 survive the
     * round trip, which covers SHOT through HEADSHOT.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BloodPayload> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                        buf.writeDouble(p.x());
                        buf.writeDouble(p.y());
                        buf.writeDouble(p.z());
                        buf.writeVarInt(p.entityId());
                        buf.writeBoolean(p.killed());
                        buf.writeByte(p.kind());
                        buf.writeFloat(p.dx());
                        buf.writeFloat(p.dy());
                        buf.writeFloat(p.dz());
                    },
                    buf -> {
                        double x = buf.readDouble();
                        double y = buf.readDouble();
                        double z = buf.readDouble();
                        int id = buf.readVarInt();
                        boolean killed = buf.readBoolean();
                        // Without the kind/direction section, fall back to OTHER
                        // and no direction.
                        if (buf.readableBytes() < 13) {
                            return new BloodPayload(x, y, z, id, killed,
                                    OTHER, 0f, 0f, 0f);
                        }
                        return new BloodPayload(x, y, z, id, killed,
                                buf.readByte(),
                                buf.readFloat(), buf.readFloat(), buf.readFloat());
                    });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
