/*
 * Computes the row-by-row shape of a blocky body, with rows running 0 to 12, and exposes it as
 * PartMesh.Profile objects giving width and depth scales and corner radii. Human shapes come from
 * bell and smoothstep curves or from (row, value) stop tables read by profile; non-human shapes
 * are unit scale with square corners. Limb profiles are layered wrappers: joined blends the inner
 * corners in from square, domed adds a closing arm tip through armDome, and rounded replaces a
 * leg's radii. Male precomputes these wrappers once per build and caches each build by muscle
 * rounded to the hundredth.
 */
package com.callanor.tacticalmovement.client.cosmetics.physics;

/**
 * Body shape expressed through the {@link PartMesh.Profile} contract: per-row
 * width, depth and corner radii for the torso, head, arms and legs, plus a
 * muscle-parameterised {@link Male} build.
 */
public final class BodyProfile {

    private BodyProfile() {
    }

    public static final float CORNER = 0.80f;
    public static final float HEAD_CORNER = 1.20f;
    public static final float ARM_CORNER = 0.60f;
    public static final float LEG_CORNER = 0.80f;
    /** Rows over which a limb's inner corner blends in from square. */
    public static final float JOIN_CORNER_ROWS = 4.0f;
    /** Rows from the arm tip over which the dome closes. */
    public static final float ARM_DOME_ROWS = 2.5f;
    /** Share of the arm's width the dome pulls in at the tip. */
    public static final float ARM_DOME_OUT = 0.40f;
    /**
     * Depth-shrink weights used by armDome: BACK where the point's z is positive, FRONT where it
     * is zero or negative.
     */
    public static final float ARM_DOME_BACK = 0.39f;
    public static final float ARM_DOME_FRONT = 0.08f;
    /** Depth weight of the dome on the inner side of the arm. */
    public static final float ARM_DOME_INNER = 0.27f;
    /**
     * Radius that every leg corner reaches by row 4 in rounded.
     */
    public static final float LEG_ROUND = 1.40f;

    /**
     * Human width dips by up to 14% around row 7.5; the bell is zero at rows 3 and 12 and beyond.
     * It also rises by up to 6% over rows 8.5 to 11.5. At v=7.5, bell=1 and the smooth term is 0,
     * giving 0.86. At v=12, bell=0 and smooth=1, giving 1.06.
     */
    public static float width(float v, boolean human) {
        if (!human) {
            return 1.0f;
        }
        return 1.0f - 0.14f * bell(v, 7.5f, 4.5f) + 0.06f * smooth((v - 8.5f) / 3.0f);
    }

    /**
     * Same curve shape as width with gentler weights: 0.93 at v=7.5 and 1.04 at v=12.
     */
    public static float depth(float v, boolean human) {
        if (!human) {
            return 1.0f;
        }
        return 1.0f - 0.07f * bell(v, 7.5f, 4.5f) + 0.04f * smooth((v - 8.5f) / 3.0f);
    }

    /**
     * Maps a point on the torso box outline (x in [-4, 4], z in [-2, 2]) at the
     * given row onto the shaped cross-section, rounding the corners for humans.
     */
    public static void crossSection(float x, float z, float v, boolean human, float[] out) {
        // Input x and z are normalised against the unshaped 8x4 outline, then rescaled to this
        // row's half-extents.
        float hw = 4.0f * width(v, human);
        float hd = 2.0f * depth(v, human);
        float sx = x / 4.0f * hw;
        float sz = z / 2.0f * hd;
        if (!human) {
            out[0] = sx;
            out[1] = sz;
            return;
        }
        // The radius is capped at half the smaller half-extent so the arc fits inside the section.
        float rc = Math.min(CORNER, Math.min(hw, hd) * 0.5f);
        float ax = Math.abs(sx);
        float az = Math.abs(sz);
        // Points on the front and back faces are detected from the original z, not the scaled one.
        // Only these points are bent along x; points on the side faces are bent along z.
        boolean onFrontBack = Math.abs(Math.abs(z) - 2.0f) < 0.0001f;
        if (onFrontBack && ax > hw - rc) {
            // t runs from 0 where the arc starts to π/4 at the box corner. Front points and side
            // points therefore each cover half of the quarter arc and land on the same 45° point
            // when ax=hw or az=hd. At ax=hw-rc, t=0 gives exactly (hw-rc, hd), so the flat face
            // joins the arc without a step.
            double t = (ax - (hw - rc)) / rc * Math.PI / 4.0;
            out[0] = Math.signum(sx) * (float) (hw - rc + rc * Math.sin(t));
            out[1] = Math.signum(sz) * (float) (hd - rc + rc * Math.cos(t));
            return;
        }
        if (!onFrontBack && az > hd - rc) {
            double t = (az - (hd - rc)) / rc * Math.PI / 4.0;
            out[0] = Math.signum(sx) * (float) (hw - rc + rc * Math.cos(t));
            out[1] = Math.signum(sz) * (float) (hd - rc + rc * Math.sin(t));
            return;
        }
        out[0] = sx;
        out[1] = sz;
    }

    /** Torso width at the hip row. */
    public static float hipWidth(boolean human) {
        // For humans this is 1.06, as traced in width.
        return width(12.0f, human);
    }

    public static float legWidth(float v, boolean human) {
        // The first stop is the torso's width at row 12, so a human leg starts as wide as the hip
        // row.
        return human ? profile(v, new float[] {
                0.00f, hipWidth(true),
                3.00f, 1.00f,
                6.00f, 0.90f,
                8.00f, 0.95f,
                12.0f, 0.80f,
        }) : 1.0f;
    }

    public static float legDepth(float v, boolean human) {
        // Starts from the torso's depth at row 12 (1.04 for humans).
        return human ? profile(v, new float[] {
                0.00f, depth(12.0f, true),
                3.00f, 1.00f,
                6.00f, 0.90f,
                8.00f, 1.00f,
                12.0f, 0.85f,
        }) : 1.0f;
    }

    public static float armWidth(float v, boolean human) {
        return human ? profile(v, new float[] {
                0.00f, 1.00f,
                6.00f, 0.90f,
                12.0f, 0.85f,
        }) : 1.0f;
    }

    public static PartMesh.Profile head(boolean human) {
        // Heads have constant unit scale; only the corner radius differs between human and
        // non-human.
        return constant(human ? HEAD_CORNER : 0f);
    }

    public static PartMesh.Profile arm(boolean human, boolean right) {
        // Non-human arms pass full=0 and have a base radius of 0, so every corner stays square and
        // no dome is added.
        PartMesh.Profile base = joined(arm(human), right, human ? ARM_CORNER : 0f);
        if (!human) {
            return base;
        }
        return domed(base, right);
    }

    public static PartMesh.Profile leg(boolean human, boolean right) {
        if (!human) {
            // Human legs skip joined; rounded sets every corner radius itself.
            return joined(leg(false), right, 0f);
        }
        return rounded(leg(true), right);
    }

    /**
     * Rounds only the limb's inner vertical corners, blending in from square over
     * the first {@link #JOIN_CORNER_ROWS} rows; the outer corners keep the base radius.
     */
    private static PartMesh.Profile joined(final PartMesh.Profile base, final boolean right, final float full) {
        return new PartMesh.Profile() {
            @Override public float width(float v) { return base.width(v); }
            @Override public float depth(float v) { return base.depth(v); }
            @Override public float corner(float v) { return base.corner(v); }

            @Override
            public float corner(float v, boolean faceX, boolean faceZ) {
                // For a right limb the corners with faceX false take the blended radius; for a
                // left limb those with faceX true do. faceZ is ignored. At v=2, smooth(0.5)=0.5,
                // so an arm's blended corner is 0.30; from row 4 on it is the full value.
                boolean nearFace = right != faceX;
                if (nearFace) return full * smooth(v / JOIN_CORNER_ROWS);
                return base.corner(v);
            }
        };
    }

    public static PartMesh.Profile arm(final boolean human) {
        return new PartMesh.Profile() {
            @Override public float width(float v) { return armWidth(v, human); }
            // Depth reuses armWidth, so the arm scales by the same amount on both axes.
            @Override public float depth(float v) { return armWidth(v, human); }
            @Override public float corner(float v) { return human ? ARM_CORNER : 0f; }
        };
    }

    public static PartMesh.Profile leg(boolean human) {
        return new PartMesh.Profile() {
            @Override public float width(float v) { return legWidth(v, human); }
            @Override public float depth(float v) { return legDepth(v, human); }
            @Override public float corner(float v) { return human ? LEG_CORNER : 0f; }
        };
    }

    public static PartMesh.Profile torso(boolean human) {
        return new PartMesh.Profile() {
            @Override public float width(float v) { return BodyProfile.width(v, human); }
            @Override public float depth(float v) { return BodyProfile.depth(v, human); }
            @Override public float corner(float v) { return human ? CORNER : 0f; }
        };
    }

    /**
     * Male body profile with one build axis, {@code muscle} from 0 to 1.
     */
    public static final class Male {
        /**
         * Matches the first leg-width stop, so hipWidth agrees with the leg's top row.
         */
        public static final float HIP = 0.97f;
        public static final float HIP_DEPTH = 1.00f;

        /** One cached build per hundredth of muscle. */
        private static final Male[] CACHE = new Male[101];

        public final float muscle;

        private final float[] widthRows;
        private final float[] depthRows;
        private final float[] legWidthRows;
        private final float[] legDepthRows;
        private final float[] armRows;

        private final PartMesh.Profile torso;
        private final PartMesh.Profile armR;
        private final PartMesh.Profile armL;
        private final PartMesh.Profile legR;
        private final PartMesh.Profile legL;

        public static Male of(float muscle) {
            // The build is made with the quantised i/100, not the argument, so requests that round
            // to the same hundredth share one instance.
            int i = Math.round(MaleSurface.clamp(muscle) * 100f);
            Male male = CACHE[i];
            if (male == null) { male = new Male(i / 100f); CACHE[i] = male; }
            return male;
        }

        private Male(float m) {
            this.muscle = m;

            // Stops are (row, value) pairs read by profile. At m=1 the waist stop at 8.5 becomes
            // 0.89; at m=0 it is 0.93.
            this.widthRows = new float[]{
                0.00f, 1.00f,
                3.50f, 1.00f,
                8.50f, 0.93f - 0.04f * m,
                12.0f, 0.97f,
            };
            this.depthRows = new float[]{
                0.00f, 1.00f,
                4.00f, 1.00f + 0.03f * m,
                8.50f, 0.95f - 0.02f * m,
                12.0f, 1.00f,
            };
            this.legWidthRows = new float[] {
                0.00f, HIP,
                6.00f, 0.90f + 0.02f * m,
                8.00f, 0.95f + 0.04f * m,
                12.0f, 0.84f,
            };
            this.legDepthRows = new float[] {
                0.00f, HIP_DEPTH,
                6.00f, 0.90f,
                8.00f, 0.98f + 0.03f * m,
                12.0f, 0.86f,
            };
            this.armRows = new float[] {
                0.00f, 1.00f,
                6.00f, 0.90f + 0.03f * m,
                8.00f, 0.95f + 0.05f * m,
                12.0f, 0.86f,
            };

            // The anonymous classes call through self because an unqualified width(v) inside them
            // would resolve to their own override and recurse.
            final Male self = this;
            this.torso = new PartMesh.Profile() {
                @Override public float width(float v) { return self.width(v); }
                @Override public float depth(float v) { return self.depth(v); }
                @Override public float corner(float v) { return CORNER; }
            };

            final PartMesh.Profile arm = new PartMesh.Profile() {
                @Override public float width(float v) { return self.armWidth(v); }
                @Override public float depth(float v) { return self.armWidth(v); }
                @Override public float corner(float v) { return ARM_CORNER; }
            };
            // Left and right arms differ only in which corners get the inner blend and which way
            // armDome pulls.
            this.armR = domed(joined(arm, true, ARM_CORNER), true);
            this.armL = domed(joined(arm, false, ARM_CORNER), false);

            PartMesh.Profile leg = new PartMesh.Profile() {
                @Override public float width(float v) { return self.legWidth(v); }
                @Override public float depth(float v) { return self.legDepth(v); }
                @Override public float corner(float v) { return LEG_CORNER; }
            };
            this.legR = rounded(leg, true);
            this.legL = rounded(leg, false);
        }

        public float width(float v) { return profile(v, widthRows); }
        public float depth(float v) { return profile(v, depthRows); }
        /**
         * Constant HIP (0.97), which equals widthRows at row 12.
         */
        public float hipWidth() { return HIP; }
        public float legWidth(float v) { return profile(v, legWidthRows); }
        public float legDepth(float v) { return profile(v, legDepthRows); }
        public float armWidth(float v) { return profile(v, armRows); }

        public PartMesh.Profile torso() { return torso; }
        /**
         * Every build shares the same static human head.
         */
        public PartMesh.Profile head() { return HUMAN_HEAD; }
        public PartMesh.Profile arm(boolean right) { return right ? armR : armL; }
        public PartMesh.Profile leg(boolean right) { return right ? legR : legL; }
    }

    private static final PartMesh.Profile HUMAN_HEAD = head(true);

    private static PartMesh.Profile constant(final float corner) {
        return new PartMesh.Profile() {
            @Override public float width(float v) { return 1f; }
            @Override public float depth(float v) { return 1f; }
            @Override public float corner(float v) { return corner; }
        };
    }

    /**
     * Ascending multi-stop curve, smoothstepped between stops and held at the ends.
     */
    private static float profile(float v, float[] rows) {
        // rows holds (position, value) pairs whose positions must strictly ascend, or t divides by
        // zero. Below the first position the first value is held, and above the last the last
        // value is held. For armWidth at v=3: t=0.5, smoothstep 0.5, giving 1.0 + (0.9-1.0)×0.5 =
        // 0.95.
        if (v <= rows[0]) return rows[1];
        for (int i = 2; i < rows.length; i += 2) {
            if (v <= rows[i]) {
                float t = (v - rows[i - 2]) / (rows[i] - rows[i - 2]);
                return rows[i - 1] + (rows[i + 1] - rows[i - 1]) * t * t * (3f - 2f * t);
            }
        }
        return rows[rows.length - 1];
    }

    /** Cosine-squared bump centred on {@code centre}, zero at {@code reach} and beyond. */
    private static float bell(float v, float centre, float reach) {
        float t = Math.abs(v - centre) / reach;
        // Written as !(t < 1f) so that a NaN distance also returns 0.
        if (!(t < 1f)) {
            return 0f;
        }
        float c = (float) Math.cos(Math.PI / 2.0 * t);
        return c * c;
    }

    private static float smooth(float t) {
        // The input is clamped to [0,1] first, so rows outside a blend range hold its end value;
        // smooth(0.5)=0.5.
        t = t < 0f ? 0f : t > 1f ? 1f : t;
        return t * t * (3f - 2f * t);
    }

    /**
     * Wraps an arm profile so its last {@link #ARM_DOME_ROWS} rows close into a
     * rounded tip via {@link #armDome}; everything else is passed through.
     */
    private static PartMesh.Profile domed(final PartMesh.Profile base, final boolean right) {
        // Passes shape and corners through and adds the domeRows and dome hooks, which return
        // ARM_DOME_ROWS and forward to armDome.
        return new PartMesh.Profile() {
            @Override public float width(float v) { return base.width(v); }
            @Override public float depth(float v) { return base.depth(v); }
            @Override public float corner(float v) { return base.corner(v); }
            @Override public float corner(float v, boolean faceX, boolean faceZ) {
                return base.corner(v, faceX, faceZ);
            }
            @Override public float domeRows() { return ARM_DOME_ROWS; }
            @Override public void dome(float rows, float halfW, float halfD, float[] xz) {
                armDome(rows, halfW, halfD, xz, right);
            }
        };
    }

    /**
     * Pulls a cross-section point toward the arm's inner side and shrinks its
     * depth, more so toward the outer side and on the back, scaled by {@code rows}.
     */
    static void armDome(float rows, float halfWidth, float halfDepth, float[] xz, boolean right) {
        // Non-positive rows or extents, including NaN, leave the point unchanged. shape grows with
        // rows up to 1.
        if (!(rows > 0f && halfWidth > 0f && halfDepth > 0f)) return;
        float shape = rows < 1f ? rows : 1f;
        float in = right ? 1f : -1f;
        // mirroredX mirrors x so both arms work in one frame. across is 0 at mirroredX=-halfWidth and 1 at
        // mirroredX=+halfWidth.
        float mirroredX = xz[0] * in;
        float across = (mirroredX + halfWidth) / (2f * halfWidth);
        across = across < 0f ? 0f : across > 1f ? 1f : across;
        float front = ARM_DOME_INNER + (1f - ARM_DOME_INNER) * smooth(across);
        float drop = front * (xz[1] > 0f ? ARM_DOME_BACK : ARM_DOME_FRONT);
        float out = 1f - ARM_DOME_OUT * shape;
        float depth = 1f - 2f * drop * shape;
        // The -halfWidth edge stays fixed and other points scale toward it. With shape=1, out=0.6,
        // so mirroredX=+halfWidth maps to 0.2·halfWidth. At mirroredX=+halfWidth with z>0, drop=0.39 and
        // depth=0.22; with z≤0 depth is 0.84.
        xz[0] = (-halfWidth + (mirroredX + halfWidth) * out) * in;
        xz[1] *= depth;
    }

    /**
     * Rounds a leg's corners from {@link #LEG_CORNER} (inner corners from square)
     * up to {@link #LEG_ROUND} over the first four rows.
     */
    private static PartMesh.Profile rounded(final PartMesh.Profile base, final boolean right) {
        return new PartMesh.Profile() {
            @Override public float width(float v) { return base.width(v); }
            @Override public float depth(float v) { return base.depth(v); }
            // Runs from 0.8 at v=0 to 1.4 at v≥4; at v=2 it is 1.1.
            @Override public float corner(float v) { return LEG_CORNER + (LEG_ROUND - LEG_CORNER) * smooth(v / 4f); }
            @Override public float corner(float v, boolean faceX, boolean faceZ) {
                // Corners with right==faceX start at LEG_CORNER and the rest start at 0, which are
                // the corners joined treats as inner. All reach LEG_ROUND by row 4; at v=2 the two
                // sets are 1.1 and 0.7.
                return (right == faceX ? LEG_CORNER : 0f) + (LEG_ROUND - (right == faceX ? LEG_CORNER : 0f)) * smooth(v / 4f);
            }
        };
    }
}
