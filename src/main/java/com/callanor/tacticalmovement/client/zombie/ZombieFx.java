/*
 * Builds and fades three weather coatings for each zombie on the client, advancing them once per
 * client tick. register hooks tick onto the end of each client tick. tick walks the level's render
 * list and samples wanted for each adult zombie every 20 ticks. It then moves each coating one
 * step toward 1 for the wanted kind and toward 0 for the others. strength is the read side and
 * returns 0 for zombies the map does not hold. All state is static and shared, and it is dropped
 * whenever the client level object changes.
 */
package com.callanor.tacticalmovement.client.zombie;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

/**
 * Per-zombie weather bookkeeping for the body-texture coatings.
 *
 * <p>Exposure is kept <b>per entity</b> (an id-keyed map), not as one global
 * flag: a coating builds on each zombie while its weather holds and fades
 * again once the weather no longer applies to it.
 *
 * <p>Three coating {@linkplain #strength(int, int) kinds}, each in [0,1]:
 * {@link #SNOW} (snowing at the zombie's position), {@link #WET} (in water,
 * or raining at its position), {@link #DUST} (dry biomes in the open).
 */
public final class ZombieFx {

    /** Which weather coating one {@link #strength(int, int) reading} is. */
    public static final int SNOW = 0, WET = 1, DUST = 2, KINDS = 3;

    /** Ticks to fully build a coating while its weather holds (per kind). */
    private static final float[] BUILD = {120f, 60f, 80f};
    /** Ticks to fully fade a coating once its weather is gone (longer than it takes to build). */
    private static final float[] FADE = {400f, 240f, 300f};

    /** Biomes that pull in dust while it's open sky. */
    private static final Set<ResourceKey<Biome>> DRY = Set.of(
            Biomes.DESERT, Biomes.BADLANDS, Biomes.ERODED_BADLANDS, Biomes.WOODED_BADLANDS);

    /**
     * Per-zombie record. level holds one strength per kind, and wanted starts at -1 so a new
     * zombie grows nothing until its first weather sample. seen is the tick counter value when the
     * zombie was last in the render list.
     */
    private static final class State {
        final float[] level = new float[KINDS];
        int wanted = -1, seen;
    }

    private static final Map<Integer, State> STATES = new HashMap<>();
    private static ClientLevel lastLevel;
    /**
     * Counts only the ticks that run with a level loaded and the game unpaused; it drives both the
     * sampling stagger and the pruning age.
     */
    private static int ticks;

    private ZombieFx() {
    }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(ZombieFx::tick);
    }

    /** Current coating strength in [0,1] for one zombie, per kind. */
    public static float strength(int entityId, int kind) {
        State s = STATES.get(entityId);
        // kind must be in 0..KINDS-1, since it indexes the per-kind array directly.
        return s == null ? 0f : s.level[kind];
    }

    /** What should be forming on this zombie right now: a {@link #KINDS} kind,
     *  or -1 for nothing. */
    static int wanted(ClientLevel level, Zombie z) {
        // Checks run in priority order. Outside sky-lit non-Nether, non-End dimensions there is no
        // coating. Otherwise water comes first, then open sky (full sky light 15), then dry biomes
        // regardless of rain. Last, a rain level of at least 0.2 lets the biome's precipitation at
        // this position pick snow or wet.
        if (level.dimension() == Level.NETHER || level.dimension() == Level.END
                || !level.dimensionType().hasSkyLight()) {
            return -1;
        }
        BlockPos pos = z.blockPosition();
        // Being in water is unambiguous: wet beats everything.
        if (z.isInWater()) {
            return WET;
        }
        if (level.getBrightness(LightLayer.SKY, pos) < 15) {
            return -1;
        }
        Holder<Biome> biome = level.getBiome(pos);
        if (DRY.stream().anyMatch(biome::is)) {
            return DUST;
        }
        if (level.getRainLevel(1.0f) < 0.2f) {
            return -1;
        }
        Biome.Precipitation p = biome.value().getPrecipitationAt(pos, level.getSeaLevel());
        return p == Biome.Precipitation.SNOW ? SNOW : p == Biome.Precipitation.RAIN ? WET : -1;
    }

    private static void tick(Minecraft mc) {
        ClientLevel level = mc.level;
        // Runs before the null check, so leaving a world (level becomes null) or switching levels
        // drops every entry; entity ids are looked up per level.
        if (level != lastLevel) {
            STATES.clear();
            lastLevel = level;
        }
        if (level == null || mc.isPaused()) {
            return;
        }
        ticks++;
        for (Entity e : level.entitiesForRendering()) {
            // Babies are skipped and get no state at all.
            if (!(e instanceof Zombie z) || z.isBaby()) {
                continue;
            }
            State s = STATES.computeIfAbsent(z.getId(), k -> new State());
            s.seen = ticks;
            // Weather is sampled once a second per zombie, staggered by entity id.
            if ((ticks + z.getId()) % 20 == 0) {
                s.wanted = wanted(level, z);
            }
            // Each tick is one step of 1/BUILD toward 1 for the wanted kind and 1/FADE toward 0
            // for every other kind, clamped to [0,1]. Wet example: from 0 it reaches 1 after 60
            // ticks, and from 1 it fades to 0 after 240 ticks.
            for (int k = 0; k < KINDS; k++) {
                s.level[k] = Math.max(0f, Math.min(1f,
                        s.level[k] + (s.wanted == k ? 1f / BUILD[k] : -1f / FADE[k])));
            }
        }
        // Forget long-gone zombies so the map can't grow without bound.
        if (ticks % 600 == 0) {
            // Every 600 counted ticks, drops the entries whose zombie has not been in the render
            // list for more than 6000 counted ticks.
            STATES.values().removeIf(state -> ticks - state.seen > 6000);
        }
    }
}
