// Stand-in for Minecraft's KeyboardInput: movement input from the key mappings.
package net.minecraft.client.player;

public class KeyboardInput extends ClientInput {
}
