// Stand-in for Minecraft's SoundManager: prints the sounds it is asked to play and ticks the ones that follow an entity.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.EntityBoundSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;

public class SoundManager {
    private final List<EntityBoundSoundInstance> ticking = new ArrayList<>();

    public void play(SoundInstance sound) {
        String on = "";
        if (sound instanceof EntityBoundSoundInstance bound) {
            ticking.add(bound);
            on = " on entity " + bound.entity().getId();
        }
        System.out.println("[sound] " + sound.getLocation() + on);
    }

    public void stop(SoundInstance sound) {
        ticking.remove(sound);
        System.out.println("[sound stop] " + sound.getLocation());
    }

    /** The stand-in loads no resource packs, so it knows no sound event by id. */
    public Object getSoundEvent(Identifier id) {
        return null;
    }

    public void tick() {
        for (EntityBoundSoundInstance sound : List.copyOf(ticking)) {
            sound.tick();
            if (sound.isStopped()) {
                ticking.remove(sound);
                System.out.println("[sound stop] " + sound.getLocation());
            }
        }
    }
}
