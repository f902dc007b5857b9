/*
 * Keyframe tables for a rise-from-the-ground animation, stored as public constants with no logic
 * of their own. Each table covers one channel: root translation or the rotation of one bone. A row
 * holds {time, x, y, z}, with times in seconds. Within each table the times climb from 0.0 to
 * LENGTH (2.5). The tables differ in row count and spacing, so every channel keeps its own key
 * times. In ROOT_POS only the y column changes, rising from -40 to 0 so the figure finishes at its
 * resting offset. Both leg tables hold a flat 0° until their knee drive, then return to 0° before
 * the end.
 */
package com.callanor.tacticalmovement.client.animation;

/**
 * Hand-tuned keyframe data for the "zombie dead rise" animation.
 * Each row is a time in seconds followed by x, y and z.
 */
public final class ZombieRiseKeys {

    /** Total length in seconds. */
    public static final float LENGTH = 2.5f;

    /**
     * Private so the holder is never instantiated; everything it offers is static data.
     */
    private ZombieRiseKeys() {}

    // {t, x, y, z} — root translation, limb units.
    public static final float[][] ROOT_POS = {
            {0.0f, 0.0f, -40.0f, 0.0f},
            {0.30f, 0.0f, -31.0f, 0.0f},
            {0.60f, 0.0f, -27.0f, 0.0f},
            {0.90f, 0.0f, -24.0f, 0.0f},
            {1.30f, 0.0f, -14.0f, 0.0f},
            {1.70f, 0.0f, -6.0f, 0.0f},
            {2.10f, 0.0f, -1.0f, 0.0f},
            {2.50f, 0.0f, 0.000f, 0.0f},
    };
    // {t, x, y, z} degrees — torso bone
    public static final float[][] TORSO_ROT = {
            {0.0f, 0.0f, 0.0f, 0.0f},
            {0.60f, -5.000f, 8.000f, 0.0f},
            {0.90f, -10.000f, -6.000f, 4.000f},
            {1.30f, -38.000f, 4.000f, -4.000f},
            {1.70f, -30.000f, 0.000f, 3.000f},
            {2.10f, -16.000f, 0.000f, 0.000f},
            {2.50f, -12.600f, 0.000f, 0.000f},
    };

    // {t, x, y, z} degrees — head bone
    public static final float[][] HEAD_ROT = {
            {0.000f, 30.000f, 0.000f, 0.000f},
            {0.300f, 35.000f, 10.000f, 12.000f},
            {0.600f, 20.000f, -8.000f, -10.000f},
            {1.000f, -20.000f, 0.000f, 8.000f},
            {1.300f, -30.000f, 6.000f, 0.000f},
            {1.700f, 8.000f, -10.000f, -6.000f},
            {2.100f, -25.000f, 0.000f, 9.000f},
            {2.500f, -21.800f, 0.000f, 9.000f},
    };

    // {t, x, y, z} degrees — right arm. Oscillates around overhead at first,
    // then swings down towards the side.
    public static final float[][] RIGHT_ARM_ROT = {
            {0.000f, 178.000f, 0.000f, -6.000f},
            {0.150f, 165.000f, 0.000f, 8.000f},
            {0.300f, 186.000f, 0.000f, -10.000f},
            {0.450f, 162.000f, 0.000f, 6.000f},
            {0.600f, 174.000f, 0.000f, -4.000f},
            {0.900f, 100.000f, -10.000f, 0.000f},
            {1.100f, 62.000f, -8.000f, -12.000f},
            {1.500f, 42.000f, 0.000f, -10.000f},
            {1.900f, 34.000f, 0.000f, -6.000f},
            {2.500f, 17.000f, 0.000f, -5.700f},
    };

    // {t, x, y, z} degrees — left arm: raised overhead after 0.30s, then the
    // same downward swing as the right, mirrored.
    public static final float[][] LEFT_ARM_ROT = {
            {0.000f, 0.000f, 0.000f, 0.000f},
            {0.300f, 25.000f, 0.000f, 0.000f},
            {0.550f, 176.000f, 0.000f, 8.000f},
            {0.750f, 160.000f, 0.000f, -6.000f},
            {0.950f, 108.000f, 10.000f, 0.000f},
            {1.150f, 66.000f, 8.000f, 12.000f},
            {1.500f, 44.000f, 0.000f, 10.000f},
            {1.900f, 30.000f, 0.000f, 8.000f},
            {2.500f, 10.300f, 0.000f, 8.000f},
    };

    // {t, x, y, z} degrees — right leg: still until 1.30s, then a knee drive
    // that settles back to 0°.
    public static final float[][] RIGHT_LEG_ROT = {
            {0.000f, 0.000f, 0.000f, 0.000f},
            {1.300f, 0.000f, 0.000f, 0.000f},
            {1.600f, 72.000f, 0.000f, 4.000f},
            {1.900f, 22.000f, 0.000f, 0.000f},
            {2.200f, 0.000f, 0.000f, 0.000f},
            {2.500f, 0.000f, 0.000f, 0.000f},
    };

    // {t, x, y, z} degrees — left leg: still until 1.70s, then a knee drive
    public static final float[][] LEFT_LEG_ROT = {
            {0.000f, 0.000f, 0.000f, 0.000f},
            {1.700f, 0.000f, 0.000f, 0.000f},
            {1.950f, 58.000f, 0.000f, -4.000f},
            {2.250f, 0.000f, 0.000f, 0.000f},
            {2.500f, 0.000f, 0.000f, 0.000f},
    };

}
