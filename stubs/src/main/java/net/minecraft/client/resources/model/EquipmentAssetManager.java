// Stand-in for Minecraft's EquipmentAssetManager: equipment client infos by asset key.
package net.minecraft.client.resources.model;

public class EquipmentAssetManager {
}
