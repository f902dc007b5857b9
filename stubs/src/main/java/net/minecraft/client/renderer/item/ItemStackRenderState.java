// Stand-in for Minecraft's ItemStackRenderState: a resolved item, submitted as one layer with its transform.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemStack;

public class ItemStackRenderState {
    /** The item last resolved into this state; empty when cleared. */
    public ItemStack stack = ItemStack.EMPTY;
    private final LayerRenderState layer = new LayerRenderState();

    public void clear() {
        stack = ItemStack.EMPTY;
    }

    public boolean isEmpty() {
        return stack.isEmpty();
    }

    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
        if (isEmpty()) return;
        poseStack.pushPose();
        layer.applyTransform(poseStack.last());
        collector.submitItem(poseStack, stack, light, overlay, outlineColor);
        poseStack.popPose();
    }

    public class LayerRenderState {
        /** The item model's display transform for its context; the stand-in's models have none. */
        public void applyTransform(PoseStack.Pose localPose) {
        }
    }
}
