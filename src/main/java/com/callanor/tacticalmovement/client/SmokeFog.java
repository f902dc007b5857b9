/*
 * Turns open-sky smoke reports or forced holds into one of 201 post chains, or into the game's own
 * fog. tick() eases a presence (0..1) and a density (0.1..10) toward the wanted value. far() maps
 * these to a draw distance, and rung() maps that distance to a log-spaced ladder rung.
 * intoGameFog() decides each frame whether the game's fog carries the smoke and writes distances
 * and a lit colour into it. The flag it leaves in gameFog decides which id table file() and
 * hidesSky() use afterwards.
 */
package com.callanor.tacticalmovement.client;

import com.callanor.tacticalmovement.TacticalMovement;

import java.lang.reflect.Method;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.material.FogType;

/**
 * The open-sky smoke on screen - drawn through a post chain, or through the game's own fog
 * where that fits and no shader pack runs.
 */
public final class SmokeFog {
    /** How long a report is trusted before the sky clears of its own accord: three seconds. */
    private static final long LAPSE = 3_000_000_000L;

    // Draw distance anchors, in blocks, at density 0.1, 1 and 10.
    private static final float FAR_AT_0_1 = 200.0F;
    private static final float FAR_AT_1 = 41.0F;
    private static final float FAR_AT_10 = 5.2F;
    /** The whole ladder is strung as this many log-spaced rungs over [LADDER_NEAR, LADDER_FAR]. */
    private static final int RUNGS = 201;
    /** The far end of the ladder. */
    private static final float LADDER_FAR = 512.0F;
    /**
     * The near end equals the densest anchor, so density 10 at full presence lands exactly on rung
     * 201.
     */
    private static final float LADDER_NEAR = FAR_AT_10;

    /** Presence change per tick - the smoke rolls in and settles, it never snaps. */
    private static final float FADE = 1 / 40.0F;
    /** The fog's start as a fraction of its end. */
    private static final float START = 0.08F;
    /** The fog distances as a multiple of the rung's draw distance - reach past it. */
    private static final float REACH = 1.15F;
    /** The smoke's base colour (normalised R, G, B), lit by the scene it hangs in. */
    private static final float SMOKE_R = 0.42F;
    private static final float SMOKE_G = 0.38F;
    private static final float SMOKE_B = 0.34F;
    /** Scale on the light the smoke takes from the scene. */
    private static final float BILLOWS = 0.98F;

    /**
     * Ids are filled in on first use, indexed by rung - 1.
     */
    private static final Identifier[] FILES = new Identifier[RUNGS];
    /** The same ladder for when the game's fog carries the smoke. */
    private static final Identifier[] GAME_FOG_FILES = new Identifier[RUNGS];

    /** Set each frame: whether the smoke is drawn through the game's fog. */
    private static boolean gameFog;
    /**
     * The Iris lookup runs once; if Iris is absent or the lookup fails, irisInUse stays null and
     * shaderPack() reports no pack.
     */
    private static boolean irisLooked;
    private static Object irisApi;
    private static Method irisInUse;

    /** The last report, 0..100 tenths, and when it came in. */
    private static byte area;
    private static long areaAt;
    /** A forced hold: target density and where it stops applying, nanoTime. */
    private static float forced;
    private static long forcedUntil;

    /** Current presence, 0..1, eased toward the wanted density. */
    private static float presence;
    /**
     * Current density, 0.1..10, eased toward the wanted one, so a changed report rolls the
     * smoke to its new weight instead of snapping.
     */
    private static float density = 5.0F;

    private SmokeFog() {}

    static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(SmokeFog::tick);
        // Clear on disconnect, so held or reported smoke doesn't carry into the next world.
        ClientPlayConnectionEvents.DISCONNECT.register(
                (handler, client) -> reset());
    }

    /**
     * Stored raw in tenths; tick() divides by 10 and caps the result at 10.
     */
    static void area(byte tenths) {
        area = tenths;
        areaAt = System.nanoTime();
    }

    /** A hold: overrides the report until the seconds pass. */
    static void force(float dial, float seconds) {
        // The dial is scaled into density units, so 0.5 holds density 5 and 1 holds density 10.
        forced = dial * 10.0F;
        forcedUntil = System.nanoTime() + (long) (seconds * 1_000_000_000.0);
    }

    /**
     * density and areaAt are kept, but density is reseeded from the wanted value the next time
     * presence rises from zero.
     */
    static void reset() {
        area = 0;
        forcedUntil = 0;
        presence = 0;
        gameFog = false;
    }

    private static void tick(Minecraft mc) {
        if (mc.player == null) {
            reset();
            return;
        }
        long now = System.nanoTime();
        float want;
        if (now < forcedUntil) {
            want = forced;
        } else if (now - areaAt > LAPSE) {
            want = 0;
        } else {
            // For example, 45 tenths gives density 4.5; a negative byte gives a negative want,
            // which counts as no smoke.
            want = Math.min(10.0F, area / 10.0F);
        }
        if (want > 0) {
            // The density walks toward the wanted one, so a changed report rolls rather than jumps.
            density = presence <= 0 ? Math.max(0.1F, want) : density
                    + Math.clamp(Math.max(0.1F, want) - density, -0.1F, 0.1F);
            // At 1/40 per tick, presence takes 40 ticks to fill and 40 to drain, and density stays
            // fixed while it drains.
            presence = Math.min(1.0F, presence + FADE);
        } else {
            presence = Math.max(0.0F, presence - FADE);
        }
    }

    /**
     * The live draw distance in world blocks, or 0 when no smoke is up. Log-interpolated between
     * the anchors, then eased in from the ladder's far end by the smoothstepped presence, with the
     * blend run in reciprocal space.
     */
    static float far() {
        if (presence <= 0) {
            return 0.0F;
        }
        // Smoothstep, so the approach is slow at both ends of the fade.
        float p = presence * presence * (3.0F - 2.0F * presence);
        float d = Math.clamp(density, 0.1F, 10.0F);
        // Anchors traced: d = 0.1 gives 200, d = 1 gives 41, d = 10 gives 5.2, and d = 5.5 gives
        // 41 × sqrt(5.2 / 41), about 14.6.
        float full = d < 1.0F
                ? FAR_AT_1 * (float) Math.pow(FAR_AT_0_1 / FAR_AT_1, (1.0F - d) / 0.9F)
                : FAR_AT_1 * (float) Math.pow(FAR_AT_10 / FAR_AT_1, (d - 1.0F) / 9.0F);
        // Blending reciprocals pulls the result toward the near end: at p = 0.5 with full = 41 the
        // distance is about 76 blocks, not the plain average of 276.
        return 1.0F / Mth.lerp(p, 1.0F / LADDER_FAR, 1.0F / full);
    }

    /**
     * The ladder rung for the live draw distance (1..RUNGS), or 0 when none is up - inverted
     * through the same log span the rungs are strung over.
     */
    private static int rung() {
        float far = far();
        if (far <= 0) {
            return 0;
        }
        // up is 0 at 512 blocks (rung 1) and 1 at 5.2 blocks (rung 201). For example, 41 blocks
        // gives up ≈ 0.550, which is rung 111.
        double up = Math.log(LADDER_FAR / far) / Math.log(LADDER_FAR / LADDER_NEAR);
        return Math.clamp(1 + (int) Math.round(up * (RUNGS - 1)), 1, RUNGS);
    }

    /** The draw distance a ladder rung was strung at - the inverse of {@link #rung()}. */
    private static float rungFar(int rung) {
        // rungFar(1) is 512 and rungFar(201) is 5.2, matching the ends of rung().
        return LADDER_FAR * (float) Math.pow(LADDER_NEAR / LADDER_FAR, (rung - 1) / (double) (RUNGS - 1));
    }

    /** The post chain to put on, or null when none is up. */
    static Identifier file() {
        int rung = rung();
        if (rung <= 0) {
            return null;
        }
        // Both tables carry the same rung count, so the rung indexes either.
        Identifier[] files = gameFog ? GAME_FOG_FILES : FILES;
        if (files[rung - 1] == null) {
            files[rung - 1] = TacticalMovement.id("screenfx/" + (gameFog ? "fogv_" : "fog_") + rung);
        }
        return files[rung - 1];
    }

    /**
     * Gather the open-sky smoke into the game's own fog. Skipped inside water, lava and the like,
     * when the camera entity is blinded or in darkness, and while a shader pack is in use.
     */
    public static void intoGameFog(FogData fog, Camera camera, ClientLevel level) {
        int rung = rung();
        boolean blind = camera.entity() instanceof LivingEntity living
                && (living.hasEffect(MobEffects.BLINDNESS) || living.hasEffect(MobEffects.DARKNESS));
        // Recomputed on every call, so once any condition fails, file() falls back to the plain
        // table.
        gameFog = rung > 0 && camera.getFogType() == FogType.NONE && !blind && !shaderPack();
        // A null fog still updates the flag above but writes nothing.
        if (!gameFog || fog == null) {
            return;
        }
        // For example, a 41-block rung gives end 47.15 and start about 3.77.
        float end = rungFar(rung) * REACH;
        fog.environmentalStart = end * START;
        fog.environmentalEnd = end;
        // Shrink the sky and cloud reach too, so they don't show through past the smoke.
        fog.skyEnd = Math.min(fog.skyEnd, end);
        fog.cloudEnd = Math.min(fog.cloudEnd, end);
        // The smoke takes the light of the scene it hangs in: the fog colour's brightness scaled by
        // sky light, or the block light where that is stronger.
        BlockPos pos = camera.blockPosition();
        // These are the standard Rec. 601 luma weights, giving the fog colour's perceived
        // brightness.
        float daylight = 0.299F * fog.color.x() + 0.587F * fog.color.y() + 0.114F * fog.color.z();
        // Light levels 0..15 are normalised to 0..1, block light counts at 0.45 weight, and the
        // larger term is scaled by 0.8.
        float around = Math.max(daylight * level.getBrightness(LightLayer.SKY, pos) / 15.0F,
                0.45F * level.getBrightness(LightLayer.BLOCK, pos) / 15.0F) * 0.8F;
        // With no light around the factor is 0.294; from around ≈ 0.583 upward it reaches its cap
        // of 0.98.
        float light = Math.clamp(0.3F + 1.2F * around, 0.15F, 1.0F) * BILLOWS;
        // Fog alpha smoothsteps over the first 30% of the ladder: rung 31 gives 0.5, and rung 61
        // onward is opaque.
        float t = Math.clamp((rung - 1) / (RUNGS - 1.0F) / 0.3F, 0.0F, 1.0F);
        fog.color.set(SMOKE_R * light, SMOKE_G * light, SMOKE_B * light, t * t * (3.0F - 2.0F * t));
    }

    /** Whether the smoke in the game's fog is thick enough to hide the sky. */
    public static boolean hidesSky() {
        // This uses the same 30% point at which the fog colour's alpha reaches full.
        return gameFog && (rung() - 1) / (RUNGS - 1.0F) >= 0.3F;
    }

    private static boolean shaderPack() {
        if (!irisLooked) {
            irisLooked = true;
            if (FabricLoader.getInstance().isModLoaded("iris")) {
                try {
                    Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                    irisApi = api.getMethod("getInstance").invoke(null);
                    irisInUse = api.getMethod("isShaderPackInUse");
                } catch (ReflectiveOperationException | LinkageError e) {
                    TacticalMovement.LOGGER.warn("Couldn't ask Iris whether a shader pack is on; assuming none", e);
                }
            }
        }
        if (irisInUse == null) {
            return false;
        }
        try {
            // An invocation that fails on any call is treated as no shader pack for that call.
            return (boolean) irisInUse.invoke(irisApi);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }
}
