// Stand-in for Minecraft's ItemInHandLayer: draws held items in the model's hands.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

public class ItemInHandLayer<S extends ArmedEntityRenderState, M extends EntityModel<S>> extends RenderLayer<S, M> {
    public ItemInHandLayer(RenderLayerParent<S, M> renderer) {
        super(renderer);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, S state, float yRot, float xRot) {
        submitArmWithItem(state, state.rightHandItemState, state.rightHandItemStack, HumanoidArm.RIGHT, poseStack, collector, light);
        submitArmWithItem(state, state.leftHandItemState, state.leftHandItemStack, HumanoidArm.LEFT, poseStack, collector, light);
    }

    protected void submitArmWithItem(S state, ItemStackRenderState item, ItemStack itemStack, HumanoidArm arm,
            PoseStack poseStack, SubmitNodeCollector collector, int light) {
        if (item.isEmpty()) return;
        poseStack.pushPose();
        // Only humanoid models move the item to the hand here; other parents draw it at the
        // layer's origin, whereas Minecraft asks any armed model.
        if (getParentModel() instanceof HumanoidModel<?> humanoid && state instanceof net.minecraft.client.renderer.entity.state.HumanoidRenderState held) {
            @SuppressWarnings("unchecked")
            HumanoidModel<net.minecraft.client.renderer.entity.state.HumanoidRenderState> model =
                    (HumanoidModel<net.minecraft.client.renderer.entity.state.HumanoidRenderState>) humanoid;
            model.translateToHand(held, arm, poseStack);
        }
        poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
        poseStack.translate((arm == HumanoidArm.LEFT ? -1 : 1) / 16.0F, 0.125F, -0.625F);
        item.submit(poseStack, collector, light, OverlayTexture.NO_OVERLAY, state.outlineColor);
        poseStack.popPose();
    }
}
