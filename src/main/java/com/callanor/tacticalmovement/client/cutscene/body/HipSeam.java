/*
 * Makes the join between a torso mesh and two leg meshes shade smoothly. apply() decides from a
 * static cache of mesh identities and build counters whether any work is needed. average() pairs
 * each torso bottom-ring vertex with the closest top-ring vertex of the leg on the same X side,
 * then writes one shared normalized normal to each leg vertex and its matched torso vertices. The
 * scratch buffers are static and only grow, so all calls share them.
 */
package com.callanor.tacticalmovement.client.cutscene.body;

import com.callanor.tacticalmovement.client.cosmetics.physics.PartMesh;

/**
 * Smooths the seam between the torso's bottom ring and the top rings of both
 * legs by averaging the NORMALS of matched vertices. Positions are left
 * unchanged.
 */
public final class HipSeam {

    /** maximum match distance */
    private static final float MATCH = 0.30f;

    private HipSeam() {
    }

    // last meshes and build counts seen: the normals are only recomputed
    // when one of them changes
    private static PartMesh lastTorso, lastLegR, lastLegL;
    private static int lastBuildsT = -1;
    private static int lastBuildsR = -1;
    private static int lastBuildsL = -1;
    private static float[] tN = new float[0];
    private static float[] rN = new float[0];
    private static float[] lN = new float[0];
    private static int[] match = new int[0];
    private static PartMesh[] matchLeg = new PartMesh[0];

    /** Relax the bottom-ring normals of the torso and both legs. */
    public static void apply(PartMesh torso, PartMesh legR, PartMesh legL,
            float legOffsetPx, boolean leftMirrored) {
        // skip if nothing was rebuilt since the last run
        if (torso == lastTorso && legR == lastLegR && legL == lastLegL
                && torso.builds == lastBuildsT && legR.builds == lastBuildsR
                && legL.builds == lastBuildsL) {
            return;
        }
        // The cache is updated before the checks below, so meshes rejected here are not retried
        // until one of them rebuilds.
        lastTorso = torso; lastLegR = legR; lastLegL = legL;
        lastBuildsT = torso.builds;
        lastBuildsR = legR.builds;
        lastBuildsL = legL.builds;
        // Needs two torso rows and one leg row; a negative, NaN or infinite leg offset leaves all
        // normals untouched.
        if (torso.rows() < 2 || legR.rows() < 1 || legL.rows() < 1
                || legOffsetPx < 0 || !Float.isFinite(legOffsetPx)) {
            return;
        }
        average(torso, legR, legL, legOffsetPx, leftMirrored);
    }

    /** Matches each torso bottom vertex to the nearest top vertex of the leg
     *  on its side and averages their normals; the left leg's position and
     *  normal X are negated when it is mirrored. */
    private static void average(PartMesh torso, PartMesh legR, PartMesh legL,
            float off, boolean mirrored) {
        int tr = torso.ringSize();
        int rr = legR.ringSize();
        int lr = legL.ringSize();
        // Index of the first vertex in the torso's last row; the legs' top ring starts at index 0.
        int tBase = (torso.rows() - 1) * tr;
        // The buffers only grow; match and matchLeg are allocated together with tN, so they are
        // always at least tr long.
        if (tN.length < tr * 3) {
            tN = new float[tr * 3];
            match = new int[tr];
            matchLeg = new PartMesh[tr];
        }
        if (rN.length < rr * 3) {
            rN = new float[rr * 3];
        }
        if (lN.length < lr * 3) {
            lN = new float[lr * 3];
        }
        // match each torso bottom vertex to the nearest top vertex of the leg
        // on its X side, shifted by the leg offset
        for (int k = 0; k < tr; ++k) {
            int i = tBase + k;
            tN[k * 3] = torso.nx(i);
            tN[k * 3 + 1] = torso.ny(i);
            tN[k * 3 + 2] = torso.nz(i);

            float x = torso.x(i);
            float z = torso.z(i);
            // A vertex with x exactly 0 goes to the right leg.
            boolean right = x >= 0.0f;
            PartMesh leg = right ? legR : legL;
            int ring = right ? rr : lr;
            // Removes the leg offset: with off 0.1, torso x 0.25 is compared against right-leg x
            // 0.15, and torso x -0.25 against left-leg x -0.15.
            float lx = right ? x - off : x + off;
            int best = -1;
            // Squared search radius of 0.3 units in XZ. When no leg vertex is that close, best
            // stays -1 and this torso vertex is never averaged.
            float bd = MATCH * MATCH;
            for (int j = 0; j < ring; ++j) {
                float dx = (mirrored && !right ? -leg.x(j) : leg.x(j)) - lx;
                float dz = leg.z(j) - z;
                float d2 = dx * dx + dz * dz;
                // Strict less-than keeps the first of several equally near leg vertices.
                if (d2 < bd) {
                    bd = d2;
                    best = j;
                }
            }
            match[k] = best;
            matchLeg[k] = leg;
        }
        for (int k = 0; k < rr; ++k) {
            // Snapshot of the leg's top-ring normals, used as the starting sum for each leg
            // vertex.
            rN[k * 3    ] = legR.nx(k);
            rN[k * 3 + 1] = legR.ny(k);
            rN[k * 3 + 2] = legR.nz(k);
        }
        for (int k = 0; k < lr; ++k) {
            lN[k * 3    ] = legL.nx(k);
            lN[k * 3 + 1] = legL.ny(k);
            lN[k * 3 + 2] = legL.nz(k);
        }

        // average each leg top normal with the torso normals matched to it
        for (int leg = 0; leg < 2; ++leg) {
            PartMesh lm = leg == 0 ? legR : legL;
            float[] own = leg == 0 ? rN : lN;
            int ring = leg == 0 ? rr : lr;
            boolean flip = leg == 1 && mirrored;
            for (int j = 0; j < ring; ++j) {
                float sx = flip ? -own[j * 3] : own[j * 3];
                float sy = own[j * 3 + 1];
                float sz = own[j * 3 + 2];
                // n starts at 1 for the leg's own normal; if it is still 1, no torso vertex
                // matched and the leg normal is left as it is.
                int n = 1;
                for (int k = 0; k < tr; ++k) {
                    // only torso vertices matched to this leg vertex
                    if (match[k] == j && matchLeg[k] == lm) {
                        sx += tN[k * 3];
                        sy += tN[k * 3 + 1];
                        sz += tN[k * 3 + 2];
                        ++n;
                    }
                }
                if (n == 1) {
                    continue;
                }
                // For example, leg (1,0,0) plus one torso (0,1,0) sums to (1,1,0) with length
                // 1.414, so both vertices get (0.707,0.707,0). A sum near zero leaves both
                // unchanged.
                float l = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
                if (l > 1.0E-6f) {
                    sx /= l;
                    sy /= l;
                    sz /= l;
                    // A mirrored left leg stores the X component negated, while its matched torso
                    // vertices keep the unflipped average.
                    float lnx = flip ? -sx : sx;
                    lm.setNormal(j, lnx, sy, sz);
                    for (int k = 0; k < tr; ++k) {
                        if (match[k] == j && matchLeg[k] == lm) {
                            torso.setNormal(tBase + k, sx, sy, sz);
                        }
                    }
                }
            }
        }
    }
}
