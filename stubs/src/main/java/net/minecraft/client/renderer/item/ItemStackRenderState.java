// Stand-in for Minecraft's ItemStackRenderState: resolved layers of an item model to draw.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemStack;

public class ItemStackRenderState {
    /** The item last resolved into this state; empty when cleared. */
    public ItemStack stack = ItemStack.EMPTY;

    public void clear() {
        stack = ItemStack.EMPTY;
    }

    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
    }

    public class LayerRenderState {
    }
}
