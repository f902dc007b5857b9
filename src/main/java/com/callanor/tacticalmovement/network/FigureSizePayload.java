/*
 * Wraps one string for the figure channel and encodes it without a length or terminator, relying
 * on the packet boundary to end it.
 */
package com.callanor.tacticalmovement.network;

import java.nio.charset.StandardCharsets;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * mzcosmetics figure-size relay. Same shape as {@link CosmeticActionPayload}
 * (a JSON string carried as raw UTF-8), on its own channel
 * {@code mzcosmetics:figure}.
 */
public record FigureSizePayload(String json) implements CustomPacketPayload {

    public static final Type<FigureSizePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("mzcosmetics", "figure"));

    /**
     * The reader sizes its array from readableBytes and drains it, so nothing may follow the
     * string. A three-character ASCII string becomes three bytes and decodes back to the same
     * three characters, while other characters take two to four bytes each.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FigureSizePayload> STREAM_CODEC =
            StreamCodec.of((buf, p) -> buf.writeBytes(p.json().getBytes(StandardCharsets.UTF_8)),
                    buf -> {
                        byte[] data = new byte[buf.readableBytes()];
                        buf.readBytes(data);
                        return new FigureSizePayload(new String(data, StandardCharsets.UTF_8));
                    });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
