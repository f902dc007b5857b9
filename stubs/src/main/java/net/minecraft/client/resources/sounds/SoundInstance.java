// Stand-in for Minecraft's SoundInstance: one playing sound.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
    enum Attenuation { NONE, LINEAR }

    Identifier getLocation();

    static RandomSource createUnseededRandom() {
        return new RandomSource();
    }
}
