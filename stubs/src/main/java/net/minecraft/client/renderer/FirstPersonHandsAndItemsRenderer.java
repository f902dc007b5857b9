// Stand-in for Minecraft's FirstPersonHandsAndItemsRenderer: the first-person arm and held items.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

public class FirstPersonHandsAndItemsRenderer {
    /**
     * Only the main hand is drawn, with no swing or equip motion, while Minecraft's also draws the
     * off hand and animates both.
     */
    public void submitHandsWithItems(float partialTicks, PoseStack poseStack, SubmitNodeCollector submitNodeCollector,
            PlayerRenderState playerRenderState, FirstPersonHandsAndItemsRenderState handsState) {
        ItemStack item = playerRenderState.avatarRenderState.rightHandItemStack;
        submitArmWithItem(playerRenderState, handsState, partialTicks, playerRenderState.avatarRenderState.xRot,
                InteractionHand.MAIN_HAND, 0.0F, item, 0.0F, poseStack, submitNodeCollector,
                playerRenderState.avatarRenderState.lightCoords);
    }

    private void submitArmWithItem(PlayerRenderState playerRenderState, FirstPersonHandsAndItemsRenderState handsState,
            float partialTicks, float xRot, InteractionHand hand, float attack, ItemStack itemStack, float inverseArmHeight,
            PoseStack poseStack, SubmitNodeCollector submitNodeCollector, int lightCoords) {
        HumanoidArm arm = hand == InteractionHand.MAIN_HAND ? playerRenderState.avatarRenderState.mainArm
                : playerRenderState.avatarRenderState.mainArm.getOpposite();
        poseStack.pushPose();
        if (itemStack.isEmpty()) {
            submitPlayerArm(poseStack, submitNodeCollector, lightCoords, inverseArmHeight, attack, hand, arm, playerRenderState);
        } else {
            handsState.mainHandRenderState.stack = itemStack;
            handsState.mainHandRenderState.submit(poseStack, submitNodeCollector, lightCoords, OverlayTexture.NO_OVERLAY, 0);
        }
        poseStack.popPose();
    }

    /**
     * This skips the arm placement and swing rotations Minecraft applies from inverseArmHeight and
     * attack, so the hand is drawn at the incoming pose.
     */
    protected void submitPlayerArm(PoseStack poseStack, SubmitNodeCollector submitNodeCollector, int light, float inverseArmHeight,
            float attack, InteractionHand interactionHand, HumanoidArm humanoidArm, PlayerRenderState playerRenderState) {
        submitPlayerHand(poseStack, submitNodeCollector, light, humanoidArm, playerRenderState);
    }

    private void submitPlayerHand(PoseStack poseStack, SubmitNodeCollector submitNodeCollector, int light, HumanoidArm humanoidArm,
            PlayerRenderState playerRenderState) {
        AvatarRenderer<?> renderer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(playerRenderState.avatarRenderState);
        var skin = playerRenderState.avatarRenderState.skin.body().texturePath();
        if (humanoidArm == HumanoidArm.RIGHT) renderer.renderRightHand(poseStack, submitNodeCollector, light, skin, true);
        else renderer.renderLeftHand(poseStack, submitNodeCollector, light, skin, true);
    }
}
