/*
 * Carries a string of figure sizes on the plural figures channel, kept apart from the single
 * figure channel by its Type id.
 */
package com.callanor.tacticalmovement.network;

import java.nio.charset.StandardCharsets;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * mzcosmetics figure sizes on {@code mzcosmetics:figures}. Same JSON envelope
 * as {@link FigureSizePayload}: a JSON string carried as raw UTF-8.
 */
public record FigureSizesPayload(String json) implements CustomPacketPayload {

    public static final Type<FigureSizesPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("mzcosmetics", "figures"));

    /**
     * The writer emits raw UTF-8 and the reader converts every remaining byte. Malformed UTF-8
     * therefore decodes with replacement characters rather than throwing.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FigureSizesPayload> STREAM_CODEC =
            StreamCodec.of((buf, p) -> buf.writeBytes(p.json().getBytes(StandardCharsets.UTF_8)),
                    buf -> {
                        byte[] data = new byte[buf.readableBytes()];
                        buf.readBytes(data);
                        return new FigureSizesPayload(new String(data, StandardCharsets.UTF_8));
                    });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
