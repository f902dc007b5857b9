// Stand-in for Minecraft's ClientAvatarEntity: a player-shaped entity on the client, with its skin.
package net.minecraft.client.entity;

import net.minecraft.world.entity.player.PlayerSkin;

public interface ClientAvatarEntity {
    PlayerSkin getSkin();
}
