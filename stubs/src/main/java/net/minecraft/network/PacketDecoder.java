// Stand-in for Minecraft's PacketDecoder: turns an inbound frame (payload id, then the payload's bytes) into a payload.
package net.minecraft.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public class PacketDecoder {
    private final Function<Identifier, StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>> codecs;

    public PacketDecoder(Function<Identifier, StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>> codecs) {
        this.codecs = codecs;
    }

    /** Decodes one whole frame; the stand-in has no channel, so the context is null. */
    public List<Object> decodeFrame(ByteBuf frame) {
        List<Object> out = new ArrayList<>();
        decode(null, frame, out);
        return out;
    }

    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        buf.writeBytes(in);
        Identifier id = Identifier.parse(buf.readUtf());
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec = codecs.apply(id);
        if (codec == null) throw new IllegalArgumentException("Unknown payload " + id);
        out.add(codec.decode(buf));
        if (buf.readableBytes() > 0) throw new IllegalStateException(buf.readableBytes() + " bytes left after reading " + id);
    }
}
