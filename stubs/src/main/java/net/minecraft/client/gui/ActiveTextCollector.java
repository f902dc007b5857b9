// Stand-in for Minecraft's ActiveTextCollector: receives text placed on screen.
package net.minecraft.client.gui;

public interface ActiveTextCollector {
}
