/*
 * Drives the post-processing screen effects from weather reports, zombie cries, held values and
 * the player's own state. Packet handlers and scream() only store values and timestamps in static
 * fields. Each end-of-client-tick tick() works out a wanted strength per effect and eases STRENGTH
 * toward it. apply() then turns each strength into a step file, adds the smoke chain and the
 * outside base list, and pushes the whole list to the player only when it differs from the last
 * push. reset() clears the transient state on disconnect or when no player is present, and
 * register() must run before any of it takes effect.
 */
package com.callanor.tacticalmovement.client;

import com.callanor.tacticalmovement.TacticalMovement;
import com.callanor.tacticalmovement.client.zombie.ZombieKinds;
import com.callanor.tacticalmovement.network.AreasPayload;
import com.callanor.tacticalmovement.network.SandPayload;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;

/**
 * The screen effects, and everything deciding how strongly they show.
 */
public final class ScreenFx {
    /**
     * Strengths are quantised to this many steps, each with its own post-effect id, so a strength
     * change too small to move the rounded step causes no re-push.
     */
    private static final int STEPS = 20;

    /** The weather effects the area reports drive, in report order. */
    private static final Fx[] AREAS = { Fx.SNOW, Fx.FIRE, Fx.WATER, Fx.DUST, Fx.MIST };
    /** How long a weather report is trusted: three seconds. */
    private static final long AREA_LAPSE = 3_000_000_000L;

    /** Within this distance, in blocks, a zombie's cry hits at full power. */
    private static final float SCREAM_NEAR = 6.0F;
    /** Beyond this distance a cry has no effect. */
    private static final float SCREAM_FAR = 22.0F;
    /** Delay between the cry and the effect going off, seconds. */
    private static final float SCREAM_DELAY = 0.35F;
    /** How long the effect lasts after the delay, seconds. */
    private static final float SCREAM_LENGTH = 1.7F;

    /** If this file exists, the screen effects stay off. */
    private static final Path OFF_MARK =
            FabricLoader.getInstance().getConfigDir().resolve("mz-movement-screenfx-off");

    /**
     * When false, unheld effects want 0 and fade out; a live hold from force() still applies.
     */
    private static boolean enabled = true;

    /** Current strength of each effect, 0..1. */
    private static final float[] STRENGTH = new float[Fx.values().length];
    /** Scheduled strengths: target and when it stops applying, nanoTime. */
    private static final float[] FORCED = new float[Fx.values().length];
    /**
     * A hold applies while nanoTime is below this, so the zero written by reset() means no hold.
     */
    private static final long[] FORCED_UNTIL = new long[Fx.values().length];
    /** Weather tenths per element, sand separate, plus when the last report came in. */
    private static final byte[] area = new byte[AREAS.length];
    /**
     * Sand arrives in its own payload but shares areaAt with the weather report, so either packet
     * refreshes the staleness clock for both.
     */
    private static byte sand;
    private static long areaAt;
    /** When the last scream was heard and how strongly, carried between packet and tick. */
    private static long screamAt;
    private static float screamPower;

    /** Effects set from outside, kept as given. */
    private static List<Identifier> base = List.of();
    /** Effects pushed last time, to re-push only on change - the call rebuilds the whole set. */
    private static List<Identifier> applied = List.of();
    /** The player the pushes went to, so a new world starts clean. */
    private static LocalPlayer appliedTo;

    private ScreenFx() {}

    /**
     * Reads the off marker once here; later changes go through setEnabled.
     */
    public static void register() {
        enabled = !Files.exists(OFF_MARK);
        ClientPlayNetworking.registerGlobalReceiver(AreasPayload.TYPE, (payload, context) -> {
            // Slots follow the AREAS order (snow 0 through mist 4); the fog value goes to SmokeFog
            // instead of this array.
            area[0] = payload.snow();
            area[1] = payload.fire();
            area[2] = payload.water();
            area[3] = payload.dust();
            area[4] = payload.mist();
            areaAt = System.nanoTime();
            SmokeFog.area(payload.fog());
        });
        ClientPlayNetworking.registerGlobalReceiver(SandPayload.TYPE, (payload, context) -> {
            sand = payload.sand();
            areaAt = System.nanoTime();
        });
        ClientPlayConnectionEvents.DISCONNECT.register(
                (handler, client) -> reset());
        ClientTickEvents.END_CLIENT_TICK.register(ScreenFx::tick);
        SmokeFog.register();
    }

    /** The switch, remembered between games through {@link #OFF_MARK}. */
    public static void setEnabled(boolean on) {
        // The flag is set before the file write, so the switch takes effect for this session even
        // if remembering it fails, which is only logged.
        enabled = on;
        try {
            if (on) {
                Files.deleteIfExists(OFF_MARK);
            } else if (!Files.exists(OFF_MARK)) {
                Files.createFile(OFF_MARK);
            }
        } catch (IOException e) {
            TacticalMovement.LOGGER.warn("Could not remember the screen effect setting: {}", e.toString());
        }
    }

    /** Effects set from outside; applied right away. */
    public static void base(List<Identifier> effects) {
        // sync runs first because it wipes base when the player has changed; syncing after the
        // store would clear the new list on the next tick.
        sync(Minecraft.getInstance());
        base = List.copyOf(effects);
        apply(Minecraft.getInstance());
    }

    /** A zombie cried - the screen folds after it. */
    public static void scream(int entityId) {
        Minecraft mc = Minecraft.getInstance();
        Entity zombie = mc.level == null ? null : mc.level.getEntity(entityId);
        if (zombie == null || mc.player == null) {
            return;
        }
        float distance = zombie.distanceTo(mc.player);
        // Linear falloff between the two distances: power = (22 - d) / 16, clamped, so 6 blocks or
        // closer gives 1, 14 blocks gives 0.5, and 22 or more gives 0.
        float power = Math.max(0.0F, Math.min(1.0F, (SCREAM_FAR - distance) / (SCREAM_FAR - SCREAM_NEAR)));
        // An out-of-range cry leaves a running scream alone, but any cry in range replaces the
        // power and restarts the timer, even if it is weaker.
        if (power > 0) {
            screamPower = power;
            screamAt = System.nanoTime();
        }
    }

    /** Holds an effect at a strength for a number of seconds. */
    public static void force(Fx fx, float strength, float seconds) {
        FORCED[fx.ordinal()] = strength;
        FORCED_UNTIL[fx.ordinal()] = System.nanoTime() + (long) (seconds * 1_000_000_000.0);
        // Fog is drawn through SmokeFog's own ladder, not a step file from apply(), so the hold
        // has to be passed on there.
        if (fx == Fx.FOG) {
            SmokeFog.force(strength, seconds);
        }
    }

    /**
     * Zeroing FORCED_UNTIL is enough to drop holds, since the stored FORCED targets are read only
     * while a hold is live; zeroing screamAt marks no scream.
     */
    public static void reset() {
        Arrays.fill(STRENGTH, 0.0F);
        Arrays.fill(FORCED_UNTIL, 0);
        Arrays.fill(area, (byte) 0);
        sand = 0;
        screamAt = 0;
    }

    /**
     * A different player object, including null, makes the pushed list and the base list stale.
     */
    private static void sync(Minecraft mc) {
        if (mc.player != appliedTo) {
            appliedTo = mc.player;
            applied = List.of();
            base = List.of();
        }
    }

    private static void tick(Minecraft mc) {
        sync(mc);
        if (mc.player == null) {
            reset();
            return;
        }
        long now = System.nanoTime();
        for (Fx fx : Fx.values()) {
            int i = fx.ordinal();
            // A live hold wins over both the enabled switch and the computed value.
            boolean forced = now < FORCED_UNTIL[i];
            float want = forced ? FORCED[i] : (enabled ? wanted(mc.player, fx, now) : 0);
            // Attack effects come on fast and fade slower; the rest ease in and out gently.
            boolean attack = fx == Fx.BILE || fx == Fx.SCREAM || fx == Fx.SCRATCH;
            // Per-tick step limits: an attack effect climbs from 0 to 1 in 3 ticks and falls in
            // 12, while the others climb in 20 ticks and fall in about 29.
            float rate = want > STRENGTH[i] ? (attack ? 0.34F : 0.05F) : (attack ? 0.09F : 0.035F);
            // Clamping the change to plus or minus rate lands exactly on want without
            // overshooting.
            STRENGTH[i] += Math.max(-rate, Math.min(rate, want - STRENGTH[i]));
        }
        apply(mc);
    }

    /** What one effect wants right now, 0..1. */
    private static float wanted(LocalPlayer player, Fx fx, long now) {
        switch (fx) {
            case BILE -> {
                // Nausea duration is in ticks: 40 or more remaining gives full strength, then it
                // fades linearly, so 20 ticks gives 0.5.
                MobEffectInstance sick = player.getEffect(MobEffects.NAUSEA);
                return sick == null
                        ? 0
                        : sick.isInfiniteDuration() ? 1.0F : Math.min(1.0F, sick.getDuration() / 40.0F);
            }
            case SCREAM -> {
                // Seconds since the effect began, which is SCREAM_DELAY after the cry.
                float t = (now - screamAt) / 1_000_000_000.0F - SCREAM_DELAY;
                // screamAt 0 means no scream since the last reset.
                if (screamAt == 0 || t < 0 || t > SCREAM_LENGTH) {
                    return 0;
                }
                // The screen-effect intensity scale is the player's idea of how much of this
                // they can stand - apply their taste.
                float taste = 0.45F + 0.55F * Minecraft.getInstance().options
                        .screenEffectScale().get().floatValue();
                // Full until 0.7 s before the end, then linear to zero. For example, t = 1.35
                // leaves 0.35 s, a factor of 0.5, so power 1 at scale 1 gives 0.5.
                return screamPower * taste * Math.min(1.0F, (SCREAM_LENGTH - t) / 0.7F);
            }
            case SCRATCH -> {
                // While latched, strength runs from 0.4 at hurtTime 0 to 1.0 at hurtTime 10.
                if (!ZombieKinds.latchedOn(player)) {
                    return 0;
                }
                // Strength tracks the hurt flash, so the tearing stops the moment the latch
                // lets go, rather than fading on its own.
                return 0.4F + 0.6F * Math.max(0, player.hurtTime) / 10.0F;
            }
            case SAND -> {
                if (now - areaAt > AREA_LAPSE) {
                    return 0;
                }
                return density(sand);
            }
            case FOG -> {
                return 0; // driven by SmokeFog
            }
            default -> {
                if (now - areaAt > AREA_LAPSE) {
                    return 0; // a stale weather report shows nothing
                }
                // Only the five AREAS effects reach this branch; the search maps an effect to its
                // report slot by position.
                for (int k = 0; k < AREAS.length; k++) {
                    if (AREAS[k] == fx) {
                        return density(area[k]);
                    }
                }
            }
        }
        return 0;
    }

    /**
     * The live weather report for one element, 0..10. Zero once the report goes stale.
     */
    public static float areaDensity(Fx fx) {
        // Raw tenths are clamped to 0..100 and divided by 10, so 45 gives 4.5 and any negative
        // byte gives 0.
        if (System.nanoTime() - areaAt > AREA_LAPSE) {
            return 0;
        }
        if (fx == Fx.SAND) {
            return Math.min(100, Math.max(0, sand)) / 10.0F;
        }
        for (int k = 0; k < AREAS.length; k++) {
            if (AREAS[k] == fx) {
                return Math.min(100, Math.max(0, area[k])) / 10.0F;
            }
        }
        return 0;
    }

    /**
     * A byte above 100 is capped at 100. Sample values: 5 tenths gives 0.2075, 10 gives 0.415 (the
     * two pieces meet there), and 100 gives 1.0.
     */
    private static float density(byte tenths) {
        if (tenths <= 0) {
            return 0;
        }
        // 1..9 tenths a faint ramp, 10..100 the full range (0.35..1.0).
        return tenths < 10 ? 0.415F * tenths / 10.0F : 0.35F + 0.65F * Math.min(100, tenths) / 100.0F;
    }

    /**
     * The list is built in a fixed order each call, so equal strengths always give an equal list
     * and the equals check can skip the push.
     */
    private static void apply(Minecraft mc) {
        if (mc.player == null) {
            return;
        }
        List<Identifier> want = new ArrayList<>(4);
        Identifier smoke = SmokeFog.file();
        if (smoke != null) {
            want.add(smoke);
        }
        for (Fx fx : AREAS) {
            add(want, fx);
        }
        add(want, Fx.SAND);
        add(want, Fx.SCREAM);
        add(want, Fx.BILE);
        add(want, Fx.SCRATCH);
        want.addAll(base);
        if (!want.equals(applied)) {
            applied = want;
            mc.player.setActivePostEffects(want);
        }
    }

    private static void add(List<Identifier> to, Fx fx) {
        // For example, 0.52 × 20 = 10.4 rounds to step 10; any strength below 0.025 rounds to 0
        // and leaves the effect out.
        int step = Math.round(Math.max(0, Math.min(1, STRENGTH[fx.ordinal()])) * STEPS);
        if (step > 0) {
            to.add(fx.file(step));
        }
    }

    /**
     * Ordinals index the strength and hold arrays, and the lowercased constant names form the
     * resource ids, so renaming a constant changes which files it loads.
     */
    public enum Fx {
        BILE, SCREAM, SCRATCH, SNOW, FIRE, WATER, DUST, MIST, SAND, FOG;

        /** Cached ids of screenfx/<name>_<1..20>, one per step. */
        private final Identifier[] files = new Identifier[STEPS];

        /**
         * The step must be 1..STEPS. Each id is built on first use and cached per constant, for
         * example SNOW at step 7 gives screenfx/snow_7.
         */
        private Identifier file(int step) {
            if (files[step - 1] == null) {
                files[step - 1] = TacticalMovement.id("screenfx/" + name().toLowerCase(Locale.ROOT) + "_" + step);
            }
            return files[step - 1];
        }
    }
}
