// Stand-in for Minecraft's EntityBoundSoundInstance: a sound following an entity.
package net.minecraft.client.resources.sounds;

public class EntityBoundSoundInstance implements SoundInstance {
}
