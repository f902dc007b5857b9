// Stand-in for Minecraft's server-side play connection: whatever is sent goes to the stand-in host's client side.
package net.minecraft.server.network;

import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    /** Set by the stand-in host: receives each packet or payload with the player it was sent to. */
    public static BiConsumer<ServerPlayer, Object> sink = (player, packet) -> {};

    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
        player.connection = this;
    }

    public void send(Object packet) {
        sink.accept(player, packet);
    }
}
