/*
 * Decides whether a sound at a position is replayed as a sound bound to a nearby mob. play()
 * matches the sound id against ATTACHED, finds the nearest non-player living entity within 1.5
 * blocks, and either starts an Attached instance and notifies ZombieMouth, or swallows the sound
 * if that mob is dead or recorded as killed. A false result leaves the sound unhandled. killed()
 * records deaths by game time, and both play() and Attached.tick() consult that record.
 */
package com.callanor.tacticalmovement.client;

import com.callanor.tacticalmovement.client.zombie.ZombieMouth;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.EntityBoundSoundInstance;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * Replays zombie sounds as entity-bound sounds on the nearest non-player mob, so they move with
 * it and stop when it dies.
 */
public final class ZombieSounds {

    /** The sounds that get bound to the mob that made them. */
    private static final Set<String> ATTACHED = Set.of(
            "minecraft:entity.zombie.ambient",
            "minecraft:entity.husk.ambient",
            "minecraft:entity.drowned.ambient",
            "minecraft:entity.zombie_villager.ambient",
            "mz:zombie_sprint", "mz:zombie_step", "mz:screamer_ambient",
            "mz:giant_ambient", "mz:giant_step", "mz:soldier_ambient",
            "mz:screamer_scream", "mz:denizen_ambient", "mz:denizen_step",
            "mz:denizen_screech");

    /**
     * Mobs seen to die, with the game time it happened; their sounds stop. Entries older than
     * 200 ticks are dropped.
     */
    private static final Map<Integer, Long> KILLED = new ConcurrentHashMap<>();

    private ZombieSounds() {
    }

    /** A mob's cry dies with it - see {@link #KILLED}. */
    public static void killed(int entityId) {
        Minecraft mc = Minecraft.getInstance();
        // With no level, the time is taken as 0.
        long now = mc.level == null ? 0 : mc.level.getGameTime();
        // Pruning happens before the insert, by game-time age, so the map holds only deaths from
        // the last 200 ticks.
        KILLED.entrySet().removeIf(e -> now - e.getValue() > 200);
        // Reporting the same id again refreshes its time.
        KILLED.put(entityId, now);
    }

    /** Forgets all deaths, since the next world reuses the entity ids. */
    public static void clear() {
        KILLED.clear();
    }

    public static boolean play(Minecraft mc, Holder<SoundEvent> sound, SoundSource source,
                               double x, double y, double z, float volume, float pitch, long seed) {
        // Matching is on the full id string, such as minecraft:entity.zombie.ambient.
        if(mc.level == null || !ATTACHED.contains(sound.value().location().toString())) {
            return false;
        }
        // The nearest non-player mob within 1.5 blocks of the sound.
        LivingEntity best = null;
        // Comparing squared distances avoids a square root; corners of the search box beyond 1.5
        // blocks fail this bound and are skipped.
        double bestD = 1.5 * 1.5;
        for (LivingEntity e : mc.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(x - 1.5, y - 1.5, z - 1.5, x + 1.5, y + 1.5, z + 1.5),
                candidate -> !(candidate instanceof Player))) {
            double d2 = e.distanceToSqr(x, y, z);
            if (d2 < bestD) {
                bestD = d2;
                best = e;
            }
        }
        if (best == null) {
            // No mob to bind to - let the sound play where it is.
            return false;
        }
        // Returning true marks the sound as handled, so it is dropped rather than played loose.
        if (!best.isAlive() || KILLED.containsKey(best.getId())) {
            // The mob is dead or dying - swallow the sound.
            return true;
        }
        mc.getSoundManager().play(new Attached(sound.value(), source, volume, pitch,
                best, seed));
        // The mouth gets the same id string used for the match above.
        ZombieMouth.voice(best.getId(), sound.value().location().toString());
        return true;
    }

    /** A sound that follows the mob and stops when it dies. */
    private static final class Attached extends EntityBoundSoundInstance {
        private final LivingEntity mob;

        Attached(SoundEvent event, SoundSource source, float volume, float pitch, LivingEntity mob,
                 long seed) {
            super(event, source, volume, pitch, mob, seed);
            this.mob = mob;
        }

        @Override
        public void tick() {
            // Checked on every sound tick before the base tick, so a death recorded through
            // killed() stops the sound even while the entity still counts as alive.
            if (!this.mob.isAlive() || KILLED.containsKey(mob.getId())) {
                this.stop();
                return;
            }
            super.tick();
        }
    }
}
