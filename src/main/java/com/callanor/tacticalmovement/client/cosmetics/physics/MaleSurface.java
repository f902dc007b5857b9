/*
 * Computes bump heights for muscle detail on a body surface, each as a function of a horizontal
 * coordinate s, a row and a muscle amount m clamped to [0,1]. Chest height is built from
 * hand-shaped pec, ab and oblique profiles mirrored about s=0. Back, leg and arm heights sample
 * fixed elliptical Dome lobes, either single or as mirrored pairs. Overlapping parts are joined
 * with a smooth maximum, and chestCrease samples chest on a ring to find valleys. Each public
 * method taking coordinates returns 0 when s or the row is not finite.
 */
package com.callanor.tacticalmovement.client.cosmetics.physics;

public final class MaleSurface {
    private MaleSurface() {}

    /** Elliptical muscle bump with separate upward/downward reach and a height that grows with muscle. */
    record Dome(float cx, float cy, float ax, float ayUp, float ayDown, float base, float perMuscle, float p, float q) {
        /**
         * Height grows linearly with muscle; GLUTES, for example, gives 0.34 at m=0 and 0.74 at
         * m=1.
         */
        float height(float m) { return this.base + this.perMuscle * m; }
    }

    static final float PEC_BASE = 0.25F;
    static final float PEC_MUSCLE = 0.5F;
    static final float PEC_TOP = 0.4F;
    static final float PEC_EDGE = 5.0F;
    static final float PEC_EDGE_RISE = 1.5F;
    static final float PEC_EDGE_OUT = 2.4F;
    static final float PEC_SHELF = 0.8F;
    static final float PEC_GROOVE = 0.4F;
    static final float PEC_GROOVE_W = 0.5F;
    static final float PEC_REACH = 4.1F;
    static final float PEC_FADE = 1.0F;
    static final float ABS_BASE = 0.1F;
    static final float ABS_MUSCLE = 0.24F;
    static final float PLANE_W = 2.5F;
    static final float PLANE_V_ROW = 8.8F;
    static final float PLANE_V_W = 1.2F;
    static final float PLANE_END = 11.6F;
    /**
     * Row centres of the three horizontal ab grooves read by stomach; ABS_ROW_DEPTH scales each
     * one, so the lowest groove is half as deep.
     */
    static final float[] ABS_ROWS = new float[]{6.5F, 8.0F, 9.5F};
    static final float[] ABS_ROW_DEPTH = new float[]{1.0F, 1.0F, 0.5F};
    static final float ABS_GROOVE_V = 0.6F;
    static final float ABS_GROOVE_W = 0.45F;
    static final float ABS_GROOVE_H = 0.6F;
    static final float ABS_GROOVE_HW = 0.42F;
    static final float OBL_BASE = 0.04F;
    static final float OBL_MUSCLE = 0.16F;
    static final float OBL_GAP = 0.55F;
    static final float OBL_TOP = 6.2F;
    static final float OBL_OUT = 5.2F;
    /**
     * Assigned in the static block at the end: centre (cx, cy), half-width ax, upward and downward
     * half-heights, base height and per-muscle gain, then falloff exponents p and q.
     */
    static final Dome UPPER_BACK;
    static final Dome GLUTES;
    static final Dome QUADS;
    static final Dome CALVES;
    static final Dome BICEPS;
    static final Dome TRICEPS;
    static final float TORSO_ROWS = 12.0F;
    static final float LEG_OFFSET = 2.0F;
    static final float CREASE_R = 0.6F;
    static final float CREASE_DEPTH = 0.18F;

    public static float chest(float s, float row, float m) {
        if (!Float.isFinite(s) || !Float.isFinite(row)) {
            return 0.0F;
        }
        // Taking the absolute value of s makes the chest symmetric; ab and oblique heights add,
        // then blend with the pec through smax.
        float mm = clamp(m);
        float a = Math.abs(s);
        return smax(pec(a, row, mm), stomach(a, row, mm) + obliques(a, row, mm));
    }

    static float pecEdge(float a) {
        // Lower pec boundary row: 4.65 on the centreline, easing to 5.0 by a=1.2, then falling to
        // 3.5 at a=4.6 and beyond as t reaches 1, so the lower edge rises toward the side.
        float t = clamp01((a - (4.6F - PEC_EDGE_OUT)) / PEC_EDGE_OUT);
        return PEC_EDGE - 0.35F * (1.0F - smooth(a / 1.2F)) - PEC_EDGE_RISE * t * t;
    }

    private static float pec(float a, float row, float m) {
        float edge = pecEdge(a);
        // up climbs from row 0.4 to edge-1.1 and equals exactly 1 at t=1; the max below lets the
        // outer pec (a past 2.8) rise earlier near the top rows.
        float t = clamp01((row - PEC_TOP) / (edge - 0.7F - PEC_TOP));
        float up = t * (1.6F - 0.6F * t);
        up = Math.max(up, 0.7F * smooth((a - 2.8F) / 1.4F) * smooth((row - 0.1F) / 0.9F));
        // down is 1 above row edge-0.35 and falls to 0 by row edge+0.45.
        float d = clamp01((row - (edge - 0.35F)) / PEC_SHELF);
        float down = 1.0F - (float)Math.pow(d, 1.7);
        // out fades the pec between a=4.1 and 5.1, full adds up to 15% peaking at a=2.2, and
        // groove cuts height by 40% on the centreline.
        float out = 1.0F - smooth((a - PEC_REACH) / PEC_FADE);
        float full = 0.85F + 0.15F * bell(a - 2.2F, 2.4F);
        float groove = 1.0F - PEC_GROOVE * (float)Math.exp(-(a / PEC_GROOVE_W) * (a / PEC_GROOVE_W));
        return (PEC_BASE + PEC_MUSCLE * m) * up * down * out * full * groove;
    }

    static float planeWidth(float row) {
        // Ab plane half-width is 2.5 down to row 8.8 and narrows to 1.2 once the row passes about
        // 11.2.
        return PLANE_W + (PLANE_V_W - PLANE_W) * smooth((row - PLANE_V_ROW) / (PLANE_END - 0.4F - PLANE_V_ROW));
    }

    private static float stomach(float a, float row, float m) {
        float w = planeWidth(row);
        // lat fades across a from w-0.35 to w+0.35; top and bot fade in over rows 3.6 to 4.8 and
        // out over rows 10.3 to 11.6.
        float lat = 1.0F - smooth((a - (w - 0.35F)) / 0.7F);
        float top = smooth((row - 3.6F) / 1.2F);
        float bot = 1.0F - smooth((row - (PLANE_END - 1.3F)) / 1.3F);
        float v = lat * top * bot;
        if (v <= 0.0F) {
            return 0.0F;
        } else {
            // Vertical center groove plus horizontal grooves between the ab rows
            float g = ABS_GROOVE_V * (float)Math.exp(-(a / ABS_GROOVE_W) * (a / ABS_GROOVE_W));

            for(int i = 0; i < ABS_ROWS.length; ++i) {
                float dr = (row - ABS_ROWS[i]) / ABS_GROOVE_HW;
                g += ABS_GROOVE_H * ABS_ROW_DEPTH[i] * (float)Math.exp(-dr * dr);
            }

            // Grooves add into g and the factor clamps at zero: at a=0, row=6.5, g is about 1.2,
            // so the crossing of the centre groove and the first row groove is flat at 0.
            return (ABS_BASE + ABS_MUSCLE * m) * v * Math.max(0.0F, 1.0F - g);
        }
    }

    private static float obliques(float a, float row, float m) {
        float w = planeWidth(row);
        // Obliques start 0.25 outside the ab plane edge and end between a=4.4 and 5.2, fading in
        // from row 6.2 and out from row 10.3.
        float in = smooth((a - (w + OBL_GAP - 0.3F)) / 0.6F);
        float out = 1.0F - smooth((a - (OBL_OUT - 0.8F)) / 0.8F);
        float v = smooth((row - OBL_TOP) / 1.2F) * (1.0F - smooth((row - (PLANE_END - 1.3F)) / 1.3F));
        return (OBL_BASE + OBL_MUSCLE * m) * in * out * v;
    }

    public static float chestCrease(float s, float row, float m) {
        if (!Float.isFinite(s) || !Float.isFinite(row)) {
            return 0.0F;
        }
        // Compare the height against the mean of eight samples on a ring around the point
        float r = CREASE_R;
        float q = CREASE_R * 0.7071F;
        float mean = (chest(s + r, row, m) + chest(s - r, row, m) + chest(s, row + r, m) + chest(s, row - r, m) + chest(s + q, row + q, m) + chest(s - q, row + q, m) + chest(s + q, row - q, m) + chest(s - q, row - q, m)) / 8.0F;
        // Positive only where the point lies below its ring mean; a dip of 0.18 or more gives 1, a
        // bump gives 0. Each call evaluates chest nine times.
        return clamp01((mean - chest(s, row, m)) / CREASE_DEPTH);
    }

    public static float back(float s, float row, float m) {
        if (Float.isFinite(s) && Float.isFinite(row)) {
            float mm = clamp(m);
            return smax(pair(UPPER_BACK, s, row, mm), pair(GLUTES, s, row, mm));
        } else {
            return 0.0F;
        }
    }

    public static float legFront(float s, float legRow, float m) {
        return Float.isFinite(s) && Float.isFinite(legRow) ? dome(QUADS, s, legRow, clamp(m)) : 0.0F;
    }

    public static float legBack(float s, float legRow, boolean right, float m) {
        if (Float.isFinite(s) && Float.isFinite(legRow)) {
            float mm = clamp(m);
            float glute = 0.0F;
            // The glute is sampled only on the leg's own side: the right leg when s is at least
            // -2.001, the left when s is at most 2.001.
            if (right ? !(s < -2.001F) : !(s > 2.001F)) {
                // Shifting s by 2 and the row by 12 maps leg coordinates into the torso frame,
                // where the glute centres sit at row 11.4.
                glute = pair(GLUTES, right ? s + LEG_OFFSET : s - LEG_OFFSET, TORSO_ROWS + legRow, mm);
            }

            return smax(glute, dome(CALVES, s, legRow, mm));
        } else {
            return 0.0F;
        }
    }

    public static float armFront(float s, float row, float m) {
        return Float.isFinite(s) && Float.isFinite(row) ? dome(BICEPS, s, row, clamp(m)) : 0.0F;
    }

    public static float armBack(float s, float row, float m) {
        return Float.isFinite(s) && Float.isFinite(row) ? dome(TRICEPS, s, row, clamp(m)) : 0.0F;
    }

    public static float maxHeight() {
        // Starts from the full-muscle pec scale 0.75 and the summed ab and oblique scale 0.54; no
        // dome exceeds 0.74 at m=1, so the result is 0.75.
        float h = Math.max(PEC_BASE + PEC_MUSCLE, ABS_BASE + ABS_MUSCLE + OBL_BASE + OBL_MUSCLE);

        for(Dome d : new Dome[]{UPPER_BACK, GLUTES, QUADS, CALVES, BICEPS, TRICEPS}) {
            h = Math.max(h, d.height(1.0F));
        }

        return h;
    }

    static void glutePeak(float m, float[] out) {
        peak(GLUTES, m, out);
    }

    static void upperBackPeak(float m, float[] out) {
        peak(UPPER_BACK, m, out);
    }

    /**
     * out needs at least three slots and receives the lobe centre at +cx, its row and its height
     * at the clamped muscle amount.
     */
    private static void peak(Dome d, float m, float[] out) {
        out[0] = d.cx();
        out[1] = d.cy();
        out[2] = d.height(clamp(m));
    }

    private static float pair(Dome d, float s, float row, float m) {
        // The mirrored lobe uses s+cx, so a point at s=-cx lands on its centre.
        return smax(lobe(d, s - d.cx(), row - d.cy(), m), lobe(d, s + d.cx(), row - d.cy(), m));
    }

    private static float dome(Dome d, float s, float row, float m) {
        return lobe(d, s - d.cx(), row - d.cy(), m);
    }

    private static float lobe(Dome d, float ds, float dr, float m) {
        // Rows above the centre (dr<0) use ayUp and rows below use ayDown, giving a lopsided
        // ellipse.
        float ay = dr < 0.0F ? d.ayUp() : d.ayDown();
        float u = ds / d.ax();
        float v = dr / ay;
        float r2 = u * u + v * v;
        // Points on or outside the ellipse, or NaN distances, give 0.
        if (!(r2 < 1.0F)) {
            return 0.0F;
        } else {
            // Falloff (1 - r^p)^q inside the ellipse
            float rp = (float)Math.pow(r2, d.p() / 2.0F);
            // Example: QUADS at ds=0, dr=1.3 gives v=0.5, r2=0.25, rp about 0.19, (0.81)^1.3 about
            // 0.76, times 0.62 at m=1, roughly 0.47.
            return d.height(m) * (float)Math.pow(1.0F - rp, d.q());
        }
    }

    /** Smooth maximum of two non-negative heights (6-norm). */
    private static float smax(float a, float b) {
        // A non-positive input drops out, so an empty lobe never lowers the other; two heights of
        // 0.5 blend to about 0.56.
        if (a <= 0.0F) {
            return Math.max(0.0F, b);
        } else if (b <= 0.0F) {
            return a;
        } else {
            double a6 = Math.pow(a, 6.0);
            double b6 = Math.pow(b, 6.0);
            return (float)Math.pow(a6 + b6, 1.0 / 6.0);
        }
    }

    private static float clamp01(float t) {
        return t < 0.0F ? 0.0F : (t > 1.0F ? 1.0F : t);
    }

    private static float smooth(float t) {
        t = clamp01(t);
        // Smoothstep 3t²-2t³ on the clamped t: 0 at t≤0, 1 at t≥1, 0.5 at t=0.5.
        return t * t * (3.0F - 2.0F * t);
    }

    private static float bell(float x, float reach) {
        // Squared-cosine falloff: 1 at x=0, 0.5 at half the reach, 0 at or beyond the reach.
        float t = Math.abs(x) / reach;
        if (!(t < 1.0F)) {
            return 0.0F;
        } else {
            float c = (float)Math.cos(Math.PI / 2.0 * t);
            return c * c;
        }
    }

    public static float clamp(float m) {
        // Non-finite muscle falls back to 0.5; finite values clamp to [0,1].
        return !Float.isFinite(m) ? 0.5F : Math.max(0.0F, Math.min(1.0F, m));
    }

    static {
        UPPER_BACK = new Dome(2.1F, 3.4F, 3.1F, 2.6F, 4.4F, 0.14F, 0.34F, 3.4F, 1.6F);
        GLUTES = new Dome(1.9F, 11.4F, 2.35F, 2.8F, 2.6F, 0.34F, 0.4F, 2.4F, 1.4F);
        QUADS = new Dome(0.0F, 3.4F, 1.75F, 3.0F, 2.6F, 0.32F, 0.3F, 2.4F, 1.3F);
        CALVES = new Dome(0.0F, 8.0F, 1.7F, 1.8F, 3.2F, 0.18F, 0.42F, 2.4F, 1.4F);
        BICEPS = new Dome(0.0F, 4.4F, 1.7F, 1.9F, 1.6F, 0.1F, 0.38F, 2.2F, 1.6F);
        TRICEPS = new Dome(0.0F, 4.2F, 1.8F, 1.8F, 1.9F, 0.08F, 0.28F, 2.2F, 1.6F);
    }
}
