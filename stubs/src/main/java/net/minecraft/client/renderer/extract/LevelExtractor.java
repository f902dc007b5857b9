// Stand-in for Minecraft's LevelExtractor: collects the entities to render this frame.
package net.minecraft.client.renderer.extract;

public class LevelExtractor {
}
