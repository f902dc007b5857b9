/*
 * Holds a skin override set by name from the #skin dev command: "off" clears it to null, and any
 * other name builds a slim-model skin from the mod's texture of that name.
 */
package com.callanor.tacticalmovement.client.debug;

import com.callanor.tacticalmovement.TacticalMovement;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

/**
 * Dev-only full skin override, set by the #skin command in {@link DevCommands}; null when off.
 */
public final class DevSkins {
    public static PlayerSkin override;
    private DevSkins() {}

    public static void set(String name) {
        if (name.equalsIgnoreCase("off")) {
            override = null;
            return;
        }
        // Example: "ghost" gives the asset id entity/ghost and the texture
        // textures/entity/ghost.png in the mod's namespace.
        Identifier id = TacticalMovement.id("entity/" + name);
        override = new PlayerSkin(
                new ClientAsset.ResourceTexture(id, TacticalMovement.id("textures/entity/" + name + ".png")),
                null, null, PlayerModelType.SLIM, true);
    }
}
