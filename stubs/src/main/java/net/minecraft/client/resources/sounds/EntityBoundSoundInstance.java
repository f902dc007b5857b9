// Stand-in for Minecraft's EntityBoundSoundInstance: a sound that follows an entity and ticks until stopped.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

public class EntityBoundSoundInstance implements SoundInstance {
    private final Identifier location;
    private final Entity entity;
    private boolean stopped;

    public EntityBoundSoundInstance(SoundEvent event, SoundSource source, float volume, float pitch, Entity entity,
            long seed) {
        // Source, volume, pitch and seed are dropped here; Minecraft's instance keeps them.
        this.location = event.location();
        this.entity = entity;
    }

    @Override
    public Identifier getLocation() {
        return location;
    }

    public Entity entity() {
        return entity;
    }

    public boolean isStopped() {
        return stopped;
    }

    protected final void stop() {
        stopped = true;
    }

    public void tick() {
        if (entity.isRemoved()) stop();
    }
}
