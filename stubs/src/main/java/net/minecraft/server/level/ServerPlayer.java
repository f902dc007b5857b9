// Stand-in for Minecraft's server player: a player in a server level with its connection.
package net.minecraft.server.level;

import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(ServerLevel level, String name) {
        super(level, new GameProfile(UUID.randomUUID(), name));
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }
}
