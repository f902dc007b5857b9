/*
 * Builds a fixed table of per-gun inspection timelines and falls back to a shared default when the
 * id is null or has no entry. Each timeline has a length in ticks, pose keyframes placed at
 * timeline fractions, and timed action windows. A caller reads ticks() for the length, calls
 * pose() each frame with the elapsed fraction to fill a float array indexed by the channel
 * constants, and calls cues() for sound events at timeline fractions. pose() eases between the two
 * keyframes around p, starting from and returning to a zero pose, then layers each nearby action
 * onto its own channels. The static initializer fills the table, and no later code writes to it.
 */
package com.callanor.tacticalmovement.client.animation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.Mth;

/**
 * Per-gun custom inspection animations.
 *
 * <p>An inspection is an ordered sequence of {@link Key}s (the held pose's yaw/pitch/roll and
 * a little translation) plus optional {@link Action}s (mag work, action work, charging handle,
 * spins, toss). Action windows write into dedicated output channels alongside the pose.
 * Guns without an entry fall back to a default inspection.
 */
public final class GunInspect {

    // --- output channels written by pose() ---
    public static final int RIGHT = 0, UP = 1, BACK = 2, YAW = 3, PITCH = 4, ROLL = 5;
    public static final int CHARGE = 6;    // 0..1
    public static final int MAG_HAND = 7;  // 0..1
    public static final int MAG_PULL = 8;  // scaled by the mag action's amount
    public static final int WORK = 9;      // scaled by the work action's amount
    public static final int WORK_HAND = 10; // 0..1
    public static final int SPIN_PITCH = 11;
    public static final int SPIN_ROLL = 12;
    public static final int TOSS = 13;
    /**
     * Size of the array that pose() expects; it clears the whole array and writes indices 0
     * through 13.
     */
    public static final int CHANNELS = 14;

    private enum Act { MAG, WORK, CHARGE, SPIN_PITCH, SPIN_ROLL, TOSS }

    /**
     * t is a timeline fraction in [0,1); keys must be added in ascending t, because pose() scans
     * them in order and stops at the first key past p.
     */
    private record Key(float t, float yaw, float pitch, float roll, float right, float up, float back) {}

    /** {@code amount}: MAG → off-hand pull amount; WORK → work depth; CHARGE → unused;
     *  spins → total degrees; TOSS → toss height. */
    private record Action(Act act, float from, float to, float amount) {}

    /**
     * Chainable builder: each call appends to keys or acts and returns this, so one expression can
     * define a whole timeline.
     */
    private static final class Inspect {
        final float ticks;
        final List<Key> keys = new ArrayList<>();
        final List<Action> acts = new ArrayList<>();
        Inspect(float ticks) { this.ticks = ticks; }

        Inspect key(float t, float yaw, float pitch, float roll, float right, float up, float back) {
            keys.add(new Key(t, yaw, pitch, roll, right, up, back));
            return this;
        }

        /**
         * The value is stored as the action's amount; pose() scales MAG_PULL by it, and cues()
         * treats zero or less as an insert-only magazine action.
         */
        Inspect mag(float from, float to, float pull) {
            acts.add(new Action(Act.MAG, from, to, pull));
            return this;
        }

        Inspect work(float from, float to, float depth) {
            acts.add(new Action(Act.WORK, from, to, depth));
            return this;
        }

        /**
         * The stored amount of 1 is read by neither pose() nor cues().
         */
        Inspect charge(float from, float to) {
            acts.add(new Action(Act.CHARGE, from, to, 1f));
            return this;
        }

        Inspect spinPitch(float from, float to, float degrees) {
            acts.add(new Action(Act.SPIN_PITCH, from, to, degrees));
            return this;
        }

        Inspect spinRoll(float from, float to, float degrees) {
            acts.add(new Action(Act.SPIN_ROLL, from, to, degrees));
            return this;
        }

        Inspect toss(float from, float to, float height) {
            acts.add(new Action(Act.TOSS, from, to, height));
            return this;
        }
    }

    /** Inspections keyed by gun id. */
    private static final Map<String, Inspect> TABLE = new HashMap<>();
    /** Fallback inspection for guns without an entry. */
    private static final Inspect DEFAULT = new Inspect(50).key(0.25f, 35, 10, -55, -0.10f, 0.05f, 0.08f).key(0.45f, 35, 10, -55, -0.10f, 0.05f, 0.08f).key(0.60f, -25, 18, 45, -0.10f, 0.05f, 0.08f).key(0.80f, -25, 18, 45, -0.10f, 0.05f, 0.08f);

    static {
        // def stores the new Inspect in TABLE before the chained calls fill it, so the chain
        // mutates the stored object; defining an id twice would replace the first entry.
        def("m1911", 48).key(0.18f, 32, 8, -58, -0.12f, 0.05f, 0.09f).key(0.38f, 30, 10, -60, -0.12f, 0.05f, 0.09f).key(0.52f, -6, 24, 30, -0.10f, 0.07f, 0.10f).key(0.84f, -8, 22, 32, -0.10f, 0.07f, 0.10f).mag(0.44f, 0.86f, 1f);
        def("b23r", 46).key(0.16f, -18, 12, 38, -0.10f, 0.06f, 0.10f).key(0.48f, -20, 14, 40, -0.10f, 0.06f, 0.10f).key(0.64f, 36, 4, -50, -0.12f, 0.04f, 0.08f).key(0.84f, 34, 6, -52, -0.12f, 0.04f, 0.08f).charge(0.14f, 0.46f);
        def("five_seven", 48).key(0.16f, 28, 6, -48, -0.11f, 0.05f, 0.08f).key(0.32f, 28, 6, -48, -0.11f, 0.05f, 0.08f).key(0.62f, -12, 12, 30, -0.10f, 0.06f, 0.09f).key(0.84f, -14, 14, 34, -0.10f, 0.06f, 0.09f).spinRoll(0.34f, 0.58f, -360);
        def("kap40", 46).key(0.18f, 10, 34, 12, -0.10f, 0.08f, 0.10f).key(0.36f, 12, 36, 10, -0.10f, 0.08f, 0.10f).key(0.56f, 24, -6, -62, -0.12f, 0.05f, 0.09f).key(0.84f, 22, -4, -60, -0.12f, 0.05f, 0.09f).mag(0.50f, 0.86f, 0.8f);
        // The toss and the pitch spin share the 0.40–0.70 window, so the gun rises and falls while
        // turning, and the keys at 0.42 and 0.72 hold a level pose meanwhile; cues() adds an
        // inspect cue at 0.40 and a catch cue at 0.68.
        def("ray_gun", 56).key(0.14f, 34, 10, -40, -0.11f, 0.05f, 0.10f).key(0.30f, 36, 12, -44, -0.11f, 0.05f, 0.10f).key(0.42f, 0, 8, 0, -0.08f, 0.03f, 0.06f).key(0.72f, 0, 8, 0, -0.08f, 0.03f, 0.06f).key(0.82f, -22, 14, 36, -0.10f, 0.06f, 0.09f).toss(0.40f, 0.70f, 0.20f).spinPitch(0.40f, 0.70f, 360);
        def("executioner", 58).key(0.14f, -10, 18, 62, -0.10f, 0.06f, 0.10f).key(0.52f, -12, 20, 66, -0.10f, 0.06f, 0.10f).key(0.62f, 4, 6, 0, -0.10f, 0.04f, 0.07f).key(0.90f, 4, 6, 0, -0.10f, 0.04f, 0.07f).work(0.14f, 0.54f, 1f).spinPitch(0.64f, 0.88f, -360);
        def("python", 58).key(0.08f, 4, 4, 0, -0.10f, 0.04f, 0.07f).key(0.32f, 4, 4, 0, -0.10f, 0.04f, 0.07f).key(0.44f, -14, 24, 58, -0.10f, 0.07f, 0.11f).key(0.74f, -16, 26, 60, -0.10f, 0.07f, 0.11f).key(0.84f, 26, 2, -36, -0.11f, 0.05f, 0.08f).spinPitch(0.08f, 0.32f, -360).work(0.42f, 0.78f, 1f);

        def("thompson", 54).key(0.20f, 28, 4, -76, -0.10f, 0.05f, 0.08f).key(0.40f, 30, 6, -78, -0.10f, 0.05f, 0.08f).key(0.56f, -8, 16, 16, -0.08f, 0.06f, 0.10f).key(0.84f, -10, 18, 18, -0.08f, 0.06f, 0.10f).charge(0.56f, 0.84f);
        def("mp40", 50).key(0.18f, -16, 14, 34, -0.10f, 0.06f, 0.10f).key(0.52f, -18, 16, 36, -0.10f, 0.06f, 0.10f).key(0.66f, 30, 6, -44, -0.10f, 0.05f, 0.08f).key(0.84f, 30, 8, -46, -0.10f, 0.05f, 0.08f).mag(0.16f, 0.54f, 1f);
        def("type100", 50).key(0.18f, -22, 10, 58, -0.10f, 0.06f, 0.09f).key(0.60f, -24, 12, 60, -0.10f, 0.06f, 0.09f).key(0.76f, 20, 14, -20, -0.10f, 0.05f, 0.08f).mag(0.20f, 0.60f, 1f);
        def("chicom", 48).key(0.18f, 22, -8, -84, -0.10f, 0.05f, 0.08f).key(0.40f, 24, -6, -86, -0.10f, 0.05f, 0.08f).key(0.56f, -10, 12, 20, -0.09f, 0.06f, 0.10f).key(0.84f, -12, 14, 22, -0.09f, 0.06f, 0.10f).charge(0.56f, 0.84f);
        def("mp5", 48).key(0.18f, 6, 32, 10, -0.08f, 0.06f, 0.08f).key(0.32f, 8, 34, 10, -0.08f, 0.06f, 0.08f).key(0.50f, -20, 10, 40, -0.10f, 0.06f, 0.10f).key(0.84f, -22, 12, 42, -0.10f, 0.06f, 0.10f).charge(0.50f, 0.80f);
        def("pdw57", 50).key(0.20f, 10, -14, -16, -0.10f, -0.01f, 0.03f).key(0.56f, 12, -15, -18, -0.10f, -0.01f, 0.03f).key(0.72f, -24, 10, 40, -0.10f, 0.05f, 0.08f).key(0.86f, -24, 10, 40, -0.10f, 0.05f, 0.08f).mag(0.20f, 0.58f, 0.8f);

        def("stg44", 52).key(0.18f, 30, 8, -52, -0.10f, 0.05f, 0.08f).key(0.36f, 30, 10, -54, -0.10f, 0.05f, 0.08f).key(0.50f, -16, 14, 34, -0.10f, 0.06f, 0.10f).key(0.84f, -18, 16, 36, -0.10f, 0.06f, 0.10f).mag(0.46f, 0.86f, 1f);
        def("gewehr43", 50).key(0.18f, -20, 10, 42, -0.10f, 0.06f, 0.09f).key(0.46f, -22, 12, 44, -0.10f, 0.06f, 0.09f).key(0.62f, 34, 12, -48, -0.11f, 0.05f, 0.08f).key(0.84f, 34, 14, -50, -0.11f, 0.05f, 0.08f).charge(0.18f, 0.46f);
        def("fg42", 52).key(0.18f, -26, 12, 62, -0.10f, 0.06f, 0.10f).key(0.60f, -28, 14, 64, -0.10f, 0.06f, 0.10f).key(0.76f, 14, 24, -10, -0.09f, 0.06f, 0.08f).mag(0.20f, 0.60f, 1f);
        def("an94", 48).key(0.14f, 26, 6, -46, -0.10f, 0.05f, 0.08f).key(0.28f, 26, 6, -46, -0.10f, 0.05f, 0.08f).key(0.42f, -24, 14, 44, -0.10f, 0.06f, 0.09f).key(0.56f, -24, 14, 44, -0.10f, 0.06f, 0.09f).key(0.70f, 0, 6, 8, -0.08f, 0.05f, 0.10f).key(0.86f, 0, 6, 8, -0.08f, 0.05f, 0.10f).charge(0.62f, 0.88f);

        def("m16a1", 52).key(0.16f, 10, 6, -20, -0.12f, 0.02f, 0.08f).key(0.34f, 10, 8, -20, -0.12f, 0.02f, 0.08f).key(0.50f, 30, 10, -44, -0.10f, 0.05f, 0.08f).key(0.84f, 30, 12, -46, -0.10f, 0.05f, 0.08f).charge(0.54f, 0.84f);
        def("fal", 52).key(0.18f, 20, -4, -70, -0.10f, 0.05f, 0.08f).key(0.52f, 22, -2, -72, -0.10f, 0.05f, 0.08f).key(0.66f, -22, 14, 38, -0.10f, 0.06f, 0.09f).key(0.84f, -22, 16, 40, -0.10f, 0.06f, 0.09f).mag(0.16f, 0.54f, 1f);
        def("m8a1", 50).key(0.16f, 8, 30, 14, -0.08f, 0.07f, 0.08f).key(0.30f, 8, 32, 14, -0.08f, 0.07f, 0.08f).key(0.46f, -18, 10, 40, -0.10f, 0.06f, 0.10f).key(0.84f, -20, 12, 42, -0.10f, 0.06f, 0.10f).mag(0.44f, 0.84f, 0.9f);
        def("m14", 52).key(0.20f, 18, 0, -96, -0.10f, 0.05f, 0.08f).key(0.42f, 20, 2, -98, -0.10f, 0.05f, 0.08f).key(0.58f, 28, 10, -30, -0.10f, 0.05f, 0.08f).key(0.84f, 28, 10, -30, -0.10f, 0.05f, 0.08f).charge(0.58f, 0.84f);
        // The magazine amount of 0 leaves MAG_PULL at zero while MAG_HAND still ramps, and cues()
        // emits only a mag_in at 0.68.
        def("m27", 48).key(0.16f, 24, 8, -40, -0.10f, 0.05f, 0.08f).key(0.42f, 24, 8, -40, -0.10f, 0.05f, 0.08f).key(0.56f, -20, 16, 36, -0.10f, 0.06f, 0.10f).key(0.84f, -20, 16, 36, -0.10f, 0.06f, 0.10f).charge(0.14f, 0.42f).mag(0.56f, 0.82f, 0f);
        def("mtar", 50).key(0.18f, -14, -4, 86, -0.10f, 0.06f, 0.09f).key(0.54f, -16, -2, 88, -0.10f, 0.06f, 0.09f).key(0.70f, 26, 8, -40, -0.10f, 0.05f, 0.08f).key(0.86f, 26, 8, -40, -0.10f, 0.05f, 0.08f).mag(0.18f, 0.56f, 1f);
        // No actions, so cues() adds an extra cue before the first key past 0.4, at 0.56 − 0.08 =
        // 0.48.
        def("smr", 50).key(0.16f, 14, 8, -24, -0.13f, -0.02f, 0.04f).key(0.38f, 16, 8, -26, -0.13f, -0.02f, 0.04f).key(0.56f, 32, 12, -52, -0.11f, 0.05f, 0.08f).key(0.84f, 32, 12, -52, -0.11f, 0.05f, 0.08f);
        def("type25", 48).key(0.16f, 16, 10, -30, -0.10f, 0.05f, 0.09f).key(0.44f, 16, 10, -30, -0.10f, 0.05f, 0.09f).key(0.60f, -30, 8, 56, -0.10f, 0.06f, 0.09f).key(0.84f, -30, 8, 56, -0.10f, 0.06f, 0.09f).charge(0.16f, 0.44f);
        def("m1_garand", 52).key(0.16f, 10, 22, -10, -0.10f, 0.06f, 0.10f).key(0.44f, 12, 24, -10, -0.10f, 0.06f, 0.10f).key(0.60f, 34, 8, -56, -0.11f, 0.05f, 0.08f).key(0.84f, 34, 8, -56, -0.11f, 0.05f, 0.08f).mag(0.14f, 0.46f, 0.5f);
        def("m1_carbine", 50).key(0.16f, -20, 12, 40, -0.10f, 0.06f, 0.10f).key(0.52f, -22, 14, 42, -0.10f, 0.06f, 0.10f).key(0.66f, 10, 30, -8, -0.08f, 0.07f, 0.08f).key(0.84f, 10, 30, -8, -0.08f, 0.07f, 0.08f).mag(0.16f, 0.54f, 1f);
        def("svu", 54).key(0.14f, -12, 10, 22, -0.13f, -0.02f, 0.04f).key(0.32f, -14, 10, 24, -0.13f, -0.02f, 0.04f).key(0.46f, 20, -2, -72, -0.10f, 0.05f, 0.08f).key(0.84f, 22, 0, -74, -0.10f, 0.05f, 0.08f).mag(0.46f, 0.84f, 1f);
        def("barrett", 60).key(0.20f, 26, 6, -46, -0.10f, 0.04f, 0.07f).key(0.52f, 28, 8, -48, -0.10f, 0.04f, 0.07f).key(0.66f, -10, 12, 20, -0.12f, -0.03f, 0.03f).key(0.84f, -10, 12, 20, -0.12f, -0.03f, 0.03f).mag(0.18f, 0.54f, 0.8f);
        def("m1216", 50).key(0.20f, 46, 6, -20, -0.10f, 0.05f, 0.08f).key(0.42f, 48, 8, -22, -0.10f, 0.05f, 0.08f).key(0.60f, -18, 12, 54, -0.10f, 0.06f, 0.09f).key(0.84f, -18, 12, 54, -0.10f, 0.06f, 0.09f);
        def("s12", 52).key(0.16f, -18, 12, 36, -0.10f, 0.06f, 0.10f).key(0.52f, -20, 14, 38, -0.10f, 0.06f, 0.10f).key(0.66f, 32, 6, -54, -0.10f, 0.05f, 0.08f).key(0.84f, 32, 6, -54, -0.10f, 0.05f, 0.08f).mag(0.16f, 0.54f, 1f);


        def("ptrs41", 60).key(0.20f, 24, 4, -40, -0.10f, 0.04f, 0.07f).key(0.40f, 24, 4, -40, -0.10f, 0.04f, 0.07f).key(0.56f, 6, 14, 6, -0.09f, 0.03f, 0.05f).key(0.86f, 6, 14, 6, -0.09f, 0.03f, 0.05f).charge(0.58f, 0.86f);
        def("wunderwaffe", 58).key(0.18f, -24, 10, 56, -0.10f, 0.06f, 0.09f).key(0.56f, -26, 12, 58, -0.10f, 0.06f, 0.09f).key(0.70f, 8, 26, -6, -0.08f, 0.06f, 0.08f).key(0.86f, 8, 26, -6, -0.08f, 0.06f, 0.08f).mag(0.20f, 0.56f, 0.5f);
        def("kar98k", 54).key(0.16f, 30, 8, -48, -0.10f, 0.05f, 0.08f).key(0.52f, 30, 10, -50, -0.10f, 0.05f, 0.08f).key(0.66f, -22, 12, 40, -0.10f, 0.06f, 0.09f).key(0.84f, -22, 12, 40, -0.10f, 0.06f, 0.09f).work(0.20f, 0.52f, 1f);
        def("springfield", 54).key(0.16f, -24, 10, 42, -0.10f, 0.06f, 0.09f).key(0.34f, -24, 10, 42, -0.10f, 0.06f, 0.09f).key(0.48f, 22, 14, -30, -0.10f, 0.05f, 0.08f).key(0.84f, 22, 16, -32, -0.10f, 0.05f, 0.08f).work(0.50f, 0.84f, 1f);
        def("arisaka", 54).key(0.16f, 4, 30, 8, -0.08f, 0.06f, 0.08f).key(0.32f, 4, 32, 8, -0.08f, 0.06f, 0.08f).key(0.46f, 26, 6, -40, -0.10f, 0.05f, 0.08f).key(0.84f, 26, 8, -42, -0.10f, 0.05f, 0.08f).work(0.48f, 0.82f, 0.6f);
        def("dsr50", 58).key(0.14f, 18, 14, -18, -0.13f, -0.02f, 0.04f).key(0.34f, 18, 16, -20, -0.13f, -0.02f, 0.04f).key(0.48f, 24, 8, -42, -0.10f, 0.05f, 0.08f).key(0.84f, 24, 10, -44, -0.10f, 0.05f, 0.08f).work(0.50f, 0.82f, 1f);
        def("trench_gun", 50).key(0.18f, 20, 10, -36, -0.10f, 0.05f, 0.08f).key(0.46f, 22, 12, -38, -0.10f, 0.05f, 0.08f).key(0.62f, -26, 16, 44, -0.10f, 0.06f, 0.09f).key(0.84f, -26, 16, 44, -0.10f, 0.06f, 0.09f).work(0.20f, 0.46f, 0.5f);
        def("r870", 50).key(0.18f, 12, -4, -32, -0.10f, 0.00f, 0.04f).key(0.48f, 14, -5, -34, -0.10f, 0.00f, 0.04f).key(0.64f, -22, 12, 46, -0.10f, 0.06f, 0.09f).key(0.84f, -22, 12, 46, -0.10f, 0.06f, 0.09f).work(0.20f, 0.48f, 0.7f);
        def("double_barrel", 52).key(0.18f, 10, 24, -14, -0.10f, 0.07f, 0.12f).key(0.60f, 12, 26, -16, -0.10f, 0.07f, 0.12f).key(0.74f, -20, 10, 36, -0.10f, 0.06f, 0.09f).key(0.86f, -20, 10, 36, -0.10f, 0.06f, 0.09f).work(0.16f, 0.62f, 0.9f);
        def("olympia", 54).key(0.14f, 30, 8, -50, -0.10f, 0.05f, 0.08f).key(0.30f, 30, 8, -50, -0.10f, 0.05f, 0.08f).key(0.44f, -24, 12, 46, -0.10f, 0.06f, 0.09f).key(0.58f, -24, 12, 46, -0.10f, 0.06f, 0.09f).key(0.70f, 6, 20, 0, -0.10f, 0.06f, 0.10f).key(0.86f, 6, 20, 0, -0.10f, 0.06f, 0.10f).work(0.64f, 0.88f, 0.6f);
        def("sawed_off", 50).key(0.16f, 14, 18, -24, -0.10f, 0.06f, 0.10f).key(0.42f, 14, 20, -24, -0.10f, 0.06f, 0.10f).key(0.52f, 0, 34, 20, -0.10f, 0.07f, 0.09f).key(0.66f, -20, 10, 40, -0.10f, 0.06f, 0.09f).key(0.84f, -20, 10, 40, -0.10f, 0.06f, 0.09f).work(0.14f, 0.48f, 0.8f);
        def("bar", 56).key(0.18f, 26, 6, -44, -0.10f, 0.04f, 0.07f).key(0.56f, 28, 8, -46, -0.10f, 0.04f, 0.07f).key(0.70f, 2, 20, 6, -0.09f, 0.05f, 0.08f).key(0.86f, 2, 20, 6, -0.09f, 0.05f, 0.08f).mag(0.20f, 0.58f, 1f);
        def("hamr", 56).key(0.16f, -16, 10, 30, -0.10f, 0.05f, 0.08f).key(0.42f, -16, 10, 30, -0.10f, 0.05f, 0.08f).key(0.58f, 22, -2, -80, -0.10f, 0.04f, 0.07f).key(0.84f, 22, 0, -82, -0.10f, 0.04f, 0.07f).charge(0.14f, 0.42f);
        def("lsat", 56).key(0.16f, 6, 26, 10, -0.08f, 0.06f, 0.08f).key(0.32f, 6, 28, 10, -0.08f, 0.06f, 0.08f).key(0.46f, -20, 8, 40, -0.10f, 0.05f, 0.08f).key(0.84f, -22, 10, 42, -0.10f, 0.05f, 0.08f).mag(0.46f, 0.84f, 0.8f);
        def("rpd", 56).key(0.18f, 24, 0, -80, -0.10f, 0.04f, 0.07f).key(0.42f, 26, 2, -82, -0.10f, 0.04f, 0.07f).key(0.56f, -14, 12, 34, -0.10f, 0.05f, 0.08f).key(0.84f, -14, 12, 34, -0.10f, 0.05f, 0.08f).charge(0.56f, 0.84f);
    }

    private static Inspect def(String gunId, float ticks) {
        Inspect i = new Inspect(ticks);
        TABLE.put(gunId, i);
        return i;
    }

    private GunInspect() {}

    /**
     * A null id is not looked up, and both null and unknown ids return DEFAULT.
     */
    private static Inspect of(String gunId) {
        Inspect i = gunId == null ? null : TABLE.get(gunId);
        return i != null ? i : DEFAULT;
    }

    /**
     * Unknown ids get the default length of 50 ticks.
     */
    public static float ticks(String gunId) { return of(gunId).ticks; }

    /**
     * False for ids served by DEFAULT, even though ticks(), pose() and cues() still return data
     * for them.
     */
    public static boolean has(String gunId) { return gunId != null && TABLE.containsKey(gunId); }

    /**
     * Every ease in pose() and cues() goes through GunAnim.smooth, so the curve shapes depend on
     * it.
     */
    private static float smooth(float x) { return GunAnim.smooth(x); }

    /** Smoothed 0..1 window over [from,to], ramping in over {@code in} and out over {@code out}. */
    private static float window(float p, float from, float to, float in, float out) {
        // The first argument goes from 0 to 1 as p moves from `from` to from+in, and the second
        // goes from 0 to 1 as p moves from to−out to `to`; the product rises and then falls. With
        // from 0.44, to 0.86 and both ramps 0.10, the ramps cover 0.44–0.54 and 0.76–0.86.
        return smooth((p - from) / in) * (1 - smooth((p - (to - out)) / out));
    }

    /** Writes the pose and action channels at timeline fraction {@code p} into {@code out};
     *  all zero outside [0,1). */
    public static void pose(String gunId, float p, float[] out) {
        // Clearing first keeps inactive channels at zero and gives the += accumulations below a
        // zero base.
        Arrays.fill(out, 0f);
        if (p < 0f || p >= 1f) return;
        Inspect in = of(gunId);
        // The implicit starting key at t = 0 with zero values makes the pose ease out of rest
        // toward the first real key.
        Key prev = new Key(0f, 0, 0, 0, 0, 0, 0), next = null;
        // Leaves prev as the last key at or before p and next as the first key after it. For m1911
        // at p = 0.45, prev is the key at 0.38 and next the key at 0.52.
        for (Key k : in.keys) {
            if (k.t > p) {
                next = k;
                break;
            }
            prev = k;
        }
        // Past the last key, the pose eases back to zero at t = 1.
        if (next == null) next = new Key(1f, 0, 0, 0, 0, 0, 0);
        // This gives the fraction of the way between the keys: (0.45 − 0.38) / (0.52 − 0.38) = 0.5
        // in the m1911 example. The span is always positive because prev.t ≤ p < next.t, and the
        // 1e-4 floor keeps keys that sit almost together from producing huge ratios.
        float s = smooth((p - prev.t) / Math.max(1e-4f, next.t - prev.t));
        out[YAW] = Mth.lerp(s, prev.yaw, next.yaw);
        out[PITCH] = Mth.lerp(s, prev.pitch, next.pitch);
        out[ROLL] = Mth.lerp(s, prev.roll, next.roll);
        out[RIGHT] = Mth.lerp(s, prev.right, next.right);
        out[UP] = Mth.lerp(s, prev.up, next.up);
        out[BACK] = Mth.lerp(s, prev.back, next.back);

        for (Action a : in.acts) {
            // A 0.1 margin on each side covers the widest input range below, the work hand window,
            // which starts 0.07 before `from` and ends 0.07 after `to`.
            if (p < a.from - 0.1f || p > a.to + 0.1f) continue;
            float len = a.to - a.from;
            switch (a.act) {
                case MAG -> {
                    // Math.max means overlapping actions of the same kind take the larger value
                    // instead of summing.
                    out[MAG_HAND] = Math.max(out[MAG_HAND], window(p, a.from, a.to, 0.10f, 0.10f));
                    // The pull window is inset 0.1 inside the hand window. For m1911 (0.44–0.86)
                    // the hand ramps over 0.44–0.54 and 0.76–0.86, while the pull window runs
                    // 0.54–0.76, ramping in to 0.62 and out from 0.69.
                    out[MAG_PULL] = Math.max(out[MAG_PULL], a.amount * window(p, a.from + 0.1f, a.to - 0.1f, 0.08f, 0.07f));
                }
                case WORK -> {
                    // The hand window is widened by 0.07 on each side, so the hand arrives before
                    // the work starts and leaves after it ends.
                    out[WORK_HAND] = Math.max(out[WORK_HAND], window(p, a.from - 0.07f, a.to + 0.07f, 0.07f, 0.07f));
                    // The ramps are capped at a third of the window length. For trench_gun
                    // (0.20–0.46, length 0.26) the in-ramp is min(0.10, 0.0867) = 0.0867 and the
                    // out-ramp is 0.08.
                    out[WORK] = Math.max(out[WORK], a.amount * window(p, a.from, a.to, Math.min(0.10f, len / 3), Math.min(0.08f, len / 3)));
                }
                case CHARGE -> {
                    float w = window(p, a.from, a.to, 0.10f, 0.10f);
                    out[CHARGE] = Math.max(out[CHARGE], w);
                    float mid = a.from + len * 0.5f;
                    // d runs from 0 to 1 across a 0.10 span centred on the window midpoint, so
                    // sin(dπ) adds up to 0.02 to BACK at the midpoint. For thompson (0.56–0.84)
                    // the bump spans 0.65–0.75.
                    float d = (p - (mid - 0.05f)) / 0.10f;
                    if (d > 0f && d < 1f) out[BACK] += 0.02f * Mth.sin(d * Mth.PI); // short back bump at the midpoint
                }
                // Outside the open interval (from, to) a spin adds nothing, so the angle drops
                // back to zero once the window ends. Several spins on one axis add together.
                case SPIN_PITCH -> out[SPIN_PITCH] += (p <= a.from || p >= a.to) ? 0f : a.amount * smooth((p - a.from) / len);
                case SPIN_ROLL -> out[SPIN_ROLL] += (p <= a.from || p >= a.to) ? 0f : a.amount * smooth((p - a.from) / len);
                // The sine arc is zero at both ends of the window and peaks at the amount at its
                // midpoint; for ray_gun that is a height of 0.20 at p = 0.55.
                case TOSS -> out[TOSS] += (p <= a.from || p >= a.to) ? 0f : a.amount * Mth.sin((p - a.from) / len * Mth.PI);
            }
        }
    }

    /**
     * at is a timeline fraction on the same scale as pose()'s p, and sound is a name string.
     */
    public record Cue(float at, String sound) {}

    /** Sound cues for a gun's inspection, as timeline fractions. Work sounds depend on the
     *  action style; if no action sits near the middle, an extra cue is added before the
     *  first key past 0.4. */
    public static List<Cue> cues(String gunId, GunAnim.Style style) {
        Inspect in = of(gunId);
        List<Cue> out = new ArrayList<>();
        // The raise cue comes at 60% of the first key's time, which is 0.18 × 0.6 = 0.108 for
        // m1911, or 0.12 if the timeline has no keys.
        float first = in.keys.isEmpty() ? 0.12f : in.keys.get(0).t * 0.6f;
        out.add(new Cue(first, "inspect")); // raise
        boolean actionAtMiddle = false;
        for (Action a : in.acts) {
            switch (a.act) {
                case MAG -> {
                    // A positive amount gives both an out cue and an in cue; for m1911 (0.44–0.86)
                    // these are at 0.54 and 0.74.
                    if (a.amount > 0f) {
                        out.add(new Cue(a.from + 0.10f, "mag_out"));
                        out.add(new Cue(a.to - 0.12f, "mag_in"));
                    } else out.add(new Cue(a.from + 0.12f, "mag_in"));
                }
                case WORK -> {
                    // Only these four styles add work sounds; any other style leaves a work action
                    // silent.
                    switch (style) {
                        case BOLT -> {
                            out.add(new Cue(a.from + 0.02f, "bolt_open"));
                            out.add(new Cue(a.to - 0.06f, "bolt_close"));
                        }
                        case THRUST -> out.add(new Cue(a.to - 0.06f, "pump"));
                        case REVOLVER -> { out.add(new Cue(a.from + 0.03f, "cyl_open")); out.add(new Cue(a.to - 0.05f, "cyl_close")); }
                        case DOUBLE -> { out.add(new Cue(a.from + 0.03f, "break_open")); out.add(new Cue(a.to - 0.05f, "break_close")); }
                        default -> {}
                    }
                }
                // Sits at the window midpoint, where pose() also applies the back bump.
                case CHARGE -> out.add(new Cue(a.from + (a.to - a.from) * 0.5f, "charge"));
                case SPIN_PITCH, SPIN_ROLL -> out.add(new Cue(a.from, "inspect"));
                case TOSS -> out.add(new Cue(a.to - 0.02f, "inspect")); // the catch
            }
            // An action counts if its centre lies within 0.2 of 0.5. Both m1911's magazine action
            // (centre 0.65) and barrett's (centre 0.36) count, so neither gets the extra cue.
            actionAtMiddle |= Math.abs(((a.from + a.to) / 2) - 0.5f) < 0.2f;
        }
        // Adds at most one cue, 0.08 before the first key past 0.4, and none if there is no such
        // key. Cues are left in the order they were added, not sorted by time.
        if (!actionAtMiddle) for (Key k : in.keys) {
            if (k.t > 0.40f) { out.add(new Cue(k.t - 0.08f, "inspect")); break; }
        }
        return out;
    }
}
