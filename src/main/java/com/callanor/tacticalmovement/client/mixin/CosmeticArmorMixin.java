/*
 * Intercepts each armour piece draw for avatar render states. Non-avatar states and fake players
 * always fall through to vanilla, and clothing items are dropped outright. An equipped armour
 * piece is redrawn with a ClothingModel mesh through the layer's own equipment renderer only when
 * the rig is on and a Figure exists. Every other case returns without cancelling, so vanilla keeps
 * drawing.
 */
package com.callanor.tacticalmovement.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.callanor.tacticalmovement.client.cosmetics.Clothing;
import com.callanor.tacticalmovement.client.cosmetics.ClothingModel;
import com.callanor.tacticalmovement.client.cosmetics.physics.Figure;
import com.callanor.tacticalmovement.client.cutscene.body.PlayerRig;
import com.callanor.tacticalmovement.client.npc.FakePlayers;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.EquipmentLayerRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.resources.model.EquipmentClientInfo;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.Equippable;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Armour on real avatars: clothing items skip the vanilla armour layer, and while the player rig is enabled
 * equipped armour pieces are drawn with the matching {@link ClothingModel} instead of the vanilla model.
 */
@Mixin(HumanoidArmorLayer.class)
public abstract class CosmeticArmorMixin {

    /**
     * This is a shadow of the layer's own equipment renderer. The replacement draw reuses it so it
     * goes through the same layer and texture path as vanilla.
     */
    @Shadow @Final private EquipmentLayerRenderer equipmentRenderer;

    @Inject(method = "renderArmorPiece", at = @At("HEAD"), cancellable = true)
    private void tacticalMovement$cosmetic(PoseStack poseStack, SubmitNodeCollector submitNodeCollector,
                                           ItemStack itemStack, EquipmentSlot slot, int light,
                                           HumanoidRenderState humanoidRenderState, CallbackInfo ci) {
        if (!(humanoidRenderState instanceof AvatarRenderState state) || FakePlayers.is(state)) return;
        // This cancel comes before the equippable checks, so clothing is hidden from this layer
        // even while the rig is off.
        if (Clothing.asset(itemStack) != null) { ci.cancel(); return; }
        Equippable equippable = itemStack.get(DataComponents.EQUIPPABLE);
        // The item must equip into exactly the slot being drawn and must carry an asset id. That
        // id chooses the textures passed to renderLayers below.
        if (!PlayerRig.enabled || equippable == null || equippable.slot() != slot
                || equippable.assetId().isEmpty()) return;
        // Baby states and states with no Figure keep the vanilla model.
        if (state.isBaby || Figure.of(state) == null)
            return;
        ClothingModel.Piece piece = switch (slot) {
            case HEAD -> ClothingModel.Piece.HELMET;
            case CHEST -> ClothingModel.Piece.CHESTPLATE;
            case LEGS -> ClothingModel.Piece.LEGGINGS;
            case FEET -> ClothingModel.Piece.BOOTS;
            default -> null;
        };
        // Other slots return before the cancel, so vanilla still draws them.
        if (piece == null) return;
        // The cancel happens only once a replacement draw is certain.
        ci.cancel();
        // The slim mesh is chosen only when a skin is present and its model type is SLIM. A null
        // skin gets the wide mesh.
        ClothingModel model = ClothingModel.armour(piece, state.skin != null && state.skin.model() == PlayerModelType.SLIM);
        // Leggings use the leggings layer type and every other piece uses the humanoid one. The
        // outline colour is passed through so outlines still render on the replacement.
        equipmentRenderer.renderLayers(slot == EquipmentSlot.LEGS ? EquipmentClientInfo.LayerType.HUMANOID_LEGGINGS
                : EquipmentClientInfo.LayerType.HUMANOID, equippable.assetId().get(), model, state, itemStack,
                poseStack, submitNodeCollector, light, state.outlineColor);
    }

}
