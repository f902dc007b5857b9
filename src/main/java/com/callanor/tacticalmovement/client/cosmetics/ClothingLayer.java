/*
 * Render layer that draws clothing on avatars that are neither spectators nor fake players. It
 * handles the legs, feet and chest equipment, then a cloak taken from the chest item. For each
 * slot, Clothing.asset resolves an equipment asset, or null to skip. A garment model is chosen by
 * piece and arm width, and one model is submitted for each texture layer of that asset. For the
 * cloak, each wings layer goes first to ClothCloaks.submit. Only when that declines does it fall
 * back to the rigid CloakModel, posed on the parent model's body.
 */
package com.callanor.tacticalmovement.client.cosmetics;

import com.mojang.blaze3d.vertex.PoseStack;
import com.callanor.tacticalmovement.client.cosmetics.physics.ClothCloaks;
import com.callanor.tacticalmovement.client.npc.FakePlayers;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.EquipmentAssetManager;
import net.minecraft.client.resources.model.EquipmentClientInfo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.EquipmentAsset;

/** Draws worn clothing items over players, skipping spectators and fake players. */
public final class ClothingLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    private final EquipmentAssetManager assets;
    /**
     * Indexed [piece ordinal][0 classic, 1 slim]; rows for armour pieces stay null, so only
     * non-armour pieces may be looked up here.
     */
    private final ClothingModel[][] models = new ClothingModel[ClothingModel.Piece.values().length][2];
    private final CloakModel cloak;

    public ClothingLayer(
            RenderLayerParent<AvatarRenderState, PlayerModel> renderer, EntityRendererProvider.Context context) {
        super(renderer);
        this.assets = context.getEquipmentAssets();
        for (ClothingModel.Piece piece : ClothingModel.Piece.values()) {
            // Armour pieces are left out; ClothingModel.armour builds and shares those instead.
            if (!piece.armour()) {
                models[piece.ordinal()][0] = new ClothingModel(piece, false);
                models[piece.ordinal()][1] = new ClothingModel(piece, true);
            }
        }
        // Baked from the elytra layer, which supplies the left_wing and right_wing children that
        // CloakModel reads.
        cloak = new CloakModel(context.bakeLayer(ModelLayers.ELYTRA));
    }

    @Override
    public void submit(
            PoseStack pose,
            SubmitNodeCollector collector,
            int lightCoords,
            AvatarRenderState state,
            float yRot,
            float xRot) {
        // spectators and fake players get no clothing drawn here
        if (state.isSpectator || FakePlayers.is(state)) {
            return;
        }
        // Each garment gets its own order value: pants 1, shoes 2, shirt 3, cloak 4. Pants use the
        // leggings texture layer; shoes and shirt use the plain humanoid layer.
        piece(
                pose,
                collector,
                lightCoords,
                state,
                state.legsEquipment,
                EquipmentClientInfo.LayerType.HUMANOID_LEGGINGS,
                ClothingModel.Piece.PANTS,
                1);
        piece(
                pose,
                collector,
                lightCoords,
                state,
                state.feetEquipment,
                EquipmentClientInfo.LayerType.HUMANOID,
                ClothingModel.Piece.SHOES,
                2);
        piece(
                pose,
                collector,
                lightCoords,
                state,
                state.chestEquipment,
                EquipmentClientInfo.LayerType.HUMANOID,
                ClothingModel.Piece.SHIRT,
                3);
        // Reads the chest slot again, so one chest item can give both a shirt and a cloak.
        cloak(pose, collector, lightCoords, state);
    }

    private void piece(
            PoseStack pose,
            SubmitNodeCollector collector,
            int lightCoords,
            AvatarRenderState state,
            ItemStack worn,
            EquipmentClientInfo.LayerType type,
            ClothingModel.Piece piece,
            int order) {
        ResourceKey<EquipmentAsset> asset = Clothing.asset(worn);
        if (asset == null) {
            return;
        }
        // Slim skins take slot 1; every other model type falls to the classic slot 0.
        ClothingModel model = models[piece.ordinal()][state.skin.model() == PlayerModelType.SLIM ? 1 : 0];
        // An asset with no layers of this type submits nothing.
        for (EquipmentClientInfo.Layer layer : assets.get(asset).getLayers(type)) {
            collector.order(order)
                    .submitModel(
                            model,
                            state,
                            pose,
                            RenderTypes.armorCutoutNoCull(layer.getTextureLocation(type)),
                            lightCoords,
                            OverlayTexture.NO_OVERLAY,
                            state.outlineColor);
        }
    }

    private void cloak(PoseStack pose, SubmitNodeCollector collector, int lightCoords, AvatarRenderState state) {
        ResourceKey<EquipmentAsset> asset = Clothing.asset(state.chestEquipment);
        if (asset == null) {
            return;
        }
        for (EquipmentClientInfo.Layer layer : assets.get(asset).getLayers(EquipmentClientInfo.LayerType.WINGS)) {
            // A true result means the cloth path drew this layer, so the fallback is skipped for
            // it.
            if (ClothCloaks.submit(
                    pose,
                    collector,
                    lightCoords,
                    state,
                    getParentModel(),
                    layer.getTextureLocation(EquipmentClientInfo.LayerType.WINGS))) {
                continue;
            }
            // The push and pop bracket the transforms, leaving the shared pose unchanged for later
            // layers.
            pose.pushPose();
            // Root first, then body, so the cloak follows the body part's position and rotation.
            getParentModel().root().translateAndRotate(pose);
            getParentModel().body.translateAndRotate(pose);
            // Offsets the cloak 0.125 along z from the body's origin.
            pose.translate(0.0f, 0.0f, 0.125f);
            collector.order(4)
                    .submitModel(
                            cloak,
                            state,
                            pose,
                            RenderTypes.armorCutoutNoCull(layer.getTextureLocation(EquipmentClientInfo.LayerType.WINGS)),
                            lightCoords,
                            OverlayTexture.NO_OVERLAY,
                            state.outlineColor);
            pose.popPose();
        }
    }
}
