// Stand-in for Fabric API's server play connection events; the stand-in server fires JOIN when a player joins.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ServerPlayConnectionEvents {
    public static final Event<Join> JOIN = new Event<>(list -> (handler, sender, server) -> list.forEach(l -> l.onPlayReady(handler, sender, server)));

    private ServerPlayConnectionEvents() {}

    @FunctionalInterface
    public interface Join {
        void onPlayReady(ServerGamePacketListenerImpl handler, ServerGamePacketListenerImpl sender, MinecraftServer server);
    }
}
