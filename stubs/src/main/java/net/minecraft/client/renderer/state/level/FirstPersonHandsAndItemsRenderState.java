// Stand-in for Minecraft's FirstPersonHandsAndItemsRenderState: first-person hand/item animation snapshot.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.item.ItemStackRenderState;

public class FirstPersonHandsAndItemsRenderState {
    public boolean isScoping;
    public final ItemStackRenderState mainHandRenderState = new ItemStackRenderState();
}
