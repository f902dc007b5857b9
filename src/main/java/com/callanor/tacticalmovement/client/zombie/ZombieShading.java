/*
 * Computes one packed colour per body vertex, or white when disabled. color turns the world-space
 * normal into a light amount from two fixed directions. It then darkens shadowed sides unevenly,
 * red most and blue least, and multiplies by crease. crease scales darkening per body part index
 * from the local position and row. Its factors multiply, so overlapping creases deepen each other.
 */
package com.callanor.tacticalmovement.client.zombie;

/**
 * Vertex shading for the zombie body: a two-light wrap term that cools the
 * colour on the shadowed side, multiplied by a per-part crease occlusion
 * built from {@link ZombieBody}'s smooth/bell curves.
 */
public final class ZombieShading {

    public static final float WRAP = 0.3f;
    /** How much each channel drops in full shadow (red most, so shadow reads cold). */
    static final float COLD_R = 0.18f, COLD_G = 0.09f, COLD_B = 0.02f;
    /** Overall multiplier on the crease occlusion. */
    static final float OCCLUSION_SCALE = 1.0f;

    // Light directions (normalized).
    private static final float[] L0 = unit(0.2f, 1.0f, -0.7f), L1 = unit(-0.2f, 1.0f, 0.7f);

    public static boolean enabled = true;

    private ZombieShading() {
    }

    /** Packed ARGB vertex colour for a point on a body part; white when
     *  shading is disabled. */
    static int color(int part, float x, float row, float z, float nx, float ny, float nz, float wx, float wy, float wz) {
        if (!enabled) {
            return 0xFFFFFFFF;
        }
        // Each light adds its clamped dot product with the world normal, and 0.4 is ambient.
        // Example: a normal pointing straight up scores about 0.81 per light, so lit is about 1.37
        // and shade is 0. Straight down scores 0, so lit is 0.4 and shade is 0.6, giving channel
        // factors 0.892, 0.946 and 0.988 before occlusion.
        float lit = 0.6f * (Math.max(0f, wx * L0[0] + wy * L0[1] + wz * L0[2])
                + Math.max(0f, wx * L1[0] + wy * L1[1] + wz * L1[2])) + 0.4f;
        float shade = 1f - Math.min(1f, lit);

        // Occlusion uses the local position and the normal's y, while lighting above uses the
        // world normal.
        float ao = OCCLUSION_SCALE * crease(part, x, row, z, ny);
        float r = ao * (1f - COLD_R * shade);
        float g = ao * (1f - COLD_G * shade);
        float b = ao * (1f - COLD_B * shade);
        return 0xFF000000 | (ch(r) << 16) | (ch(g) << 8) | ch(b);
    }

    /** Crease occlusion factor (1 = none) for a point on a body part. */
    static float crease(int part, float x, float row, float z, float ny) {
        float k = 1f;
        float ax = Math.abs(x);
        // Part indices 0..5 have their own rules, and any other index gets no occlusion.
        switch (part) {
            case ZombieBody.TORSO -> { // upper torso
                float side = ZombieBody.smooth(ax - 3.0f);        // flanks beyond |x| = 3
                k *= 1f - 0.30f * side * ZombieBody.bell(row, 3.5f, 4.5f);
                if (row < 1.0f) {   // waist
                    k *= 1f - 0.15f * (1f - row) * (1f - ZombieBody.smooth(ax - 2.5f));
                }
                if (row > 10.5f) {  // collar
                    k *= 1f - 0.28f * ZombieBody.smooth((row - 10.5f) / 1.5f)
                            * (1f - ZombieBody.smooth(ax - 0.8f));
                }
                if (z < -1.4f) {    // back
                    k *= 1f - 0.10f * ZombieBody.bell(row, 8.5f, 2.2f);
                }
            }
            case ZombieBody.ARM -> { // arm
                float inner = ZombieBody.smooth(-x - 1.0f);
                k *= 1f - 0.32f * inner * (1f - ZombieBody.smooth(row / 5f));
                if (z < -1.0f) {
                    k *= 1f - 0.16f * ZombieBody.bell(row, 6.0f, 1.6f);
                }
            }
            case ZombieBody.LEG -> { // leg
                float inner = ZombieBody.smooth(-x - 1.0f);
                k *= 1f - 0.26f * inner * (1f - 0.6f * ZombieBody.smooth(row / 10f));
                if (row < 1.5f && z < 0f) {
                    // Applies on the z < 0 side below row 1.5 and is strongest at row 0: 16%
                    // there, 8% at row 0.75.
                    k *= 1f - 0.16f * (1f - row / 1.5f);
                }
                if (z > 1f) {
                    k *= 1f - 0.20f * ZombieBody.bell(row, 6.0f, 1.6f);
                }
            }
            case ZombieBody.SKULL -> { // head
                if (z < -3.2f) {
                    k *= 1f - 0.24f * ZombieBody.bell(row, 2.6f, 1.3f) * ZombieBody.bell(ax, 1.6f, 1.7f);
                }
                if (row > 4.8f) {
                    k *= 1f - 0.14f * ZombieBody.smooth((row - 4.8f) / 0.7f);
                }
            }
            case ZombieBody.JAW -> {
                if (row < 6.1f) {
                    k *= 1f - 0.14f * (1f - ZombieBody.smooth((row - ZombieBody.MOUTH_ROW) / 0.6f));
                }
                // Part 4 faces whose normal y exceeds 0.5 are darkened to 72%.
                if (ny > 0.5f) {
                    k *= 0.72f;
                }
            }
            // Part 5 is always darkened to 72%, whatever the position.
            case ZombieBody.CHEEK -> k *= 0.72f;
            default -> { }
        }
        return k;
    }

    private static int ch(float v) {
        // Rounds a channel in [0,1] to 0..255, clamping values outside that range.
        return Math.max(0, Math.min(255, Math.round(v * 255f)));
    }

    private static float[] unit(float x, float y, float z) {
        // Scales the vector to length 1, so the dot products in color are true cosines.
        float l = (float) Math.sqrt(x * x + y * y + z * z);
        return new float[] {x / l, y / l, z / l};
    }
}
