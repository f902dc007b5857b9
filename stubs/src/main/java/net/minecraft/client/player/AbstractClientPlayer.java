// Stand-in for Minecraft's AbstractClientPlayer: a player on the client.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;

public abstract class AbstractClientPlayer extends net.minecraft.world.entity.player.Player {
    protected AbstractClientPlayer(ClientLevel level, GameProfile gameProfile) {
        super(level, gameProfile);
    }
}
