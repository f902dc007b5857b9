/*
 * Builds a remote-player entity that mirrors the local player for cutscenes. of() copies the name
 * and model-customisation flags under a new random UUID and keeps the local player's info entry,
 * which getPlayerInfo returns so that drawing uses the local skin.
 */
package com.callanor.tacticalmovement.client.cutscene;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.RemotePlayer;

/**
 * A {@link RemotePlayer} copy of the local player for cutscenes. Its
 * {@code getPlayerInfo()} returns the LOCAL player's entry, so the clone is
 * drawn with the player's own skin and model.
 */
public final class CutsceneClone extends RemotePlayer {

    private final PlayerInfo info;

    private CutsceneClone(ClientLevel level, GameProfile profile, PlayerInfo info) {
        super(level, profile);
        this.info = info;
    }

    /** A clone of {@code mc.player} under a random UUID, with the player's model customisation. */
    public static CutsceneClone of(Minecraft mc) {
        // This is null when there is no connection, and getPlayerInfo then returns null too;
        // mc.player and mc.level must already be set.
        PlayerInfo info = mc.getConnection() == null
                ? null : mc.getConnection().getPlayerInfo(mc.player.getUUID());

        CutsceneClone clone = new CutsceneClone(mc.level,
                new GameProfile(UUID.randomUUID(), mc.player.getGameProfile().name()), info);

        // Copies which skin parts are shown, so the clone shows the same outer layers as the
        // player.
        clone.getEntityData().set(DATA_PLAYER_MODE_CUSTOMISATION,
                mc.player.getEntityData().get(DATA_PLAYER_MODE_CUSTOMISATION));

        return clone;
    }

    @Override
    protected PlayerInfo getPlayerInfo() {
        return info;
    }

    // Never treated as spectator or creative.
    @Override public boolean isSpectator() { return false; }
    @Override public boolean isCreative() { return false; }
}
