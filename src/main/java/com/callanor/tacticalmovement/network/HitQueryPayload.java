/*
 * Encodes and decodes a ray query: an int id, a one-byte ray count, then each ray as three doubles
 * for the origin and four floats for direction and maximum length. The writer and reader in
 * STREAM_CODEC must keep the same field order, because nothing on the wire marks where one field
 * ends and the next begins.
 */
package com.callanor.tacticalmovement.network;

import com.callanor.tacticalmovement.TacticalMovement;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Consulta de impactos: un id y una lista de rayos.
 * Cada rayo: origen (x,y,z) + dirección (dx,dy,dz) + longitud máx. (float).
 * El número de rayos viaja en un byte.
 */
public record HitQueryPayload(int id, List<Ray> rays) implements CustomPacketPayload {
    public static final Type<HitQueryPayload> TYPE = new Type<>(TacticalMovement.id("hitq"));

    /** Un rayo: origen + dirección + longitud máxima. */
    public record Ray(double x, double y, double z, float dx, float dy, float dz, float max) {}

    public static final StreamCodec<RegistryFriendlyByteBuf, HitQueryPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeInt(p.id);
                // The count takes one byte and is read back unsigned, so a decoded query holds 0
                // to 255 rays.
                buf.writeByte(p.rays.size());
                for (Ray r : p.rays) {
                    // Each ray takes 40 bytes (three 8-byte doubles and four 4-byte floats), so a
                    // query with 2 rays is 4 + 1 + 80 = 85 bytes.
                    buf.writeDouble(r.x); buf.writeDouble(r.y); buf.writeDouble(r.z);
                    buf.writeFloat(r.dx); buf.writeFloat(r.dy); buf.writeFloat(r.dz);
                    buf.writeFloat(r.max);
                }
            },
            buf -> {
                int id = buf.readInt();
                int n = buf.readUnsignedByte();
                // The list is presized to the decoded count; with n = 0 the reader stops after the
                // 5-byte header and returns an empty list.
                List<Ray> rays = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    rays.add(new Ray(buf.readDouble(), buf.readDouble(), buf.readDouble(),
                            buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat()));
                }
                return new HitQueryPayload(id, rays);
            });

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
