// Stand-in for Minecraft's ItemStackRenderState: resolved layers of an item model to draw.
package net.minecraft.client.renderer.item;

public class ItemStackRenderState {
    public class LayerRenderState {
    }
}
