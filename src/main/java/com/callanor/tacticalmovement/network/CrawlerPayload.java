/*
 * Reports a crawling entity's id and a fresh flag as a five-byte body.
 */
package com.callanor.tacticalmovement.network;

import com.callanor.tacticalmovement.TacticalMovement;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A crawling entity's id plus a fresh flag.
 */
public record CrawlerPayload(int entityId, boolean fresh) implements CustomPacketPayload {

    public static final Type<CrawlerPayload> TYPE = new Type<>(TacticalMovement.id("crawler"));

    /**
     * The id is a fixed four-byte int. The flag is a byte: the writer uses 1 or 0, and the reader
     * accepts any nonzero value as true.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CrawlerPayload> STREAM_CODEC =
            StreamCodec.of((buf, p) -> { buf.writeInt(p.entityId()); buf.writeByte(p.fresh() ? 1 : 0); },
                    buf -> new CrawlerPayload(buf.readInt(), buf.readByte() != 0));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
