/*
 * Places sphere colliders for cloth from the figure's torso shape and thighs. add() clamps the
 * inputs to range and runs addFace() for the back and front faces. addFace() grid-searches
 * FigureShape.bump for up to two peaks, refines each with climbX and then climbY, and passes it to
 * addSphere(), which transforms the point by the torso matrix and registers it with
 * ClothColliders. addThigh() registers one sphere straight from given local coordinates. Matrices
 * are read as column-major 4x4 arrays, with basis vectors in elements 0–2, 4–6 and 8–10 and
 * translation in 12–14.
 */
package com.callanor.tacticalmovement.client.cosmetics.physics;

/**
 * Sphere colliders for cloth, placed on the peaks of the figure's front and back torso bumps
 * (up to two per face) and on the thighs. Each radius is the bump peak plus DEPTH, scaled by the
 * largest axis scale of the transform.
 */
public final class FigureColliders {

    /**
     * Added to each peak height before scaling; a peak of 0.3 gives radius 0.8 × scale.
     */
    private static final float DEPTH = 0.5f;
    /**
     * Compared squared, so grid samples closer than 3 to the first peak are skipped.
     */
    private static final float PEAK_MIN_SEP = 3f;
    /**
     * A face whose best sample falls below this gets no sphere; a weak second peak is dropped on
     * its own.
     */
    private static final float MIN_PEAK = 0.05f;
    /**
     * x from −4 to 4 and y from 0 to 12 in this step give 17 × 25 = 425 samples per search.
     */
    private static final float GRID = 0.5F;

    private FigureColliders() {}

    /**
     * Adds the bump peak spheres of the back and front torso faces. Does nothing for missing input,
     * non-finite matrices, a degenerate scale or when both bust and hips are zero.
     */
    public static void add(ClothColliders col, float[] torso16, float bust, float hips, float bustDx,
                           float bustDy, float bustLift, float seatDx, float seatDy, float seatLift) {
        if (torso16 == null || col == null) return;
        // NaN becomes 0 and the values are clamped to [0, 1].
        float b = sane(bust), h = sane(hips);
        if (b <= 0f && h <= 0f) return;
        for (int i = 0; i < 16; i++) if (!Float.isFinite(torso16[i])) return;
        // The longest basis vector sets the radius scale.
        float sx = len(torso16, 0), sy = len(torso16, 4), sz = len(torso16, 8);
        float scale = Math.max(sx, Math.max(sy, sz));
        // The negated test also returns on a NaN scale.
        if (!(scale > 1e-6f)) return;
        addFace(col, torso16, scale, FigureShape.Face.BACK, b, h, bustDx, bustDy, bustLift, seatDx, seatDy, seatLift);
        addFace(col, torso16, scale, FigureShape.Face.FRONT, b, h, bustDx, bustDy, bustLift, seatDx, seatDy, seatLift);
    }

    private static void addFace(ClothColliders col, float[] m, float scale, FigureShape.Face face,
                                float bust, float hips, float bdx, float bdy, float bl,
                                float hdx, float hdy, float hl) {
        float bestA = -1f, ax = 0f, ay = 0f;
        // coarse grid search for the highest bump; the shape is sampled at mirrored x
        for (float lx = -4f; lx <= 4.0001f; lx += GRID) {
            for (float ly = 0f; ly <= 12.0001f; ly += GRID) {
                float v = FigureShape.bump(face, -lx, ly, bust, hips, bdx, bdy, bl, hdx, hdy, hl);
                // Strict > keeps the first sample in x-then-y order on ties.
                if (v > bestA) { bestA = v; ax = lx; ay = ly; }
            }
        }
        if (bestA < MIN_PEAK) return;
        // refine the grid peak by hill climbing
        ax = climbX(face, ax, ay, bust, hips, bdx, bdy, bl, hdx, hdy, hl);
        ay = climbY(face, ax, ay, bust, hips, bdx, bdy, bl, hdx, hdy, hl);
        // The height is evaluated again at the refined point for the radius.
        float hA = FigureShape.bump(face, -ax, ay, bust, hips, bdx, bdy, bl, hdx, hdy, hl);
        addSphere(col, m, scale, face, ax, ay, hA);

        // second peak, at least PEAK_MIN_SEP away from the first
        float bestB = -1f, bx = 0f, by = 0f;
        float minSep2 = PEAK_MIN_SEP * PEAK_MIN_SEP;
        for (float lx = -4f; lx <= 4.0001f; lx += GRID) {
            for (float ly = 0f; ly <= 12.0001f; ly += GRID) {
                float dx = lx - ax, dy = ly - ay;
                // Only grid samples are held apart; the climb that follows is not bounded by the
                // separation.
                if (dx * dx + dy * dy < minSep2) continue;
                float v = FigureShape.bump(face, -lx, ly, bust, hips, bdx, bdy, bl, hdx, hdy, hl);
                if (v > bestB) { bestB = v; bx = lx; by = ly; }
            }
        }
        if (bestB < MIN_PEAK) return;
        bx = climbX(face, bx, by, bust, hips, bdx, bdy, bl, hdx, hdy, hl);
        by = climbY(face, bx, by, bust, hips, bdx, bdy, bl, hdx, hdy, hl);
        float hb = FigureShape.bump(face, -bx, by, bust, hips, bdx, bdy, bl, hdx, hdy, hl);
        addSphere(col, m, scale, face, bx, by, hb);
    }

    private static float climbX(FigureShape.Face face, float x, float y, float bust, float hips,
                                float bdx, float bdy, float bl, float hdx, float hdy, float hl) {
        float best = FigureShape.bump(face, -x, y, bust, hips, bdx, bdy, bl, hdx, hdy, hl);
        // Step sizes are 0.25, 0.125, 0.0625 and 0.03125; halving once more drops below 0.03 and
        // ends the search. At each size x keeps moving while a neighbour is strictly higher, with
        // +step tried first.
        for (float step = 0.25f; step >= 0.03f; step *= 0.5f) {
            boolean improved = true;
            while (improved) {
                improved = false;
                float plus = FigureShape.bump(face, -(x + step), y, bust, hips, bdx, bdy, bl, hdx, hdy, hl);
                float minus = FigureShape.bump(face, -(x - step), y, bust, hips, bdx, bdy, bl, hdx, hdy, hl);
                if (plus > best) { best = plus; x += step; improved = true; }
                else if (minus > best) { best = minus; x -= step; improved = true; }
            }
        }
        return x;
    }

    private static float climbY(FigureShape.Face face, float x, float y, float bust, float hips,
                                float bdx, float bdy, float bl, float hdx, float hdy, float hl) {
        float best = FigureShape.bump(face, -x, y, bust, hips, bdx, bdy, bl, hdx, hdy, hl);
        // Same search as climbX along y; nothing keeps y inside the 0–12 grid range.
        for (float step = 0.25f; step >= 0.03f; step *= 0.5f) {
            boolean improved = true;
            while (improved) {
                improved = false;
                float plus = FigureShape.bump(face, -x, y + step, bust, hips, bdx, bdy, bl, hdx, hdy, hl);
                float minus = FigureShape.bump(face, -x, y - step, bust, hips, bdx, bdy, bl, hdx, hdy, hl);
                if (plus > best) { best = plus; y += step; improved = true; }
                else if (minus > best) { best = minus; y -= step; improved = true; }
            }
        }
        return y;
    }

    /** Adds one thigh sphere at the local point (lx, ly, cz) with radius peak + DEPTH. */
    public static void addThigh(ClothColliders col, float[] m, float lx, float ly,
                                float cz, float peak) {
        // The negated test also rejects a NaN peak.
        if (m == null || col == null || !(peak > 0f)) return;
        float scale = Math.max(len(m, 0), Math.max(len(m, 4), len(m, 8)));
        if (!(scale > 1e-6f)) return;
        // The centre is m applied to (lx, ly, cz, 1).
        col.addSphere(m[12] + m[0] * lx + m[4] * ly + m[8] * cz,
                m[13] + m[1] * lx + m[5] * ly + m[9] * cz,
                m[14] + m[2] * lx + m[6] * ly + m[10] * cz, (peak + DEPTH) * scale);
    }

    private static void addSphere(ClothColliders col, float[] m, float scale, FigureShape.Face face,
                                  float lx, float ly, float peak) {
        // Back sphere centres sit at local z 1.5 and front ones at −1.5.
        float cz = face == FigureShape.Face.BACK ? 1.5f : -1.5f;
        col.addSphere(m[12] + m[0] * lx + m[4] * ly + m[8] * cz,
                m[13] + m[1] * lx + m[5] * ly + m[9] * cz,
                m[14] + m[2] * lx + m[6] * ly + m[10] * cz, (peak + DEPTH) * scale);
    }

    private static float len(float[] m, int off) {
        float x = m[off], y = m[off + 1], z = m[off + 2];
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Infinities clamp to 0 or 1.
     */
    private static float sane(float v) {
        if (Float.isNaN(v)) return 0f;
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }
}
