// Stand-in for Fabric API's client play networking: receivers by payload id, sending through a sink the stand-in host sets.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();
    /** Set by the host while connected: carries a serverbound payload to the server; null when not in game. */
    public static Consumer<CustomPacketPayload> sink;

    private ClientPlayNetworking() {}

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        if (PayloadTypeRegistry.clientboundPlay().get(type.id()) == null) {
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \"" + type.id() + "\"");
        }
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return sink != null && PayloadTypeRegistry.serverboundPlay().get(type.id()) != null;
    }

    public static void send(CustomPacketPayload payload) {
        if (sink == null) throw new IllegalStateException("Cannot send packets when not in game!");
        sink.accept(payload);
    }

    /** Called by the host with a clientbound payload; false when no receiver is registered for it. */
    @SuppressWarnings("unchecked")
    public static boolean receive(CustomPacketPayload payload) {
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id());
        if (handler == null) return false;
        handler.receive(payload, new Context(Minecraft.getInstance()));
        return true;
    }

    public record Context(Minecraft client) {
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }
}
