/*
 * Keeps client-side figure state in static fields: per-player bust/hip sizes and muscle levels in
 * two concurrent maps, and the local player's two overrides and the show-others flag in volatile
 * fields. Readers call of and muscle, which fall back to DEFAULT_SIZE for null or unknown players.
 * Writers clamp each value into 0..1 and turn NaN or an infinity into DEFAULT_SIZE. The two local
 * overrides exclude each other, so setting either one to a non-null value clears the other.
 */
package com.callanor.tacticalmovement.client.cosmetics.physics;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The breast/hip sizes and muscle levels that shape each player's figure, plus the local
 * player's live overrides while choosing.
 *
 * <ul>
 *   <li>each player's <em>chosen</em> breast/hip size and muscle level are kept per UUID
 *       ({@link #setChosen}, {@link #setMuscle}).</li>
 *   <li>the local player's measured values ({@link #localOverride}) take precedence over
 *       their chosen size when the figure is looked up as local.</li>
 * </ul>
 * Client-side state.
 */
public final class FigureSizes {

    /** Baseline size when nothing is known. */
    public static final float DEFAULT_SIZE = 0.5F;

    /**
     * A breast/hip size pair. Values are {@code 0..1}.
     */
    public record Size(float bust, float hips) {

        /** True when both sizes are zero (or below). */
        public boolean off() {
            // Uses <= so that a Size built directly with negative values also counts as off; for
            // sizes stored through setChosen, which are clamped, it means both are exactly zero.
            return bust <= 0.0F && hips <= 0.0F;
        }
    }

    /** Chosen (shared) sizes, keyed by player UUID. */
    private static final Map<UUID, Size> CHOSEN = new ConcurrentHashMap<>();

    /** Shared {@code 0..1} muscle level per player UUID. */
    private static final Map<UUID, Float> MUSCLE = new ConcurrentHashMap<>();

    /**
     * Measured sizes while choosing, applied to the local player in place of their
     * chosen size; {@code null} when not overriding.
     */
    private static volatile Size localOverride;

    /** Local visibility of the other players' sculpting. */
    private static volatile boolean showOthers = true;

    /**
     * Local muscle override while choosing: {@code null} for none, {@code < 0} for no
     * muscle, {@code 0..1} for that much.
     */
    private static volatile Float localMale;

    private FigureSizes() {}

    /** The effective size for the given player; "local" takes the override if present. */
    public static Size of(UUID player, boolean local) {
        // Reads the volatile field once, so the null check and the returned value agree even if
        // another thread replaces the override in between; a non-local lookup ignores the
        // override.
        Size o = localOverride;
        if (local && o != null) {
            return o;
        }
        Size c = player == null ? null : CHOSEN.get(player);
        // Null or unknown players get a new (0.5, 0.5) pair on each call.
        return c != null ? c : new Size(DEFAULT_SIZE, DEFAULT_SIZE);
    }

    /** Does the given player have a chosen size? */
    public static boolean hasChosen(UUID player) {
        return player != null && CHOSEN.containsKey(player);
    }

    /** Applies a chosen size, clamped to {@code 0..1}. */
    public static void setChosen(UUID player, float bust, float hips) {
        if (player == null) {
            return;
        }
        // Each axis is clamped on its own, so setChosen(p, 1.4F, NaN) stores Size(1.0, 0.5).
        CHOSEN.put(player, new Size(clamp(bust), clamp(hips)));
    }

    /** Forgets a player. */
    public static void clearChosen(UUID player) {
        if (player != null) {
            CHOSEN.remove(player);
            // A forgotten player also loses their muscle level, so later lookups return
            // DEFAULT_SIZE for both.
            MUSCLE.remove(player);
        }
    }

    /** Drops everything. */
    public static void clearAll() {
        // Leaves both local overrides and the show-others flag as they are.
        CHOSEN.clear();
        MUSCLE.clear();
    }

    /**
     * The player's shared muscle level; {@link #DEFAULT_SIZE} when none is known.
     */
    public static float muscle(UUID player) {
        Float m = player == null ? null : MUSCLE.get(player);
        return m != null ? m : DEFAULT_SIZE;
    }

    /** Applies a muscle level, clamped to {@code 0..1}. */
    public static void setMuscle(UUID player, float muscle) {
        if (player != null) {
            MUSCLE.put(player, clamp(muscle));
        }
    }

    /** Overrides the local player's measured size (null = fall back to {@link #CHOSEN}). */
    public static void setLocalOverride(Size size) {
        localOverride = size;
        // One override at a time: a measured size clears the local muscle override.
        if (size != null) {
            localMale = null;
        }
    }

    /**
     * Overrides the muscle mass for the <b>local</b> player while choosing: {@code null}
     * clears it, a negative value forces no muscle, {@code 0..1} forces that much, and a
     * non-finite value reads as {@link #DEFAULT_SIZE}.
     */
    public static void setLocalMale(Float muscle) {
        // Examples: 1.7F stores 1.0, -0.2F stores -1, NaN stores DEFAULT_SIZE and 0.3F stays 0.3;
        // negatives collapse to -1 rather than 0, which keeps "no muscle" apart from a level of
        // zero.
        localMale = muscle == null ? null
            : !Float.isFinite(muscle) ? DEFAULT_SIZE
                : (muscle < 0F ? -1F : Math.min(1F, muscle));
        // One override at a time: a muscle override clears the measured size override.
        if (muscle != null) {
            localOverride = null;
        }
    }

    /** The local muscle override, or {@code null} if none. */
    public static Float localMale() {
        return localMale;
    }

    /** The local size override, or null if not overriding. */
    public static Size localOverride() {
        return localOverride;
    }

    public static boolean showOthers() {
        return showOthers;
    }

    public static void setShowOthers(boolean show) {
        showOthers = show;
    }

    private static float clamp(float v) {
        // Finite values are pinned, so -3 becomes 0 and 2 becomes 1, while NaN or an infinity
        // becomes DEFAULT_SIZE rather than either edge.
        return Float.isFinite(v) ? Math.max(0F, Math.min(1F, v)) : DEFAULT_SIZE;
    }
}
