// Stand-in for Minecraft's LevelRenderer: renders the level.
package net.minecraft.client.renderer;

public class LevelRenderer {
}
