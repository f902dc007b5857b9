// Stand-in for Minecraft's SimpleSoundInstance: a sound played once at a place or in the UI.
package net.minecraft.client.resources.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance implements SoundInstance {
    private final Identifier location;

    public SimpleSoundInstance(Identifier location, SoundSource source, float volume, float pitch, RandomSource random,
            boolean looping, int delay, Attenuation attenuation, double x, double y, double z, boolean relative) {
        // Only the location is kept; Minecraft's instance also stores source, volume, pitch,
        // position and the other arguments.
        this.location = location;
    }

    public static SimpleSoundInstance forUI(Holder<SoundEvent> sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound.value().location(), SoundSource.MASTER, volume, pitch,
                SoundInstance.createUnseededRandom(), false, 0, Attenuation.NONE, 0, 0, 0, true);
    }

    @Override
    public Identifier getLocation() {
        return location;
    }
}
