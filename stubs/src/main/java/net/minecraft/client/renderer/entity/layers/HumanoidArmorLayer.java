// Stand-in for Minecraft's HumanoidArmorLayer: draws the worn armour pieces over a humanoid model.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.resources.model.EquipmentClientInfo;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.Equippable;

public class HumanoidArmorLayer<S extends HumanoidRenderState, M extends HumanoidModel<S>, A extends HumanoidModel<S>> extends RenderLayer<S, M> {
    private final EquipmentLayerRenderer equipmentRenderer;

    public HumanoidArmorLayer(RenderLayerParent<S, M> renderer, EquipmentLayerRenderer equipmentRenderer) {
        super(renderer);
        this.equipmentRenderer = equipmentRenderer;
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, S state, float yRot, float xRot) {
        renderArmorPiece(poseStack, collector, state.chestEquipment, EquipmentSlot.CHEST, light, state);
        renderArmorPiece(poseStack, collector, state.legsEquipment, EquipmentSlot.LEGS, light, state);
        renderArmorPiece(poseStack, collector, state.feetEquipment, EquipmentSlot.FEET, light, state);
        renderArmorPiece(poseStack, collector, state.headEquipment, EquipmentSlot.HEAD, light, state);
    }

    private void renderArmorPiece(PoseStack poseStack, SubmitNodeCollector collector, ItemStack item, EquipmentSlot slot,
            int light, S state) {
        Equippable equippable = item.get(DataComponents.EQUIPPABLE);
        if (equippable == null || equippable.slot() != slot || equippable.assetId().isEmpty()) return;
        // Draws the parent body model with every part shown for each slot, where Minecraft uses
        // separate armour models and shows only the slot's parts.
        equipmentRenderer.renderLayers(slot == EquipmentSlot.LEGS ? EquipmentClientInfo.LayerType.HUMANOID_LEGGINGS
                : EquipmentClientInfo.LayerType.HUMANOID, equippable.assetId().get(), getParentModel(), state, item,
                poseStack, collector, light, state.outlineColor);
    }
}
