// Stand-in for Minecraft's ItemModelResolver: fills item render states from stacks.
package net.minecraft.client.renderer.item;

public class ItemModelResolver {
}
