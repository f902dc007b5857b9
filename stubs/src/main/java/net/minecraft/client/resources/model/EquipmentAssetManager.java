// Stand-in for Minecraft's EquipmentAssetManager: each asset id gives one layer named after it for every layer type.
package net.minecraft.client.resources.model;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.equipment.EquipmentAsset;

public class EquipmentAssetManager {
    public EquipmentClientInfo get(ResourceKey<EquipmentAsset> asset) {
        Map<EquipmentClientInfo.LayerType, List<EquipmentClientInfo.Layer>> layers =
                new EnumMap<>(EquipmentClientInfo.LayerType.class);
        for (EquipmentClientInfo.LayerType type : EquipmentClientInfo.LayerType.values()) {
            layers.put(type, List.of(new EquipmentClientInfo.Layer(asset.identifier())));
        }
        return new EquipmentClientInfo(layers);
    }
}
