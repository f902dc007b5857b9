/*
 * Geometry tests on boxes stored as six values, min x, y, z then max x, y, z, all in one bus's
 * local frame. BusPlatform uses overlapsAny to check space, resolve to push the player out each
 * tick, and standingOn to test ground contact. resolve relies on clear to check that a candidate
 * move does not run into a neighbouring box. overlaps and standingOn allow a 0.01 slack, and clear
 * a much smaller one, so boxes that only touch do not count.
 */
package com.callanor.tacticalmovement.client;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Push-out against a bus's solid boxes, in the bus's local frame where every box is
 * axis-aligned.
 */
public final class BusPush {
    private static final double EPS = 1.0E-7;
    /**
     * With this slack, a box whose max x is 1.005 does not overlap a solid whose min x is 1.0.
     */
    private static final double SLACK = 0.01;

    private BusPush() {
    }

    /** Strict overlap with {@link #SLACK} of tolerance, so flush contact does not count. */
    public static boolean overlaps(double[] box, float[] s) {
        return box[0] < s[3] - SLACK && box[3] > s[0] + SLACK
                && box[1] < s[4] - SLACK && box[4] > s[1] + SLACK
                && box[2] < s[5] - SLACK && box[5] > s[2] + SLACK;
    }

    /** True if {@code box} overlaps any of {@code solid} (same slack). */
    public static boolean overlapsAny(List<float[]> solid, double[] box) {
        for (float[] s : solid) {
            if (overlaps(box, s)) return true;
        }
        return false;
    }

    /**
     * Displacement that moves {@code box} out of {@code solid}, or null if it overlaps nothing
     * or no way out is clear.
     *
     * A box whose feet are within {@code step} below the top of an overlapped box is lifted onto
     * it. Otherwise it is pushed out horizontally along the shortest clear direction.
     */
    public static double[] resolve(List<float[]> solid, double[] box, double step) {
        float[] blocker = null;
        for (float[] s : solid) {
            if (!overlaps(box, s)) continue;
            // Example: feet at 64.4, a top at 65.0 and step 0.6 give up 0.6, so the box is lifted
            // if nothing blocks the rise.
            double up = s[4] - box[1];
            if (up > 0.0 && up <= step + SLACK && clear(solid, s, box, 1, up)) {
                return new double[]{0, up, 0};
            }
            // Boxes starting above step height are ignored.
            if (s[1] > box[1] + step) continue;
            // blocker is the first overlapped box that can't be stepped onto and starts within step
            // of the feet; later boxes are not examined.
            blocker = s;
            break;
        }
        if (blocker == null) return null;

        // Try the shortest way out first, taking the first that is clear of the other boxes.
        double[][] paths = {
                {blocker[0] - box[3], 0, 0}, {blocker[3] - box[0], 0, 0},
                {0, 0, blocker[2] - box[5]}, {0, 0, blocker[5] - box[2]},
        };
        Arrays.sort(paths, Comparator.comparingDouble(
                p -> Math.abs(p[0]) + Math.abs(p[2])));
        for (double[] p : paths) {
            // The nonzero component of a path names its axis.
            int axis = p[0] != 0.0 ? 0 : 2;
            if (clear(solid, blocker, box, axis, p[axis])) return p;
        }
        return null;
    }

    /** Does sliding {@code box} by {@code d} along {@code axis} avoid running into another box? */
    static boolean clear(List<float[]> solid, float[] except, double[] box, int axis,
                         double d) {
        if (d == 0.0) return true;
        int o1 = (axis + 1) % 3;
        int o2 = (axis + 2) % 3;
        for (float[] s : solid) {
            if (s == except) continue;
            if (box[o1] >= s[o1 + 3] - EPS || box[o1 + 3] <= s[o1] + EPS
                    || box[o2] >= s[o2 + 3] - EPS || box[o2 + 3] <= s[o2] + EPS) continue;
            // Boxes already overlapping along the axis are ignored, so being inside one does not
            // block leaving it.
            if (box[axis] < s[axis + 3] - EPS && box[axis + 3] > s[axis] + EPS) continue; // already in
            // Example: box max x 2.0, solid min 2.5 and d 0.7 would reach 2.7, past 2.5, so the
            // move is blocked.
            if (d > 0.0 && box[axis + 3] <= s[axis] + EPS
                    && box[axis + 3] + d > s[axis] + EPS) return false;
            if (d < 0.0 && box[axis] >= s[axis + 3] - EPS
                    && box[axis] + d < s[axis + 3] - EPS) return false;
        }
        return true;
    }

    /** True if the feet of {@code box} rest on the top of some solid box. */
    public static boolean standingOn(List<float[]> solid, double[] box) {
        for (float[] s : solid) {
            if (box[0] < s[3] - SLACK && box[3] > s[0] + SLACK
                    && box[2] < s[5] - SLACK && box[5] > s[2] + SLACK
                    && s[4] <= box[1] + 2.0 * SLACK && s[4] >= box[1] - 0.06) return true;
        }
        return false;
    }
}
