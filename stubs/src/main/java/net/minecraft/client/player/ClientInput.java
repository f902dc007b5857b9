// Stand-in for Minecraft's ClientInput: movement input state.
package net.minecraft.client.player;

public class ClientInput {
}
