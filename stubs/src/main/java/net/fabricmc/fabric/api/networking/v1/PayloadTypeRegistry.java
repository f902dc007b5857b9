// Stand-in for Fabric API's payload type registry: one registry per direction, id to type and codec.
package net.fabricmc.fabric.api.networking.v1;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry<B> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND = new PayloadTypeRegistry<>();

    public record Entry(CustomPacketPayload.Type<?> type, StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec) {}

    private final Map<Identifier, Entry> entries = new LinkedHashMap<>();

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() {
        return SERVERBOUND;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() {
        return CLIENTBOUND;
    }

    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> CustomPacketPayload.TypeAndCodec<? super B, T> register(
            CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        if (entries.containsKey(type.id())) throw new IllegalArgumentException("Packet type " + type + " is already registered!");
        entries.put(type.id(), new Entry(type, (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) codec));
        return new CustomPacketPayload.TypeAndCodec<>(type, codec);
    }

    public Entry get(Identifier id) {
        return entries.get(id);
    }

    public Map<Identifier, Entry> entries() {
        return entries;
    }
}
