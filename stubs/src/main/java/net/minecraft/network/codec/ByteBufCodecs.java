// Stand-in for Minecraft's ByteBufCodecs: the primitive codecs and the list operation the mod names.
package net.minecraft.network.codec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.FriendlyByteBuf;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    /**
     * Needs a FriendlyByteBuf and fails on a plain ByteBuf, while Minecraft's VAR_INT accepts any
     * ByteBuf.
     */
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(
            (buf, value) -> ((FriendlyByteBuf) buf).writeVarInt(value), buf -> ((FriendlyByteBuf) buf).readVarInt());

    static <B extends ByteBuf, V> Function<StreamCodec<B, V>, StreamCodec<B, List<V>>> list(int maxSize) {
        return element -> StreamCodec.of((buf, list) -> {
            if (list.size() > maxSize) throw new IllegalArgumentException("List too big: " + list.size() + " > " + maxSize);
            ((FriendlyByteBuf) buf).writeVarInt(list.size());
            for (V value : list) element.encode(buf, value);
        }, buf -> {
            int size = ((FriendlyByteBuf) buf).readVarInt();
            // Minecraft throws DecoderException here.
            if (size > maxSize) throw new IllegalArgumentException("List too big: " + size + " > " + maxSize);
            List<V> list = new ArrayList<>(size);
            for (int i = 0; i < size; i++) list.add(element.decode(buf));
            return list;
        });
    }
}
