/*
 * Carries a kind byte and a root id, and for kind 0 also a list of entries, each a flag byte with
 * a six-float box. The writer emits the list only for kind 0, and the reader branches the same
 * way, returning empty arrays for any other kind.
 */
package com.callanor.tacticalmovement.network;

import com.callanor.tacticalmovement.TacticalMovement;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Kind 0 carries a flag byte and a six-float box per entry (at most 512 are
 * read); every other kind carries only the root id.
 */
public record BusPayload(byte kind, int rootId, byte[] flags, float[][] boxes) implements CustomPacketPayload {

    public static final Type<BusPayload> TYPE =
            new Type<>(TacticalMovement.id("bus"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BusPayload> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                        buf.writeByte(p.kind());
                        buf.writeInt(p.rootId());
                        // The entry count comes from boxes, and flags is indexed in the same loop,
                        // so flags must have at least as many elements as boxes. Each entry takes
                        // 1 + 6*4 = 25 bytes.
                        if (p.kind() == 0) {
                            buf.writeShort(p.boxes().length);
                            for (int i = 0; i < p.boxes().length; i++) {
                                buf.writeByte(p.flags()[i]);
                                for (float v : p.boxes()[i]) buf.writeFloat(v);
                            }
                        }
                    },
                    buf -> {
                        byte kind = buf.readByte();
                        int rootId = buf.readInt();
                        if (kind != 0) {
                            return new BusPayload(kind, rootId, new byte[0], new float[0][]);
                        }
                        // The count is clamped to 0..512, so a negative short reads as no entries.
                        // For example, a count of 3 reads 75 bytes of entries.
                        int n = Math.max(0, Math.min(512, buf.readShort()));
                        byte[] flags = new byte[n];
                        float[][] boxes = new float[n][6];
                        for (int i = 0; i < n; i++) {
                            flags[i] = buf.readByte();
                            for (int k = 0; k < 6; k++) boxes[i][k] = buf.readFloat();
                        }
                        return new BusPayload(kind, rootId, flags, boxes);
                    });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
