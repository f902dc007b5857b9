// Stand-in for Minecraft's PlayerFaceExtractor: draws a player's face.
package net.minecraft.client.gui.components;

public class PlayerFaceExtractor {
}
