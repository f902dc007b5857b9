/*
 * Passes an opaque byte array through the mzcosmetics room channel without interpreting it.
 */
package com.callanor.tacticalmovement.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * mzcosmetics room data on {@code mzcosmetics:room}, relayed as raw bytes.
 */
public record CosmeticRoomPayload(byte[] data) implements CustomPacketPayload {

    public static final Type<CosmeticRoomPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("mzcosmetics", "room"));

    /**
     * The reader copies every remaining readable byte into a new array, so the array's length
     * comes from the packet size rather than a prefix. An empty body yields a zero-length array.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CosmeticRoomPayload> STREAM_CODEC =
            StreamCodec.of((buf, p) -> buf.writeBytes(p.data()),
                    buf -> {
                        byte[] data = new byte[buf.readableBytes()];
                        buf.readBytes(data);
                        return new CosmeticRoomPayload(data);
                    });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
