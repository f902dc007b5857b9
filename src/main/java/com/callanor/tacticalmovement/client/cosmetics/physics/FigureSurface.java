/*
 * Computes the figure's sculpted surface heights and displacement fields as pure static functions
 * of a point (s, row). bust and seat pass through pair, which clamps size, offset and lift,
 * evaluates two mirrored super-elliptic domes and joins them with a soft maximum; seat then carves
 * a midline cleft. The leg variants first map leg coordinates into torso space. bustShift and
 * seatShift say how far a point moves with a lobe's offset, fading over an enlarged ellipse.
 * Fitted wraps another PartMesh.Heights and adds thin garment domes, re-read at the shape's
 * shifted point so that they ride on the moved surface.
 */
package com.callanor.tacticalmovement.client.cosmetics.physics;

/**
 * The shared sculpt model for the figure's part meshes: two soft bust lobes on the front
 * of the torso and two soft seat lobes on the back, plus thin fitting domes used by
 * garments.
 *
 * <p>Each lobe is a dome that is highest at its centre and fades to nothing at the edge of
 * its ellipse; the ellipse's vertical half-axis differs above and below the centre.
 *
 * <p>Shapes respond to <em>size</em> (grows the lobe), <em>offset x/y</em> (moves the
 * lobe, clamped to {@link #OFFSET_LIMIT}) and <em>lift</em> (scales the height, clamped to
 * {@link #LIFT_MIN}..{@link #LIFT_MAX}).
 *
 * <p>Coordinates are the part mesh's body units: {@code s} is the signed horizontal
 * position, {@code row} runs down from the top of the torso; leg rows are folded into the
 * same space by adding {@link #TORSO_ROWS}.
 */
public final class FigureSurface {

    private FigureSurface() {}

    // =================================================================================
    // where the lobes sit and their overall size
    // =================================================================================

    /** Distance from centre to a bust lobe's centre; its x half-width is BUST_AX. */
    static final float BUST_CX = 1.8F;
    static final float BUST_CY = 5.0F;
    /** Bust lobe semi-axes: x half-width, then the row half-height above and below the centre. */
    static final float BUST_AX = 2.7F;
    static final float BUST_AY_UP = 3.6F;
    static final float BUST_AY_DOWN = 2.9F;
    /** Overall bust lobe height at size 1 (before lift). */
    static final float BUST_HEIGHT = 3.1F;
    /** Droop: a lobe's centreline falls BUST_SAG*(1-(x/ax)^2) below BUST_CY. */
    static final float BUST_SAG = 0.45F;

    /**
     * Seat lobes sit at s = ±2.05 on row 11, one row above TORSO_ROWS, so their 3.5-row lower
     * half-height reaches into the leg rows that seatOnLeg folds in; seat passes no sag.
     */
    static final float SEAT_CX = 2.05F;
    static final float SEAT_CY = 11.0F;
    static final float SEAT_AX = 2.55F;
    static final float SEAT_AY_UP = 3.8F;
    static final float SEAT_AY_DOWN = 3.5F;
    static final float SEAT_HEIGHT = 2.5F;
    /** Gluteal crease: a groove along the midline dips the seat surface by up to this much. */
    static final float SEAT_CLEFT = 0.3F;

    /** Torso rows, so callers fold a leg-space row into the shared row space. */
    public static final float TORSO_ROWS = 12F;
    /** Horizontal distance from the body's centre to a leg's centre, in {@code s} units. */
    public static final float LEG_OFFSET = 2F;

    // =================================================================================
    // how size, lift and offset respond
    // =================================================================================

    /** Superellipse exponent: a lobe's falloff uses {@code (r^2)^(P/2)}. */
    static final float P = 2.2F;
    /** Dome profile exponent: height is {@code h * (1 - r^P)^Q}. */
    static final float Q = 1.4F;
    /** Allowed lift range. */
    static final float LIFT_MIN = 0.7F;
    static final float LIFT_MAX = 1.3F;
    /** Offsets are clamped to this many units either way. */
    static final float OFFSET_LIMIT = 6F;
    /** Move falloff: how far past the lobe's own ellipse a shift still reaches. */
    static final float SHIFT_SPREAD = 1.6F;
    /** Seat shifts fade toward the leg join over this many rows. */
    static final float JOIN_FADE = 2.5F;

    // =================================================================================
    // the fitting domes used by garments
    // =================================================================================
    public static final float FIT_BUST = 1.0F;
    public static final float FIT_SEAT = 1.0F;

    /** Fitted bust dome: one lobe per side, joined at the centreline. */
    static final float FIT_BUST_AX = 3.3F;
    static final float FIT_BUST_AY_UP = 4.1F;
    static final float FIT_BUST_AY_DOWN = 3.5F;
    static final float FIT_BUST_HEIGHT = 0.06F;
    static final float FIT_BUST_CY = 4.9F;
    /** Fitted seat dome. */
    static final float FIT_SEAT_AX = 3.1F;
    static final float FIT_SEAT_AY_UP = 4.2F;
    static final float FIT_SEAT_AY_DOWN = 3.9F;
    static final float FIT_SEAT_HEIGHT = 0.06F;
    static final float FIT_SEAT_CY = 11.2F;
    /** Fitted arm dome, centred on the arm. */
    static final float FIT_ARM_HEIGHT = 0.06F;
    static final float FIT_ARM_AX = 2.2F;
    static final float FIT_ARM_AY_UP = 3.4F;
    static final float FIT_ARM_AY_DOWN = 3.8F;
    static final float FIT_ARM_CY = 4.2F;
    /** Fitted groin dome, centred on the torso's front. */
    static final float FIT_GROIN_HEIGHT = 0.06F;
    static final float FIT_GROIN_AX = 2.8F;
    static final float FIT_GROIN_AY_UP = 2.6F;
    static final float FIT_GROIN_AY_DOWN = 3.2F;
    static final float FIT_GROIN_CY = 11.6F;

    // =================================================================================
    // the sculpt surfaces
    // =================================================================================

    /** Bust height at the given point. */
    public static float bust(float s, float row, float size, float dx, float dy, float lift) {
        // Bust lobes take the sag bend and the 6-norm join; they overlap on the midline (at s = 0
        // each lobe's u is 1.8/2.7, about 0.67), and there the 6-norm stays closer to a plain
        // maximum than the seat's 3-norm.
        return pair(s, row, size, dx, dy, lift, BUST_CX, BUST_CY, BUST_AX, BUST_AY_UP, BUST_AY_DOWN,
            BUST_HEIGHT, BUST_SAG, 6);
    }

    /** Seat height at the given point, with the gluteal cleft carved out. */
    public static float seat(float s, float row, float size, float dx, float dy, float lift) {
        float h = pair(s, row, size, dx, dy, lift, SEAT_CX, SEAT_CY, SEAT_AX, SEAT_AY_UP, SEAT_AY_DOWN,
            SEAT_HEIGHT, 0F, 3);
        // The negated test also skips the cleft when h is NaN; the dip scales with the clamped
        // size, so at size 1 it is the full 0.3 at s = 0, row 11.
        if (!(h <= 0F) && Float.isFinite(s) && Float.isFinite(row)) {
            float dip = clampSize(size) * SEAT_CLEFT * bell(s, 0F, 0.6F) * bell(row, SEAT_CY, 4F);
            return Math.max(0F, h - dip);
        }
        return h;
    }

    /** Seat height on a leg, given in the leg's own coordinates. */
    public static float seatOnLeg(float s, float legRow, boolean right, float size, float dx, float dy, float lift) {
        if (Float.isFinite(s) && Float.isFinite(legRow)) {
            // Only the leg's inner side (toward the body's centre) carries the seat.
            if (right ? s < -2.001F : s > 2.001F) {
                return 0F;
            }
            // For example, right-leg point (1, 0) is read as torso point (3, 12), and left-leg
            // point (1, 0) as (-1, 12).
            return seat(right ? s + LEG_OFFSET : s - LEG_OFFSET, TORSO_ROWS + legRow, size, dx, dy, lift);
        }
        return 0F;
    }

    /** How far a point moves with the bust offset; written to {@code out[0..1]}. */
    public static void bustShift(float s, float row, float size, float dx, float dy, float[] out) {
        pairShift(s, row, size, dx, dy, BUST_CX, BUST_CY, BUST_AX, BUST_AY_UP, BUST_AY_DOWN, false, out);
    }

    /** How far a point moves with the seat offset; written to {@code out[0..1]}. */
    public static void seatShift(float s, float row, float size, float dx, float dy, float[] out) {
        pairShift(s, row, size, dx, dy, SEAT_CX, SEAT_CY, SEAT_AX, SEAT_AY_UP, SEAT_AY_DOWN, true, out);
    }

    /** Seat shift on a leg, given in the leg's own coordinates. */
    public static void seatShiftOnLeg(float s, float legRow, boolean right, float size, float dx, float dy, float[] out) {
        // Zeroed first, so rejected or non-finite points report no movement, because seatShift is
        // not called for them.
        out[0] = 0F;
        out[1] = 0F;
        if (Float.isFinite(s) && Float.isFinite(legRow) && (right ? !(s < -2.001F) : !(s > 2.001F))) {
            seatShift(right ? s + LEG_OFFSET : s - LEG_OFFSET, TORSO_ROWS + legRow, size, dx, dy, out);
        }
    }

    private static void pairShift(float s, float row, float size, float dx, float dy, float cx, float cy, float ax,
            float ayUp, float ayDown, boolean fadeAtJoin, float[] out) {
        out[0] = 0F;
        out[1] = 0F;
        float sz = clampSize(size);
        // Size only gates the shift: any nonzero size moves points by the full clamped offset
        // times the falloff, while heights scale with size.
        if (sz != 0F && Float.isFinite(s) && Float.isFinite(row)) {
            float ox = clampOffset(dx);
            float oy = clampOffset(dy);
            // The falloff is measured around the lobes' rest centres, not their offset ones, and
            // the larger of the two lobes wins; at a lobe centre f is 1, so the point moves by
            // exactly the clamped offset.
            float f = Math.max(spread(s - cx, row - cy, ax, ayUp, ayDown), spread(s + cx, row - cy, ax, ayUp, ayDown));
            if (fadeAtJoin) {
                // Smoothstep of the distance from the leg join at row 12 over 2.5 rows: row 12
                // gets 0, rows at or past 9.5 and 14.5 get 1, and the seat centre row 11 (t = 0.4)
                // keeps 0.352 of its shift.
                f *= smooth(Math.abs(row - TORSO_ROWS) / JOIN_FADE);
            }
            out[0] = ox * f;
            out[1] = oy * f;
        }
    }

    private static float spread(float ds, float dr, float ax, float ayUp, float ayDown) {
        // The ellipse is SHIFT_SPREAD times the lobe's own, so a bust shift reaches 2.7 × 1.6 =
        // 4.32 units sideways; the (1 - r²)² falloff gives 1 at the centre and 0.5625 at r² =
        // 0.25, and the negated test below also treats NaN as outside.
        float u = ds / (ax * SHIFT_SPREAD);
        float v = dr / ((dr < 0F ? ayUp : ayDown) * SHIFT_SPREAD);
        float r2 = u * u + v * v;
        if (!(r2 < 1F)) {
            return 0F;
        }
        float k = 1F - r2;
        return k * k;
    }

    /** The tallest any sculpt lobe can get. */
    public static float maxHeight() {
        // 3.1 × 1.3 = 4.03, the peak of a single bust lobe at size 1 and maximum lift.
        return Math.max(BUST_HEIGHT, SEAT_HEIGHT) * LIFT_MAX;
    }

    /** Two mirrored lobes at {@code ±cx}, softly joined ({@code norm} 3 or 6). */
    private static float pair(float s, float row, float size, float dx, float dy, float lift, float cx, float cy,
            float ax, float ayUp, float ayDown, float height, float sag, int norm) {
        float sz = clampSize(size);
        if (sz != 0F && Float.isFinite(s) && Float.isFinite(row)) {
            float ox = clampOffset(dx);
            float oy = clampOffset(dy);
            // Lift is pinned to 0.7..1.3 and a non-finite lift counts as 1; for example, size 1
            // and lift 2 give a bust height of 3.1 × 1.3 = 4.03.
            float lf = Float.isFinite(lift) ? Math.max(LIFT_MIN, Math.min(LIFT_MAX, lift)) : 1F;
            float h = sz * height * lf;
            // Subtracting the offset moves both lobes together by (ox, oy); adding cx instead of
            // subtracting it reaches the mirrored lobe.
            float a = lobe(s - ox - cx, row - oy - cy, ax, ayUp, ayDown, h, sag);
            float b = lobe(s - ox + cx, row - oy - cy, ax, ayUp, ayDown, h, sag);
            return norm == 3 ? smax3(a, b) : smax6(a, b);
        }
        return 0F;
    }

    private static float lobe(float ds, float dr, float ax, float ayUp, float ayDown, float h, float sag) {
        float ay = dr < 0F ? ayUp : ayDown;
        float u = ds / ax;
        // Sag bends the line where v is zero by sag × (1 - u²): most on the lobe's centre column
        // and not at all at its side edges, where u is ±1.
        float v = (dr - sag * (1F - u * u)) / ay;
        float r2 = u * u + v * v;
        if (!(r2 < 1F)) {
            return 0F;
        }
        // With P = 2.2 and Q = 1.4, a point halfway out (r² = 0.25) gets about 0.71 of the peak,
        // and the height falls to zero at the ellipse's edge.
        float rp = (float) Math.pow(r2, P / 2F);
        return h * (float) Math.pow(1F - rp, Q);
    }

    /** Soft maximum of two heights (6-norm). */
    private static float smax6(float a, float b) {
        // When one side is zero the other comes back unchanged, so outside the overlap the result
        // is just the single lobe; two equal heights give 2^(1/6), about 1.12 times either.
        if (a <= 0F) {
            return Math.max(0F, b);
        }
        if (b <= 0F) {
            return a;
        }
        double a6 = Math.pow(a, 6.0);
        double b6 = Math.pow(b, 6.0);
        return (float) Math.pow(a6 + b6, 1.0 / 6.0);
    }

    /** Soft maximum of two heights (3-norm). */
    private static float smax3(float a, float b) {
        // Same early returns as smax6, but two equal heights give 2^(1/3), about 1.26 times
        // either, so the join swells more.
        if (a <= 0F) {
            return Math.max(0F, b);
        }
        if (b <= 0F) {
            return a;
        }
        double a3 = Math.pow(a, 3.0);
        double b3 = Math.pow(b, 3.0);
        return (float) Math.pow(a3 + b3, 1.0 / 3.0);
    }

    // =================================================================================
    // fitted heights for garments
    // =================================================================================

    /** The shape's heights with the fitting domes added, for a torso or other body part. */
    public static PartMesh.Heights fitHeights(PartMesh.Heights shape, Sizes sizes, boolean torso) {
        return new Fitted(shape, sizes, torso, false, false, false);
    }

    /** The shape's heights with the fitting seat dome added, for a leg. */
    public static PartMesh.Heights fitLegHeights(PartMesh.Heights shape, Sizes sizes, boolean right) {
        return new Fitted(shape, sizes, false, right, true, false);
    }

    /** As {@link #fitLegHeights}, for a leg whose mesh is mirrored. */
    public static PartMesh.Heights fitLegHeightsMirrored(PartMesh.Heights shape, Sizes sizes) {
        // The mirrored flag makes domeAt negate s before mapping, with its own gate, instead of
        // following the right or left leg rules.
        return new Fitted(shape, sizes, false, false, true, false, true);
    }

    /** The shape's heights with the fitting arm dome added. */
    public static PartMesh.Heights fitArmHeights(PartMesh.Heights shape) {
        // The arm branches return before any size is read, so null sizes are enough here.
        return new Fitted(shape, null, false, false, false, true);
    }

    /** The bust and hip sizes a fitted garment follows. */
    public interface Sizes {
        float bust();

        float hips();
    }

    private static final class Fitted implements PartMesh.Heights {
        private final PartMesh.Heights shape;
        private final Sizes sizes;
        private final boolean torso;
        private final boolean leg;
        private final boolean arm;
        private final boolean mirrored;
        private final boolean right;
        /**
         * Scratch buffer that shape.shift overwrites on each shifted front or back evaluation.
         */
        private final float[] shiftOut = new float[2];

        Fitted(PartMesh.Heights shape, Sizes sizes, boolean torso, boolean right, boolean leg, boolean arm) {
            this(shape, sizes, torso, right, leg, arm, false);
        }

        Fitted(PartMesh.Heights shape, Sizes sizes, boolean torso, boolean right, boolean leg, boolean arm,
                boolean mirrored) {
            this.shape = shape;
            this.sizes = sizes;
            this.torso = torso;
            this.right = right;
            this.leg = leg;
            this.arm = arm;
            this.mirrored = mirrored;
        }

        private float size(boolean bustSide) {
            if (sizes == null) {
                return 0F;
            }
            float s = bustSide ? sizes.bust() : sizes.hips();
            // Goes through the surface's clamp, so a NaN garment size gives no dome rather than a
            // default size.
            return FigureSurface.clampSize(s);
        }

        /** Maps a point to torso coordinates for the seat dome; legs map only their inner side. */
        private void domeAt(float s, float row, boolean front, float[] out) {
            if (leg) {
                // Examples: with s = 1, a mirrored leg maps to torso -3, a right leg to 3 and a
                // left leg to -1; the leg row is pushed below the torso's 12 rows.
                float ts = mirrored ? -s - LEG_OFFSET : right ? s + LEG_OFFSET : s - LEG_OFFSET;
                float gate = !mirrored && !right ? 2.001F : -2.001F;
                // Outer-side points go to (0, 0) at the top of the torso, which lies outside the
                // seat dome, so they get no dome.
                if (!mirrored && !right ? s > gate : s < gate) {
                    out[0] = 0F;
                    out[1] = 0F;
                    return;
                }
                out[0] = ts;
                out[1] = TORSO_ROWS + row;
                return;
            }
            out[0] = s;
            out[1] = row;
        }

        @Override
        public float front(float s, float row) {
            float h = shape == null ? 0F : shape.front(s, row);
            if (arm) {
                return h + FigureSurface.fitArmDome(s, row);
            }
            float sz = leg ? 0F : size(true);
            // The bust dome scales with the clamped bust size; the groin dome added below does
            // not.
            float dome = sz * FigureSurface.fitBustDome(s, row);
            if (torso) {
                dome += FigureSurface.fitGroinDome(s, row);
            }
            // The unshifted dome only gates this step: where it is zero, the shifted point is
            // never checked.
            if (dome > 0F && shape != null && shape.shifts()) {
                // Follow the shape's own shift so the dome stays on the moved surface.
                shape.shift(s, row, true, shiftOut);
                // Re-reading both domes at the point minus the shape's shift keeps them centred on
                // where the shape moved its lobes.
                dome = sz * FigureSurface.fitBustDome(s - shiftOut[0], row - shiftOut[1])
                    + (torso ? FigureSurface.fitGroinDome(s - shiftOut[0], row - shiftOut[1]) : 0F);
            }
            return h + dome;
        }

        @Override
        public float back(float s, float row) {
            float h = shape == null ? 0F : shape.back(s, row);
            if (arm) {
                return h + FigureSurface.fitArmDome(s, row);
            }
            float sz = size(false);
            float[] at = new float[2];
            // Leg meshes pass through domeAt so that the seat dome is read in torso space; torso
            // and other parts keep their coordinates.
            domeAt(s, row, false, at);
            float dome = sz * FigureSurface.fitSeatDome(at[0], at[1]);
            if (dome > 0F && shape != null && shape.shifts()) {
                // Follow the shape's own shift so the dome stays on the moved surface.
                shape.shift(s, row, false, shiftOut);
                domeAt(s - shiftOut[0], row - shiftOut[1], false, at);
                dome = sz * FigureSurface.fitSeatDome(at[0], at[1]);
            }
            return h + dome;
        }

        @Override
        public boolean shifts() {
            return shape != null && shape.shifts();
        }

        @Override
        public void shift(float s, float row, boolean front, float[] out) {
            // With no shape there is no movement, so the output is zeroed instead of keeping what
            // the caller left in it.
            if (shape == null) {
                out[0] = 0F;
                out[1] = 0F;
                return;
            }
            shape.shift(s, row, front, out);
        }

        @Override
        public int version() {
            return shape == null ? 0 : shape.version();
        }

        @Override
        public boolean creases() {
            return shape != null && shape.creases();
        }

        @Override
        public float crease(float s, float row, boolean front) {
            return shape == null ? 0F : shape.crease(s, row, front);
        }
    }

    private static float fitBustDome(float s, float row) {
        // The fitted bust lobes reuse BUST_CX but sit on row 4.9 with wider axes than the sculpt
        // lobes, and join with the 6-norm as bust does.
        float a = lobe(s - BUST_CX, row - FIT_BUST_CY, FIT_BUST_AX, FIT_BUST_AY_UP, FIT_BUST_AY_DOWN, FIT_BUST_HEIGHT, 0F);
        float b = lobe(s + BUST_CX, row - FIT_BUST_CY, FIT_BUST_AX, FIT_BUST_AY_UP, FIT_BUST_AY_DOWN, FIT_BUST_HEIGHT, 0F);
        return smax6(a, b);
    }

    private static float fitSeatDome(float s, float row) {
        // The fitted seat lobes reuse SEAT_CX on row 11.2 and join with the 3-norm as seat does;
        // no cleft is carved here.
        float a = lobe(s - SEAT_CX, row - FIT_SEAT_CY, FIT_SEAT_AX, FIT_SEAT_AY_UP, FIT_SEAT_AY_DOWN, FIT_SEAT_HEIGHT, 0F);
        float b = lobe(s + SEAT_CX, row - FIT_SEAT_CY, FIT_SEAT_AX, FIT_SEAT_AY_UP, FIT_SEAT_AY_DOWN, FIT_SEAT_HEIGHT, 0F);
        return smax3(a, b);
    }

    private static float fitArmDome(float s, float row) {
        // A single lobe on the part's centreline that reaches further below its centre row 4.2
        // than above it.
        return lobe(s, row - FIT_ARM_CY, FIT_ARM_AX, FIT_ARM_AY_UP, FIT_ARM_AY_DOWN, FIT_ARM_HEIGHT, 0F);
    }

    private static float fitGroinDome(float s, float row) {
        return lobe(s, row - FIT_GROIN_CY, FIT_GROIN_AX, FIT_GROIN_AY_UP, FIT_GROIN_AY_DOWN, FIT_GROIN_HEIGHT, 0F);
    }

    // =================================================================================
    // creases
    // =================================================================================

    /** Crease depth on the front, along the midline around the chest. */
    public static float creaseFront(float s, float row) {
        if (Float.isFinite(s) && Float.isFinite(row)) {
            // Peaks at 0.5 at s = 0, row 5 and fades to zero 0.7 units sideways and 3.5 rows up or
            // down.
            return 0.5F * bell(s, 0F, 0.7F) * bell(row, BUST_CY, 3.5F);
        }
        return 0F;
    }

    /** Crease depth on the back, along the midline around the seat. */
    public static float creaseBack(float s, float row) {
        if (Float.isFinite(s) && Float.isFinite(row)) {
            // Peaks at 0.8 at s = 0 on the seat centre row 11, and reaches only 0.5 units
            // sideways.
            return 0.8F * bell(s, 0F, 0.5F) * bell(row, SEAT_CY, 3.5F);
        }
        return 0F;
    }

    /** Cosine-squared bump: 1 at {@code centre}, 0 at {@code reach} away and beyond. */
    private static float bell(float x, float centre, float reach) {
        float t = Math.abs(x - centre) / reach;
        if (!(t < 1F)) {
            return 0F;
        }
        // For example, t = 0.5 gives cos²(π/4) = 0.5; the negated test above also maps a NaN
        // distance to zero.
        float c = (float) Math.cos(Math.PI / 2.0 * t);
        return c * c;
    }

    private static float clampSize(float size) {
        // Unlike FigureSizes' clamp, a non-finite size becomes 0 here, which switches the lobe
        // off.
        return Float.isFinite(size) ? Math.max(0F, Math.min(1F, size)) : 0F;
    }

    private static float clampOffset(float d) {
        // For example, 9 becomes 6 and NaN becomes 0, so a bad offset leaves the lobe at rest.
        return Float.isFinite(d) ? Math.max(-OFFSET_LIMIT, Math.min(OFFSET_LIMIT, d)) : 0F;
    }

    /** Smoothstep over {@code 0..1}, clamped. */
    private static float smooth(float t) {
        t = t < 0F ? 0F : t > 1F ? 1F : t;
        // t = 0.4 gives 0.352 and t = 0.5 gives 0.5; the slope is zero at both ends.
        return t * t * (3F - 2F * t);
    }
}
