// Stand-in for Minecraft's SoundManager: prints the sounds it is asked to play.
package net.minecraft.client.sounds;

public class SoundManager {
}
