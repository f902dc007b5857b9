// Stand-in for Minecraft's EquipmentLayerRenderer: submits a model once per texture layer of an equipment asset.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.EquipmentAssetManager;
import net.minecraft.client.resources.model.EquipmentClientInfo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.EquipmentAsset;

public class EquipmentLayerRenderer {
    private final EquipmentAssetManager assets = new EquipmentAssetManager();

    public <S> void renderLayers(EquipmentClientInfo.LayerType type, ResourceKey<EquipmentAsset> asset, Model<? super S> model,
            S state, ItemStack item, PoseStack poseStack, SubmitNodeCollector collector, int light, int outlineColor) {
        for (EquipmentClientInfo.Layer layer : assets.get(asset).getLayers(type)) {
            // One plain draw per layer: no dye tint, trim or glint, all of which Minecraft applies
            // here.
            collector.submitModel(model, state, poseStack, RenderTypes.armorCutoutNoCull(layer.getTextureLocation(type)),
                    light, OverlayTexture.NO_OVERLAY, outlineColor);
        }
    }
}
