// Stand-in for Minecraft's EquipmentLayerRenderer: draws equipment asset layers on a model.
package net.minecraft.client.renderer.entity.layers;

public class EquipmentLayerRenderer {
}
