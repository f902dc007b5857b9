/*
 * Encodes and decodes the reply to a ray query: an int id, then one hit list per ray, then a
 * separate list of ints named unknown. Each list size travels in one byte ahead of its entries, so
 * the reader learns each nested list's length before reading it. The writer and reader must walk
 * the outer list, each inner list and the trailing list in the same order, or every later field is
 * misread.
 */
package com.callanor.tacticalmovement.network;

import com.callanor.tacticalmovement.TacticalMovement;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Respuesta de impactos: un id, por cada rayo la lista de golpes (id de entidad + distancia + parte)
 * y una lista aparte de enteros. Cada tamaño de lista viaja en un byte.
 */
public record HitReplyPayload(int id, List<List<Hit>> rays, List<Integer> unknown) implements CustomPacketPayload {
    public static final Type<HitReplyPayload> TYPE = new Type<>(TacticalMovement.id("hita"));

    /** Un golpe: entidad + distancia + parte. */
    public record Hit(int entity, float distance, int part) {}

    public static final StreamCodec<RegistryFriendlyByteBuf, HitReplyPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeInt(p.id);
                // Outer and inner counts are read back unsigned, so each list decodes with 0 to
                // 255 entries.
                buf.writeByte(p.rays.size());
                for (List<Hit> hits : p.rays) {
                    buf.writeByte(hits.size());
                    // Each hit is 9 bytes (int entity, float distance, one byte for part), so a
                    // ray with 3 hits adds 1 + 27 = 28 bytes.
                    for (Hit h : hits) { buf.writeInt(h.entity); buf.writeFloat(h.distance); buf.writeByte(h.part); }
                }
                buf.writeByte(p.unknown.size());
                for (int id : p.unknown) buf.writeInt(id);
            },
            buf -> {
                int id = buf.readInt();
                int n = buf.readUnsignedByte();
                List<List<Hit>> rays = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    int m = buf.readUnsignedByte();
                    List<Hit> hits = new ArrayList<>(m);
                    // The part is read as a signed byte, so only values from -128 to 127 come back
                    // unchanged.
                    for (int j = 0; j < m; j++) hits.add(new Hit(buf.readInt(), buf.readFloat(), buf.readByte()));
                    rays.add(hits);
                }
                // The unknown list is read only after every ray's hits, matching the writer's
                // order.
                int u = buf.readUnsignedByte();
                List<Integer> unknown = new ArrayList<>(u);
                for (int i = 0; i < u; i++) unknown.add(buf.readInt());
                return new HitReplyPayload(id, rays, unknown);
            });

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
