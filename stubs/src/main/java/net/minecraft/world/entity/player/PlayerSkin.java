// Stand-in for Minecraft's PlayerSkin: the skin, cape and elytra textures and the arm model.
package net.minecraft.world.entity.player;

import net.minecraft.core.ClientAsset;

public record PlayerSkin(ClientAsset.Texture body, ClientAsset.Texture cape, ClientAsset.Texture elytra,
        PlayerModelType model, boolean secure) {
}
