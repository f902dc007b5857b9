/*
 * Describes a gun animation for one entity: a kind from the four byte constants, a duration in
 * ticks and an optional gun id. The codec writes a fixed seven-byte head followed by a
 * length-prefixed string. The reader also accepts bodies that end right after the head.
 */
package com.callanor.tacticalmovement.network;

import com.callanor.tacticalmovement.TacticalMovement;

import java.nio.charset.StandardCharsets;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Gun animation for an entity: kind, duration in ticks and an optional gun id.
 */
public record GunAnimPayload(int entityId, byte kind, short ticks, String gun)
        implements CustomPacketPayload {

    public static final byte SHOT = 0;
    public static final byte RELOAD = 1;
    public static final byte DRINK = 2;
    public static final byte PICKUP = 3;

    public static final Type<GunAnimPayload> TYPE = new Type<>(TacticalMovement.id("gun"));

    /** gun is written as an unsigned short length plus UTF-8 bytes; a missing,
     *  truncated or empty gun reads back as null. */
    public static final StreamCodec<RegistryFriendlyByteBuf, GunAnimPayload> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                        buf.writeInt(p.entityId());
                        buf.writeByte(p.kind());
                        buf.writeShort(p.ticks());
                        // A null gun is written as a zero length with no bytes, which the reader
                        // turns back into null. For example, a five-byte UTF-8 gun id writes
                        // 0x0005 followed by those five bytes.
                        byte[] g = p.gun() == null ? new byte[0]
                                : p.gun().getBytes(StandardCharsets.UTF_8);
                        buf.writeShort(g.length);
                        buf.writeBytes(g);
                    },
                    buf -> {
                        int entityId = buf.readInt();
                        byte kind = buf.readByte();
                        short ticks = buf.readShort();
                        String gun = null;
                        if (buf.readableBytes() >= 2) {
                            // Masking with 0xFFFF reads the length as unsigned, so lengths from
                            // 32768 to 65535 come back positive instead of negative.
                            int len = buf.readShort() & 0xFFFF;
                            // A zero length, or one longer than what remains, leaves gun null
                            // instead of reading past the buffer.
                            if (len > 0 && buf.readableBytes() >= len) {
                                byte[] g = new byte[len];
                                buf.readBytes(g);
                                gun = new String(g, StandardCharsets.UTF_8);
                                if (gun.isEmpty()) gun = null;
                            }
                        }
                        return new GunAnimPayload(entityId, kind, ticks, gun);
                    });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
