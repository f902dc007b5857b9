// Stand-in for Minecraft's EquipmentAssets: the registry key equipment asset keys live under.
package net.minecraft.world.item.equipment;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class EquipmentAssets {
    public static final ResourceKey<EquipmentAsset> ROOT_ID =
            new ResourceKey<>(Identifier.parse("root"), Identifier.parse("equipment_asset"));

    private EquipmentAssets() {}
}
