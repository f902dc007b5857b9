// Stand-in for Minecraft's SimpleSoundInstance: a sound at a position.
package net.minecraft.client.resources.sounds;

public class SimpleSoundInstance implements SoundInstance {
}
