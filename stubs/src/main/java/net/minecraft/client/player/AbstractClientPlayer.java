// Stand-in for Minecraft's AbstractClientPlayer: a player on the client, with its tab-list entry and skin.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.world.entity.player.PlayerSkin;

public abstract class AbstractClientPlayer extends net.minecraft.world.entity.player.Player
        implements net.minecraft.client.entity.ClientAvatarEntity {
    protected AbstractClientPlayer(ClientLevel level, GameProfile gameProfile) {
        super(level, gameProfile);
    }

    protected PlayerInfo getPlayerInfo() {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        return connection == null ? null : connection.getPlayerInfo(getUUID());
    }

    @Override
    public PlayerSkin getSkin() {
        PlayerInfo info = getPlayerInfo();
        return info == null ? PlayerInfo.defaultSkin(getUUID()) : info.getSkin();
    }

    /**
     * Only sprinting counts here and both arguments are ignored, while Minecraft's also weighs
     * movement speed, flying and bow drawing.
     */
    public float getFieldOfViewModifier(boolean firstPerson, float effectScale) {
        return isSprinting() ? 1.15F : 1.0F;
    }
}
