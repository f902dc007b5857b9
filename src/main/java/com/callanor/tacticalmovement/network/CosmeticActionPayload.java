/*
 * Moves a string through a payload that has no framing of its own: the writer emits the UTF-8
 * bytes and the reader takes everything left in the buffer.
 */
package com.callanor.tacticalmovement.network;

import java.nio.charset.StandardCharsets;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * mzcosmetics action channel: a JSON string carried as raw UTF-8 on
 * {@code mzcosmetics:action}.
 */
public record CosmeticActionPayload(String json) implements CustomPacketPayload {

    public static final Type<CosmeticActionPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("mzcosmetics", "action"));

    /**
     * Because there is no length prefix, the string must be the last thing in the packet body. An
     * empty string writes zero bytes and reads back as an empty string, never null.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CosmeticActionPayload> STREAM_CODEC =
            StreamCodec.of((buf, p) -> buf.writeBytes(p.json().getBytes(StandardCharsets.UTF_8)),
                    buf -> {
                        byte[] data = new byte[buf.readableBytes()];
                        buf.readBytes(data);
                        return new CosmeticActionPayload(new String(data, StandardCharsets.UTF_8));
                    });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
