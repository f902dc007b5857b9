// Stand-in for Minecraft's FirstPersonHandsAndItemsRenderState: first-person hand/item animation snapshot.
package net.minecraft.client.renderer.state.level;

public class FirstPersonHandsAndItemsRenderState {
}
