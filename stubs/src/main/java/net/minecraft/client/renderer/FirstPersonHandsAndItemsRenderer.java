// Stand-in for Minecraft's FirstPersonHandsAndItemsRenderer: draws first-person hands and held items.
package net.minecraft.client.renderer;

public class FirstPersonHandsAndItemsRenderer {
}
