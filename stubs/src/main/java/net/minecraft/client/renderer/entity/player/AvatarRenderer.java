// Stand-in for Minecraft's AvatarRenderer: renders players and player-like avatars, and the first-person hands.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.EquipmentLayerRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Pose;

public class AvatarRenderer<AvatarlikeEntity extends Avatar & ClientAvatarEntity>
        extends LivingEntityRenderer<AvatarlikeEntity, AvatarRenderState, PlayerModel> {
    public AvatarRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new PlayerModel(LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, slim), 64, 64).bakeRoot(), slim), 0.5F);
        addLayer(new HumanoidArmorLayer<>(this, new EquipmentLayerRenderer()));
        // Only armour and held-item layers; Minecraft also adds cape, arrows, wings and more.
        addLayer(new ItemInHandLayer<>(this));
    }

    @Override
    public AvatarRenderState createRenderState() {
        return new AvatarRenderState();
    }

    @Override
    public Identifier getTextureLocation(AvatarRenderState state) {
        return state.skin.body().texturePath();
    }

    @Override
    public void extractRenderState(AvatarlikeEntity avatar, AvatarRenderState state, float partialTicks) {
        super.extractRenderState(avatar, state, partialTicks);
        state.id = avatar.getId();
        state.skin = avatar.getSkin();
        state.isCrouching = avatar.isCrouching();
        state.isVisuallySwimming = avatar.getPose() == Pose.SWIMMING;
        // Swim amount jumps between 0 and 1, where Minecraft eases it in over ticks.
        state.swimAmount = state.isVisuallySwimming ? 1.0F : 0.0F;
        state.headEquipment = avatar.getItemBySlot(EquipmentSlot.HEAD);
        state.chestEquipment = avatar.getItemBySlot(EquipmentSlot.CHEST);
        state.legsEquipment = avatar.getItemBySlot(EquipmentSlot.LEGS);
        state.feetEquipment = avatar.getItemBySlot(EquipmentSlot.FEET);
        // Hand item states are never filled here, so ItemInHandLayer skips them; Minecraft
        // resolves held items into them.
        state.rightHandItemStack = avatar.getMainHandItem();
    }

    @Override
    protected void setupRotations(AvatarRenderState state, PoseStack poseStack, float bodyRot, float entityScale) {
        super.setupRotations(state, poseStack, bodyRot, entityScale);
        if (state.swimAmount > 0.0F) poseStack.mulPose(Axis.XP.rotationDegrees(state.swimAmount * (-90.0F - state.xRot)));
    }

    public void renderRightHand(PoseStack poseStack, SubmitNodeCollector collector, int light, Identifier skin, boolean sleeve) {
        submitHand(poseStack, collector, light, skin, getModel().rightArm, sleeve);
    }

    public void renderLeftHand(PoseStack poseStack, SubmitNodeCollector collector, int light, Identifier skin, boolean sleeve) {
        submitHand(poseStack, collector, light, skin, getModel().leftArm, sleeve);
    }

    private void submitHand(PoseStack poseStack, SubmitNodeCollector collector, int light, Identifier skin, ModelPart arm,
            boolean sleeve) {
        // The sleeve flag is ignored and only the bare arm is drawn, unlike Minecraft.
        arm.resetPose();
        arm.xRot = 0.0F;
        collector.submitModelPart(arm, poseStack, RenderTypes.entityTranslucent(skin), light, OverlayTexture.NO_OVERLAY);
    }
}
