// Stand-in for Minecraft's PlayerInfo: a tab-list entry with the player's skin and latency.
package net.minecraft.client.multiplayer;

import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public class PlayerInfo {
    private final GameProfile profile;
    private int latency;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    /** The default skins: wide for even UUID hashes, slim for odd ones. */
    public static PlayerSkin defaultSkin(UUID id) {
        // This chooses from two skins only, where Minecraft picks among several default characters
        // by UUID hash.
        boolean slim = (id.hashCode() & 1) == 1;
        Identifier texture = Identifier.fromNamespaceAndPath("minecraft", "textures/entity/player/" + (slim ? "slim" : "wide") + "/steve.png");
        return new PlayerSkin(new ClientAsset.ResourceTexture(texture, texture), null, null,
                slim ? PlayerModelType.SLIM : PlayerModelType.WIDE, true);
    }

    public GameProfile getProfile() {
        return profile;
    }

    /**
     * This always gives the default skin, while Minecraft gives the profile's loaded skin.
     */
    public PlayerSkin getSkin() {
        return defaultSkin(profile.id());
    }

    public boolean showHat() {
        return true;
    }

    public int getLatency() {
        return latency;
    }

    public void setLatency(int latency) {
        this.latency = latency;
    }
}
