/*
 * Builds and emits a deformable tube mesh. Its cross-section starts as the perimeter of a w-by-d
 * box, sampled into a ring of points and repeated over rows that step along y. build fills the
 * position, normal, push-direction and crease arrays from an optional Profile and optional
 * Heights, then smooths the normals. Every emitter reads those arrays, so build has to run first
 * for them to see a shape. The emitters write four-vertex quads to a Sink: side strips, end caps,
 * a variant routed through a Placer with per-vertex colour, and voxel walls between two offset
 * layers wherever texel opacity changes. All buffers are allocated once, in the constructor or
 * lazily, and reused, so every call on an instance shares the same scratch state.
 */
package com.callanor.tacticalmovement.client.cosmetics.physics;

import java.util.Arrays;

/**
 * A closed tube drawn as its own mesh: rows of rings walked around a box cross-section, which a
 * {@link Profile} can scale, round and dome and {@link Heights} can push outward per frame.
 */
public final class PartMesh {

    /** The shape function: per-row section shares, corner radii and optional dome. */
    public interface Profile {
        /** Row → share of the box width (clamped 0.2..3). */
        float width(float row);

        /** Row → share of the box depth (clamped 0.2..3). */
        float depth(float row);

        /** Row → corner radius (0 = sharp corner). */
        float corner(float row);

        /** Per-corner variant; the default ignores the corner. */
        default float corner(float row, boolean right, boolean back) {
            return corner(row);
        }

        /** Rows from the top that get domed; 0 disables the dome. */
        default float domeRows() {
            return 0.0F;
        }

        /** Moves a ring point {@code xz} for dome amount {@code c}. */
        default void dome(float c, float hw, float hd, float[] xz) {}
    }

    /** The follow function: the outward displacement applied this frame. */
    public interface Heights {
        /** One side's displacement; the mesh sums {@code front + back}. */
        float front(float s, float row);
        /**
         * s is the signed arc distance from the back-face centre sample; front() gets it from the
         * front-face centre. A NaN or non-positive sum of the two leaves the vertex unpushed.
         */
        float back(float s, float row);

        /** Optional along-ring / along-row shift. */
        default boolean shifts() { return false; }
        /**
         * out[0] is a shift along the ring tangent and out[1] is added to the row (y). pushHeights
         * calls this only when shifts() is true, sums the front and back results, and ignores
         * non-finite or all-zero sums.
         */
        default void shift(float s, float row, boolean front, float[] out) { out[0] = 0; out[1] = 0; }

        default int version() { return 0; }

        /** Optional crease factor per vertex. */
        default boolean creases() { return false; }
        /**
         * Called only when creases() is true. The front and back values are summed, and the sum is
         * clamped to 0..1, with NaN or non-positive becoming 0.
         */
        default float crease(float s, float row, boolean front) { return 0F; }
    }

    /**
     * Receives emitted vertices. Every emitter calls it in groups of four that form one quad; cap
     * quads repeat the centre vertex as their last two corners.
     */
    public interface Sink {
        void vertex(float x, float y, float z, float nx, float ny, float nz, float u, float v);
    }

    /** Transform hook: maps a position and normal to six output floats. */
    public interface Placer { void place(float x, float y, float z, float nx, float ny, float nz, float[] out6); }

    /** A {@link Sink} that accepts per-vertex packed colour. */
    public interface ColorSink extends Sink {
        void vertex(float x, float y, float z, float nx, float ny, float nz, float u, float v, int color);
        @Override default void vertex(float x, float y, float z, float nx, float ny, float nz, float u, float v) {
            // The uncoloured overload forwards with every colour bit set, so a plain emit through
            // a ColorSink still gets a colour value.
            vertex(x, y, z, nx, ny, nz, u, v, 0xFFFFFFFF);
        }
    }

    /**
     * A {@link ColorSink} for mirrored parts: while mirror is set it collects each quad and hands
     * its vertices to put as 3, 2, 1, 0, flipping the winding that mirroring reversed. It expects
     * vertices in groups of four; the owner resets quad when a part starts.
     */
    public abstract static class MirrorSink implements ColorSink {
        public boolean mirror;
        public int quad;
        /** One buffered quad: four vertices of eight floats, and their colours. */
        private final float[] q = new float[32];
        private final int[] qc = new int[4];

        @Override
        public void vertex(float x, float y, float z, float nx, float ny, float nz, float u, float v, int c) {
            if (!mirror) {
                put(x, y, z, nx, ny, nz, u, v, c);
                return;
            }
            int o = quad * 8;
            q[o] = x;
            q[o + 1] = y;
            q[o + 2] = z;
            q[o + 3] = nx;
            q[o + 4] = ny;
            q[o + 5] = nz;
            q[o + 6] = u;
            q[o + 7] = v;
            qc[quad] = c;
            if (++quad == 4) {
                quad = 0;
                for (int i = 3; i >= 0; i--) {
                    int p = i * 8;
                    put(q[p], q[p + 1], q[p + 2], q[p + 3], q[p + 4], q[p + 5], q[p + 6], q[p + 7], qc[i]);
                }
            }
        }

        /** Writes one vertex in its final order. */
        protected abstract void put(float x, float y, float z, float nx, float ny, float nz, float u, float v, int c);
    }

    /** A {@link Placer} that also supplies per-vertex colour. */
    public interface ColorPlacer extends Placer {
        /** The packed colour, queried once per placed vertex. */
        int color();
        /** Folds a crease factor (0..1) into the colour; the default ignores it. */
        default int crease(int color, float amount) { return color; }
    }

    /** Texel opacity test for voxel walls. */
    public interface Opacity {
        /** Whether the texel at (u, v) is opaque. */
        boolean opaque(int u, int v);
    }

    /**
     * Number of neighbour-averaging passes that every build applies to the normals.
     */
    public static final int NORMAL_SMOOTHING = 3;
    /**
     * Clamp range for w, d and length; see fixSize.
     */
    private static final float MIN_SIZE = 0.25F, MAX_SIZE = 32F;
    /**
     * Clamp range for the ring step and the row step.
     */
    private static final float MIN_STEP = 0.1F, MAX_STEP = 4F;
    /**
     * Corner radii are limited to this share of the smaller half-extent of the row's section, e.g.
     * hw=2, hd=1 gives a cap of 0.95.
     */
    public static final float CORNER_CAP = 0.95F;

    /**
     * rowStep is length/(rowCount-1), so the rows span the length exactly; frontSpan and sideSpan
     * are the ring spacing on the w and d faces.
     */
    private final float w, d, length, step, rowStep, frontSpan, sideSpan;
    /**
     * ring is the number of samples per row, 2*(nFront+nSide). Vertex i = r*ring + k addresses
     * every per-vertex array.
     */
    private final int nFront, nSide, ring, rowCount;

    // position / normal / smoothed normal, all [row*ring + k]
    private final float[] px, py, pz, nx, ny, nz, sx, sy, sz;
    /**
     * pushX and pushZ are per-vertex scratch for the current push or shift. arcLen holds
     * cumulative ring distance, with one extra entry holding the full perimeter.
     */
    private final float[] pushX, pushZ, arcLen;
    private final float[] placed;                          // Placer output, 6 floats per vertex
    private int[] placedColor;                             // ColorPlacer colours, null until used
    private float[] crease;                                // crease factor per vertex, null until used
    /**
     * Set on every build from heights.creases(); it gates all reads of crease, so stale values are
     * never returned after a non-creasing build.
     */
    private boolean creased;
    private final float[] uA, uB;                          // per-sample u scratch
    /**
     * Rings after profile and dome but before heights, so the reuse path in build can restart from
     * them.
     */
    private final float[] baseX, baseZ;                    // profiled rings before any push
    /**
     * Compared by reference, so a Profile object whose outputs change must be replaced by a new
     * object to force a full rebuild.
     */
    private Profile baseProfile;
    private boolean baseOk;
    /** Number of completed builds. */
    public int builds;
    /**
     * Vertical (row) shift per ring sample for the row being pushed; only meaningful within one
     * pushHeights call.
     */
    private final float[] shiftRow;                        // vertical shift per ring sample

    /** Square-step box. */
    public PartMesh(float w, float d, float length, float step) {
        // The row step equals the ring step.
        this(w, d, length, step, step);
    }

    /** Sizes clamp to 0.25..32 (a NaN size becomes 1); both steps clamp to 0.1..4. */
    public PartMesh(float w, float d, float length, float step, float rowStepWanted) {
        this.w = fixSize(w); this.d = fixSize(d); this.length = fixSize(length);
        // A NaN step, or one below 0.1, falls back to 0.25 rather than being clamped up; larger
        // steps are capped at 4.
        float st = Float.isNaN(step) || step < MIN_STEP ? 0.25F : Math.min(step, MAX_STEP);
        this.step = Math.max(st, MIN_STEP);
        // Samples per face edge, at least one. E.g. w=4, d=2, step=1 gives nFront=4, nSide=2, so
        // ring=12.
        this.nFront = Math.max(1, Math.round(this.w / this.step));
        this.nSide = Math.max(1, Math.round(this.d / this.step));
        // A bad row step falls back to the ring step rather than to 0.25.
        float rs = Float.isNaN(rowStepWanted) || rowStepWanted < MIN_STEP ? this.step : Math.min(rowStepWanted, MAX_STEP);
        // Rows are boundaries, hence the +1: length=6 with rs=1 gives 7 rows. With length=1 and
        // rs=4, round(0.25)+1=1 is raised to the minimum of 2.
        this.rowCount = Math.max(2, Math.round(this.length / rs) + 1);
        // Recomputed from the rounded count so the first and last rows sit at 0 and length
        // exactly.
        this.rowStep = this.length / (rowCount - 1);
        this.frontSpan = this.w / nFront;
        this.sideSpan = this.d / nSide;
        this.ring = 2 * (nFront + nSide);
        int n = rowCount * ring;
        this.px = new float[n]; this.py = new float[n]; this.pz = new float[n];
        this.nx = new float[n]; this.ny = new float[n]; this.nz = new float[n];
        this.sx = new float[n]; this.sy = new float[n]; this.sz = new float[n];
        this.pushX = new float[n]; this.pushZ = new float[n];
        // The push-direction arrays are declared with the build scratch but sized here, per
        // vertex.
        this.hdx = new float[n]; this.hdz = new float[n];
        this.arcLen = new float[ring + 1];
        this.placed = new float[n * 6];
        this.shiftRow = new float[ring];
        this.uA = new float[ring]; this.uB = new float[ring];
        this.baseX = new float[n]; this.baseZ = new float[n];
        // Depends only on the sample counts and spans, which are final, so it is computed once.
        arcLengths();
    }

    private static float fixSize(float v) {
        // NaN becomes 1, which lies inside the clamp range; infinities clamp to 0.25 or 32.
        if (Float.isNaN(v)) return 1F;
        return v < MIN_SIZE ? MIN_SIZE : Math.min(v, MAX_SIZE);
    }

    // ── ring walk ────────────────────────────────────────────────────────────

    /** 0=front(-z) 1=left(-x) 2=back(+z) 3=right(+x). */
    private int face(int k) {
        // With nFront=4, nSide=2: k 0..3 are front, 4..5 left, 6..9 back, 10..11 right.
        if (k < nFront) return 0;
        if (k < nFront + nSide) return 1;
        if (k < 2 * nFront + nSide) return 2;
        return 3;
    }

    /** Distance of sample k from the start of face f. */
    private float along(int k, int f) {
        int start = f == 0 ? 0 : f == 1 ? nFront : f == 2 ? nFront + nSide : 2 * nFront + nSide;
        // Wrapping handles k=0 used as the far end of the right face (the k1 of the last sample).
        // There kk=ring, so along returns the full face length d instead of 0.
        int kk = k < start ? k + ring : k;
        return (kk - start) * ((f == 1 || f == 3) ? sideSpan : frontSpan);
    }

    /** Box-perimeter position of sample k on face f. */
    private void boxPoint(int k, int f, float[] xz) {
        // Front runs x from +hw to -hw at z=-hd, left runs z from -hd to +hd, back runs x from -hw
        // to +hw, right runs z from +hd to -hd, so each face's first sample is a box corner.
        float a = along(k, f);
        float hw = w * 0.5F, hd = d * 0.5F;
        switch (f) {
            case 0 -> { xz[0] = hw - a; xz[1] = -hd; }
            case 1 -> { xz[0] = -hw; xz[1] = -hd + a; }
            case 2 -> { xz[0] = -hw + a; xz[1] = hd; }
            default -> { xz[0] = hw; xz[1] = hd - a; }
        }
    }

    // u per-call args (set by the emitters before the ring walk)
    private float u0, v0, tw;

    /** Texture u of sample k on face f, following the cuboid texture layout. */
    private float u(int k, int f) {
        // Areas follow the cuboid layout: right at u0..u0+d, front at u0+d..u0+d+tw, left after
        // that, and back after the left. Front and back scale the distance by tw/w; sides advance
        // one texel per unit. E.g. u0=0, d=2, tw=w=4: front a=1 gives u=3.
        float a = along(k, f);
        return switch (f) {
            case 0 -> u0 + d + (a / w) * tw;
            case 1 -> u0 + d + tw + a;
            case 2 -> u0 + 2f * d + tw + (a / w) * tw;
            default -> u0 + a;
        };
    }

    // ── build scratch ────────────────────────────────────────────────────────

    private final float[] rc = new float[4], hdx, hdz;     // corner radii, horizontal push directions
    private final float[] boxXZ = new float[2], cs = new float[2];
    private final float[] la = new float[3], lb = new float[3], lc = new float[3], ld = new float[3],
            uv2 = new float[2];
    private final float[] shiftF = new float[2], shiftB = new float[2]; // shift scratch
    private final float[] place6 = new float[6];
    private final float[] capA = new float[6], capB = new float[6], capC = new float[6];
    /** Texture the bottom cap from the front-face area instead of the usual bottom area. */
    public boolean bottomOnFront;
    /**
     * When set, layer moves that end row sideways only, and emitVoxelWalls skips the open-end wall
     * for it.
     */
    private boolean sealTop, sealBottom;
    /**
     * True when the last build had a Profile; pushDirs then forces ±z push at sharp corners.
     */
    private boolean shaped;
    /**
     * True when the last build domed rows; the top cap then blends its rim normals with the
     * surface normals.
     */
    private boolean domed;

    /** Unwrapped arc position of ring sample k relative to centre. */
    private float arc(int k, int centre) {
        // Wraps into half a perimeter either way. E.g. perimeter 12 with centre arc 2: sample arc
        // 9 gives diff 7, which becomes -5.
        float diff = arcLen[k] - arcLen[centre];
        float p = arcLen[ring];
        if (diff > p * 0.5F) diff -= p; else if (diff < -p * 0.5F) diff += p;
        return diff;
    }

    /** Sealed end rows offset horizontally only. */
    public void seal(boolean top, boolean bottom) { sealTop = top; sealBottom = bottom; }

    /**
     * Fills positions, push directions, creases and normals for this frame. Either argument may be
     * null: no profile means the plain box, and no heights means no push. A repeat of the same
     * profile reference takes the cheaper path.
     */
    public void build(Profile profile, Heights heights) {
        shaped = profile != null;
        // The crease buffer is allocated on the first creasing build and kept for later builds.
        creased = heights != null && heights.creases();
        if (creased && crease == null) crease = new float[px.length];
        float domeRows = profile == null ? 0F : profile.domeRows();
        // The dome depth must be finite and positive and is capped at the tube length; anything
        // else disables the dome.
        domeRows = domeRows > 0F && Float.isFinite(domeRows) ? Math.min(domeRows, length) : 0F;
        domed = domeRows > 0F;
        // same profile as last time: reuse the stored rings, only redo the heights
        if (baseOk && profile == baseProfile) {
            // The reuse path restores the stored base rings and keeps the hdx/hdz push directions
            // from the last full build, which depend only on those rings.
            System.arraycopy(baseX, 0, px, 0, px.length);
            System.arraycopy(baseZ, 0, pz, 0, pz.length);
            for (int r = 0; r < rowCount; r++) {
                float row = r * rowStep;
                // y is reset per row because a previous build's shifts may have moved it.
                Arrays.fill(py, r * ring, (r + 1) * ring, row);
                if (heights != null) pushHeights(r, row, heights);
            }
            normals();
            smoothNormals(NORMAL_SMOOTHING);
            builds++;
            return;
        }
        // Cleared before the base arrays are rewritten, so an interrupted build is never treated
        // as reusable.
        baseOk = false;
        float hw0 = w * 0.5F, hd0 = d * 0.5F;
        for (int r = 0; r < rowCount; r++) {
            float row = r * rowStep;
            // Shares are clamped to 0.2..3 with NaN as 1, so hw and hd stay positive.
            float width = profile == null ? 1F : fixShare(profile.width(row));
            float depth = profile == null ? 1F : fixShare(profile.depth(row));
            float hw = hw0 * width, hd = hd0 * depth;
            // Ensures a radius stays below both half-extents, as crossSection's arc maths needs.
            float cap = Math.min(hw, hd) * CORNER_CAP;
            for (int q = 0; q < 4; q++) rc[q] = profile == null ? 0F
                    : clampCorner(profile.corner(row, (q & 1) != 0, (q & 2) != 0), cap);  // bit 0 = right (+x), bit 1 = back (+z)
            for (int k = 0; k < ring; k++) {
                boxPoint(k, face(k), boxXZ);
                int i = r * ring + k;
                if (profile == null) {
                    px[i] = boxXZ[0]; pz[i] = boxXZ[1];
                } else {
                    // An exact compare works because boxPoint writes ±hd0 exactly for front and
                    // back samples and for the first sample of each side face, so all four corner
                    // samples count as face samples.
                    boolean onFace = boxXZ[1] == -hd0 || boxXZ[1] == hd0;
                    crossSection(boxXZ[0], boxXZ[1], hw0, hd0, hw, hd, rc, onFace, cs);
                    px[i] = cs[0]; pz[i] = cs[1];
                }
                py[i] = row;
            }
            // Runs before pushDirs, so the push directions follow the domed ring.
            if (row < domeRows) dome(r, row, domeRows, profile, hw, hd);
            pushDirs(r);
            // Stored before heights are applied, which is what the reuse path restarts from.
            System.arraycopy(px, r * ring, baseX, r * ring, ring);
            System.arraycopy(pz, r * ring, baseZ, r * ring, ring);
            if (heights != null) pushHeights(r, row, heights);
        }
        baseProfile = profile;
        baseOk = true;
        normals();
        smoothNormals(NORMAL_SMOOTHING);
        builds++;
    }

    private void dome(int r, float row, float rows, Profile profile, float hw, float hd) {
        // t falls from 1 at row 0 to 0 at the dome depth, and c traces a quarter circle. E.g.
        // rows=4, row=2: t=0.5, c=1-sqrt(0.75), about 0.134; row 0 gets c=1.
        float t = 1F - row / rows;
        float c = 1F - (float) Math.sqrt(Math.max(0F, 1F - t * t));
        int base = r * ring;
        for (int k = 0; k < ring; k++) {
            int i = base + k;
            cs[0] = px[i];
            cs[1] = pz[i];
            profile.dome(c, hw, hd, cs);
            // A non-finite result from the profile leaves the profiled point in place.
            if (Float.isFinite(cs[0]) && Float.isFinite(cs[1])) {
                px[i] = cs[0];
                pz[i] = cs[1];
            }
        }
    }

    /** Non-positive or NaN radii mean a sharp corner; others are capped. */
    private static float clampCorner(float c, float cap) {
        // Written as !(c > 0) so NaN also yields a sharp corner.
        if (!(c > 0F)) return 0F;
        return Math.min(c, cap);
    }

    private static float fixShare(float v) {
        if (Float.isNaN(v)) return 1F;
        // Keeps the section share within 0.2..3, with NaN read as 1.
        return v < 0.2F ? 0.2F : Math.min(v, 3F);
    }

    /**
     * Scales a box point to the row's section and, where it lies within a corner radius, moves it
     * onto that corner's arc.
     */
    private static void crossSection(float x, float z, float hw0, float hd0, float hw, float hd,
            float[] rc, boolean onFace, float[] out) {
        // Scales the box point to the row's half-extents. E.g. x=2 with hw0=2 and hw=3 gives sx=3.
        float sx = x / hw0 * hw, sz = z / hd0 * hd;
        float ax = Math.abs(sx), az = Math.abs(sz);
        boolean right = sx >= 0F, back = sz >= 0F;
        // Same corner indexing as rc in build: right selects the odd slots and back the upper two.
        float r = rc[right ? (back ? 3 : 1) : (back ? 2 : 0)];
        // radii are capped below the smallest half-extent, so the rounded corners stay disjoint
        if (r > 1e-9F) {
            if (onFace && ax > hw - r) {    // front/back face sample: first half of the arc
                // Front and back samples cover the arc from its tangent point (t=0) to 45°. E.g.
                // hw=2, hd=1, r=0.5 with the corner sample x=2, z=-1: t=π/4, giving about (1.854,
                // -0.854).
                double t = ((ax - (hw - r)) / r) * (Math.PI / 4);
                out[0] = Math.signum(sx) * (float) (hw - r + r * Math.sin(t));
                out[1] = Math.signum(sz) * (float) (hd - r + r * Math.cos(t));
                return;
            }
            if (!onFace && az > hd - r) {   // side face sample: second half of the arc
                // Side samples cover the other half, from the side tangent point up to the same
                // 45° point, so the two halves meet.
                double t = ((az - (hd - r)) / r) * (Math.PI / 4);
                out[0] = Math.signum(sx) * (float) (hw - r + r * Math.cos(t));
                out[1] = Math.signum(sz) * (float) (hd - r + r * Math.sin(t));
                return;
            }
        }
        // Outside a corner zone, or with a sharp corner, the point is only scaled.
        out[0] = sx; out[1] = sz;
    }

    /** Outward horizontal normal per ring vertex of row r. */
    private void pushDirs(int r) {
        int base = r * ring;
        for (int k = 0; k < ring; k++) {
            // Ring neighbours wrap around, so each sample uses a central difference.
            int k0 = k == 0 ? ring - 1 : k - 1, k1 = k + 1 == ring ? 0 : k + 1, i = base + k;
            float tx = px[base + k1] - px[base + k0], tz = pz[base + k1] - pz[base + k0];
            float hx = -tz, hz = tx;                    // the ring tangent turned about Y
            if (hx * px[i] + hz * pz[i] < 0F) { hx = -hx; hz = -hz; }  // point away from centre
            float hl = (float) Math.sqrt(hx * hx + hz * hz);
            // A degenerate tangent gives a zero push direction, which means no push for that
            // sample.
            if (hl > 1e-9F) {
                hdx[i] = hx / hl;
                hdz[i] = hz / hl;
            } else {
                hdx[i] = 0F;
                hdz[i] = 0F;
            }
        }
        if (shaped) {
            // Only profiled builds do this; the unprofiled box keeps the diagonal direction the
            // central difference gives at its corners.
            sharpDir(base, 0, 1, false);
            sharpDir(base, nFront, 0, false);
            sharpDir(base, nFront + nSide, 2, true);
            sharpDir(base, 2 * nFront + nSide, 3, true);
        }
    }

    /** At a sharp corner the face-start sample pushes straight along ±z. */
    private void sharpDir(int base, int k, int q, boolean back) {
        // At a corner sharper than 0.0001 the face-start sample pushes along ±z like the front or
        // back face, instead of diagonally.
        if (rc[q] < 0.0001F) {
            hdx[base + k] = 0F;
            hdz[base + k] = back ? 1F : -1F;
        }
    }

    private void pushHeights(int r, float row, Heights g) {
        // Front and back centres are the middle samples of the front and back faces, e.g. 2 and 8
        // with nFront=4, nSide=2.
        int frontCentre = nFront / 2, backCentre = nFront + nSide + nFront / 2;
        int base = r * ring;
        if (creased) for (int k = 0; k < ring; k++) {
            float c = g.crease(arc(k, frontCentre), row, true)
                    + g.crease(arc(k, backCentre), row, false);
            crease[base + k] = c > 0F ? Math.min(1F, c) : 0F;
        }
        for (int k = 0; k < ring; k++) {
            int i = base + k;
            // Displacement is along the horizontal push direction, so it never changes y.
            float h = g.front(arc(k, frontCentre), row) + g.back(arc(k, backCentre), row);
            if (Float.isNaN(h) || h <= 0F) { pushX[i] = 0F; pushZ[i] = 0F; }
            else { pushX[i] = hdx[i] * h; pushZ[i] = hdz[i] * h; }
        }
        // Push is applied in its own pass once every offset is known.
        for (int k = 0; k < ring; k++) {
            int i = base + k;
            px[i] += pushX[i];
            pz[i] += pushZ[i];
        }
        if (!g.shifts()) return;
        // pushX and pushZ are reused here as scratch for the shift, replacing the push values
        // already applied.
        for (int k = 0; k < ring; k++) {
            int i = base + k;
            g.shift(arc(k, frontCentre), row, true, shiftF);
            g.shift(arc(k, backCentre), row, false, shiftB);
            float ds = shiftF[0] + shiftB[0], dr = shiftF[1] + shiftB[1];
            if (ds == 0F && dr == 0F || !Float.isFinite(ds) || !Float.isFinite(dr)) {
                pushX[i] = 0F; pushZ[i] = 0F;
                shiftRow[k] = 0F;
            } else {
                int k0 = k == 0 ? ring - 1 : k - 1, k1 = k + 1 == ring ? 0 : k + 1;
                // The tangent uses positions already pushed in this row but not yet shifted, which
                // is why the shift is applied in a separate final loop.
                float tx = px[base + k1] - px[base + k0], tz = pz[base + k1] - pz[base + k0];
                float tl = (float) Math.sqrt(tx * tx + tz * tz);
                pushX[i] = tl > 1e-9F ? tx / tl * ds : 0F;
                pushZ[i] = tl > 1e-9F ? tz / tl * ds : 0F;
                shiftRow[k] = dr;
            }
        }
        // The ring shift moves x and z along the tangent; the row shift moves y only.
        for (int k = 0; k < ring; k++) { int i = base + k; px[i] += pushX[i]; pz[i] += pushZ[i]; py[i] += shiftRow[k]; }
    }

    private void arcLengths() {
        arcLen[0] = 0F;
        // Each step is the spacing of the face owning sample k-1. E.g. nFront=4, nSide=2, spans of
        // 1: arcLen runs 0..11 and arcLen[ring]=12.
        for (int k = 1; k < ring; k++) arcLen[k] = arcLen[k - 1]
                + ((face(k - 1) == 1 || face(k - 1) == 3) ? sideSpan : frontSpan);
        arcLen[ring] = arcLen[ring - 1] + ((face(ring - 1) == 1 || face(ring - 1) == 3) ? sideSpan : frontSpan);
    }

    /** Vertex normals from the ring and row neighbours, oriented away from the axis. */
    private void normals() {
        for (int r = 0; r < rowCount; r++) {
            // End rows use one-sided row differences by clamping r0 and r1.
            int r0 = Math.max(0, r - 1), r1 = Math.min(rowCount - 1, r + 1);
            for (int k = 0; k < ring; k++) {
                int k0 = k == 0 ? ring - 1 : k - 1, k1 = k + 1 == ring ? 0 : k + 1, i = r * ring + k;
                float ax = px[r * ring + k1] - px[r * ring + k0];
                float ay = py[r * ring + k1] - py[r * ring + k0];
                float az = pz[r * ring + k1] - pz[r * ring + k0];
                float bx = px[r1 * ring + k] - px[r0 * ring + k];
                float by = py[r1 * ring + k] - py[r0 * ring + k];
                float bz = pz[r1 * ring + k] - pz[r0 * ring + k];
                // Cross product of the ring tangent and the row tangent.
                float cx = ay * bz - az * by, cy = az * bx - ax * bz, cz = ax * by - ay * bx;
                float ox = px[i], oz = pz[i];
                // Flipped by its horizontal dot with the position, so it faces away from the y
                // axis.
                if (cx * ox + cz * oz < 0F) { cx = -cx; cy = -cy; cz = -cz; }
                float len = (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
                if (len > 1e-9F) {
                    nx[i] = cx / len; ny[i] = cy / len; nz[i] = cz / len;
                } else {
                    // A degenerate cross product falls back to the horizontal radial direction, or
                    // to +z for a point on the axis.
                    float ol = (float) Math.sqrt(ox * ox + oz * oz);
                    nx[i] = ol > 0F ? ox / ol : 0F;
                    ny[i] = 0F;
                    nz[i] = ol > 0F ? oz / ol : 1F;
                }
            }
        }
    }

    /** Weighted neighbour averaging of the normals, repeated {@code passes} times. */
    private void smoothNormals(int passes) {
        for (int pass = 0; pass < passes; pass++) {
            for (int r = 0; r < rowCount; r++) {
                int r0 = Math.max(0, r - 1), r1 = Math.min(rowCount - 1, r + 1);
                for (int k = 0; k < ring; k++) {
                    int k0 = k == 0 ? ring - 1 : k - 1, k1 = k + 1 == ring ? 0 : k + 1;
                    int i = r * ring + k, a = r * ring + k0, b = r * ring + k1,
                            c = r0 * ring + k, e = r1 * ring + k;
                    // Self weight 2 plus four neighbours. At the end rows the clamped row
                    // neighbour is the vertex itself, raising its weight to 3.
                    float x = 2F * nx[i] + nx[a] + nx[b] + nx[c] + nx[e];
                    float y = 2F * ny[i] + ny[a] + ny[b] + ny[c] + ny[e];
                    float z = 2F * nz[i] + nz[a] + nz[b] + nz[c] + nz[e];
                    float len = (float) Math.sqrt(x * x + y * y + z * z);
                    sx[i] = len > 1e-9F ? x / len : nx[i];
                    sy[i] = len > 1e-9F ? y / len : ny[i];
                    sz[i] = len > 1e-9F ? z / len : nz[i];
                }
            }
            // Results go to the s arrays and are copied back after each full pass, so every pass
            // reads only the previous pass's normals.
            System.arraycopy(sx, 0, nx, 0, nx.length);
            System.arraycopy(sy, 0, ny, 0, ny.length);
            System.arraycopy(sz, 0, nz, 0, nz.length);
        }
    }

    /** Vertex i offset along its normal; sealed end rows move horizontally only. */
    private void layer(int i, int r, float offset, float[] out) {
        // Sealed end rows keep their y and move along hdx/hdz. A zero push direction there falls
        // through to the normal offset.
        if (r == 0 && sealTop || r == rowCount - 1 && sealBottom) {
            float hx = hdx[i], hz = hdz[i];
            if (hx != 0 || hz != 0) {
                out[0] = px[i] + hx * offset;
                out[1] = py[i];
                out[2] = pz[i] + hz * offset;
                return;
            }
        }
        out[0] = px[i] + nx[i] * offset;
        out[1] = py[i] + ny[i] * offset;
        out[2] = pz[i] + nz[i] * offset;
    }

    /**
     * Returns 0 for every vertex when the last build did not crease.
     */
    public float crease(int i) { return creased ? crease[i] : 0F; }

    // ── accessors ────────────────────────────────────────────────────────────

    public int ringSize() { return ring; }
    /**
     * Vertex index i = r*ringSize() + k for all the per-vertex accessors.
     */
    public int rows() { return rowCount; }
    public float x(int i) { return px[i]; }
    /**
     * The y value, which includes any row shift from Heights.
     */
    public float row(int i) { return py[i]; }
    public float z(int i) { return pz[i]; }
    public float nx(int i) { return nx[i]; }
    public float ny(int i) { return ny[i]; }
    public float nz(int i) { return nz[i]; }

    /** Overrides the normal of vertex i. */
    public void setNormal(int i, float x, float y, float z) {
        // Affects the next emit, both the emitted normal and the layer offset; the next build
        // overwrites it.
        nx[i] = x; ny[i] = y; nz[i] = z;
    }

    // ── emitters ─────────────────────────────────────────────────────────────

    public void emit(float offset, boolean capTop, boolean capBottom,
                     float u0, float v0, float tw, Sink out) {
        // Stored in fields because u() and capUv read them during the ring walk.
        this.u0 = u0; this.v0 = v0; this.tw = tw;
        // Emits (rowCount-1)*ring quads. E.g. 7 rows with a 12-sample ring gives 72.
        for (int r = 0; r + 1 < rowCount; r++) {
            for (int k = 0; k < ring; k++) {
                int k1 = k + 1 == ring ? 0 : k + 1, f = face(k), i00 = r * ring + k, i01 = r * ring + k1,
                        i10 = (r + 1) * ring + k, i11 = (r + 1) * ring + k1;
                layer(i00, r, offset, la); layer(i01, r, offset, lb);
                layer(i11, r + 1, offset, lc); layer(i10, r + 1, offset, ld);
                // Both ends use the face of k, so the last sample of a face reaches the face's
                // full width via along's wrap.
                float ua = u(k, f), ub = u(k1, f);
                // v advances one texel per unit of length, starting below the top area at v0+d.
                float va = v0 + d + r * rowStep, vb = v0 + d + (r + 1) * rowStep;
                // Normals are the smoothed normals; only the positions are offset.
                out.vertex(la[0], la[1], la[2], nx[i00], ny[i00], nz[i00], ua, va);
                out.vertex(lb[0], lb[1], lb[2], nx[i01], ny[i01], nz[i01], ub, va);
                out.vertex(lc[0], lc[1], lc[2], nx[i11], ny[i11], nz[i11], ub, vb);
                out.vertex(ld[0], ld[1], ld[2], nx[i10], ny[i10], nz[i10], ua, vb);
            }
        }
        if (capTop) cap(0, offset, out);
        if (capBottom) cap(rowCount - 1, offset, out);
    }

    /**
     * Like {@link #emit}, but every vertex is placed once through the {@link Placer}; a
     * ColorPlacer's per-vertex colour goes to a ColorSink.
     */
    public void emitPlaced(float offset, boolean capTop, boolean capBottom,
                           float u0, float v0, float tw, Placer placer, Sink out) {
        this.u0 = u0; this.v0 = v0; this.tw = tw;
        float[] m = placed;
        // Colour is used only when the placer is a ColorPlacer and the sink is a ColorSink;
        // otherwise colour is dropped and the plain overload is used.
        ColorPlacer cp = placer instanceof ColorPlacer c && out instanceof ColorSink ? c : null;
        ColorSink cs = cp != null ? (ColorSink) out : null;
        int[] col = null;
        if (cp != null) {
            // Allocated once, on first coloured use.
            if (placedColor == null) placedColor = new int[px.length];
            col = placedColor;
        }
        // Each vertex is placed exactly once into placed before any quad is emitted, so shared
        // corners are not transformed four times.
        for (int r = 0; r < rowCount; r++) {
            for (int k = 0; k < ring; k++) {
                int i = r * ring + k;
                layer(i, r, offset, la);
                placer.place(la[0], la[1], la[2], nx[i], ny[i], nz[i], place6);
                System.arraycopy(place6, 0, m, i * 6, 6);
                if (col != null) {
                    // color() is queried once per vertex; creased vertices pass through crease()
                    // with their amount.
                    col[i] = creased && crease[i] > 0F ? cp.crease(cp.color(), crease[i]) : cp.color();
                }
            }
        }
        // u depends only on k, so it is computed once per ring sample for every row.
        for (int k = 0; k < ring; k++) {
            int k1 = k + 1 == ring ? 0 : k + 1, f = face(k);
            uA[k] = u(k, f);
            uB[k] = u(k1, f);
        }
        for (int r = 0; r + 1 < rowCount; r++) {
            float va = v0 + d + r * rowStep, vb = v0 + d + (r + 1) * rowStep;
            for (int k = 0; k < ring; k++) {
                int k1 = k + 1 == ring ? 0 : k + 1;
                int p00 = r * ring + k, p01 = r * ring + k1, p10 = (r + 1) * ring + k, p11 = (r + 1) * ring + k1;
                int i00 = p00 * 6, i01 = p01 * 6, i10 = p10 * 6, i11 = p11 * 6;
                float ua = uA[k], ub = uB[k];
                if (cs != null) {
                    cs.vertex(m[i00], m[i00 + 1], m[i00 + 2], m[i00 + 3], m[i00 + 4], m[i00 + 5], ua, va, col[p00]);
                    cs.vertex(m[i01], m[i01 + 1], m[i01 + 2], m[i01 + 3], m[i01 + 4], m[i01 + 5], ub, va, col[p01]);
                    cs.vertex(m[i11], m[i11 + 1], m[i11 + 2], m[i11 + 3], m[i11 + 4], m[i11 + 5], ub, vb, col[p11]);
                    cs.vertex(m[i10], m[i10 + 1], m[i10 + 2], m[i10 + 3], m[i10 + 4], m[i10 + 5], ua, vb, col[p10]);
                } else {
                    out.vertex(m[i00], m[i00 + 1], m[i00 + 2], m[i00 + 3], m[i00 + 4], m[i00 + 5], ua, va);
                    out.vertex(m[i01], m[i01 + 1], m[i01 + 2], m[i01 + 3], m[i01 + 4], m[i01 + 5], ub, va);
                    out.vertex(m[i11], m[i11 + 1], m[i11 + 2], m[i11 + 3], m[i11 + 4], m[i11 + 5], ub, vb);
                    out.vertex(m[i10], m[i10 + 1], m[i10 + 2], m[i10 + 3], m[i10 + 4], m[i10 + 5], ua, vb);
                }
            }
        }
        if (capTop) capPlaced(0, offset, placer, cp, cs, out);
        if (capBottom) capPlaced(rowCount - 1, offset, placer, cp, cs, out);
    }

    // ── voxel walls ──────────────────────────────────────────────────────────

    // wall scratch (emitVoxelWalls + wall; no per-call allocation)
    private final float[] wIn = new float[3], wOut = new float[3], wIn2 = new float[3], wDir = new float[3];
    private final int[] wSlot = new int[4];
    private boolean[] cellOpaque;
    private float[] wallPlaced;   // 8 slots per vertex (inner/outer × 4 directions), 6 floats each
    private int[] wallStamp;      // frame stamp per slot: placed once per emit
    private int[] wallColor;
    private int wallFrame;

    /**
     * Emits walls between the inner and outer layers along every edge where a cell's opacity
     * changes, plus the open end rows of opaque cells.
     */
    public void emitVoxelWalls(float inner, float outer, float u0, float v0, float tw, Opacity op,
                               Placer placer, Sink out) {
        // Stored in fields because u() reads them.
        this.u0 = u0; this.v0 = v0; this.tw = tw;
        // A cell spans rows r..r+1 and ring samples k..k+1.
        int cellRows = rowCount - 1;
        int n = rowCount * ring;
        // Arrays are sized by this mesh's fixed dimensions, so a single lazy allocation suffices.
        if (cellOpaque == null) {
            cellOpaque = new boolean[cellRows * ring];
            wallPlaced = new float[n * 8 * 6];
            wallStamp = new int[n * 8];
            wallColor = new int[n * 8];
        }
        boolean any = false;
        for (int k = 0; k < ring; k++) {
            int k1 = k + 1 == ring ? 0 : k + 1, f = face(k);
            // Each cell samples one texel, taken at the floor of its mid u and mid v.
            int tu = (int) Math.floor((u(k, f) + u(k1, f)) * 0.5F);
            for (int r = 0; r < cellRows; r++) {
                boolean o = op.opaque(tu, (int) Math.floor(v0 + d + (r + 0.5F) * rowStep));
                cellOpaque[r * ring + k] = o;
                any |= o;
            }
        }
        // Returns before the frame stamp advances when nothing is opaque.
        if (!any) return;
        if (++wallFrame == 0) {        // stamp wrapped: clear so no stale slot matches
            Arrays.fill(wallStamp, 0);
            wallFrame = 1;
        }
        ColorPlacer cp = placer instanceof ColorPlacer c && out instanceof ColorSink ? c : null;
        ColorSink cs = cp != null ? (ColorSink) out : null;
        for (int r = 0; r < cellRows; r++) {
            for (int k = 0; k < ring; k++) {
                int k0 = k == 0 ? ring - 1 : k - 1;
                boolean here = cellOpaque[r * ring + k];
                boolean left = cellOpaque[r * ring + k0];
                // A wall is added at sample k between cells k0 and k. neg=here points it away from
                // the opaque cell, and its texel comes from the opaque one.
                if (here != left) {
                    int painted = here ? k : k0;
                    wall(r * ring + k, r, (r + 1) * ring + k, r + 1, 0, here, inner, outer, r, painted,
                            placer, cp, cs, out);
                }
                int k1 = k + 1 == ring ? 0 : k + 1;
                if (r == 0) {
                    // An opaque cell on the first row gets an end wall unless the top is sealed;
                    // neg=true points it past row 0.
                    if (here && !sealTop) {
                        wall(k, 0, k1, 0, 1, true, inner, outer, 0, k, placer, cp, cs, out);
                    }
                } else if (here != cellOpaque[(r - 1) * ring + k]) {
                    // Row boundary where opacity changes, textured from whichever of the two cells
                    // is opaque.
                    wall(r * ring + k, r, r * ring + k1, r, 1, here, inner, outer, here ? r : r - 1, k,
                            placer, cp, cs, out);
                }
                if (r == cellRows - 1 && here && !sealBottom) {
                    // The open bottom end of an opaque last-row cell faces past the last row,
                    // hence neg=false.
                    wall(rowCount * ring - ring + k, rowCount - 1, rowCount * ring - ring + k1, rowCount - 1, 1,
                            false, inner, outer, r, k, placer, cp, cs, out);
                }
            }
        }
    }

    /**
     * Emits one quad from points p and q between the inner and outer layers. type 0 is a ring edge
     * and type 1 a row edge; neg flips the facing.
     */
    private void wall(int p, int rp, int q, int rq, int type, boolean neg, float inner, float outer,
                      int cr, int ck, Placer placer, ColorPlacer cp, ColorSink cs, Sink out) {
        int f = face(ck), ck1 = ck + 1 == ring ? 0 : ck + 1;
        // tu and tv are the centre of the painted cell's texel, and all four corners share them,
        // so each wall shows one texel.
        float tu = (float) Math.floor((u(ck, f) + u(ck1, f)) * 0.5F) + 0.5F;
        float tv = (float) Math.floor(v0 + d + (cr + 0.5F) * rowStep) + 0.5F;
        float fx, fy, fz;
        // Expected facing is the sum of the wall directions at both ends.
        wallDir(p, rp, type, neg, wDir);
        fx = wDir[0]; fy = wDir[1]; fz = wDir[2];
        wallDir(q, rq, type, neg, wDir);
        fx += wDir[0]; fy += wDir[1]; fz += wDir[2];
        layer(p, rp, inner, wIn); layer(p, rp, outer, wOut); layer(q, rq, inner, wIn2);
        // a runs inner to outer at p and b runs p to q on the inner layer; their cross product is
        // the quad's current normal.
        float ax = wOut[0] - wIn[0], ay = wOut[1] - wIn[1], az = wOut[2] - wIn[2];
        float bx = wIn2[0] - wIn[0], by = wIn2[1] - wIn[1], bz = wIn2[2] - wIn[2];
        float nxq = ay * bz - az * by, nyq = az * bx - ax * bz, nzq = ax * by - ay * bx;
        // wind the quad so its face normal agrees with the wall direction
        boolean flip = nxq * fx + nyq * fy + nzq * fz < 0F;
        // dir in 0..3 selects the direction slot: type*2 plus 1 when negated.
        int dir = type * 2 + (neg ? 1 : 0);
        wSlot[0] = wallVertex(p, rp, false, dir, inner, outer, placer, cp);
        // Unflipped order is p inner, p outer, q outer, q inner; flipping swaps slots 1 and 3 to
        // reverse the winding.
        wSlot[flip ? 3 : 1] = wallVertex(p, rp, true, dir, inner, outer, placer, cp);
        wSlot[2] = wallVertex(q, rq, true, dir, inner, outer, placer, cp);
        wSlot[flip ? 1 : 3] = wallVertex(q, rq, false, dir, inner, outer, placer, cp);
        float[] m = wallPlaced;
        for (int c = 0; c < 4; c++) {
            int s = wSlot[c], i = s * 6;
            if (cs != null) {
                cs.vertex(m[i], m[i + 1], m[i + 2], m[i + 3], m[i + 4], m[i + 5], tu, tv, wallColor[s]);
            } else {
                out.vertex(m[i], m[i + 1], m[i + 2], m[i + 3], m[i + 4], m[i + 5], tu, tv);
            }
        }
    }

    /** One wall vertex, placed at most once per (vertex, side, direction) per emit. */
    private int wallVertex(int i, int r, boolean outerSide, int dir, float inner, float outer,
                           Placer placer, ColorPlacer cp) {
        // Eight slots per vertex: inner or outer times four directions.
        int slot = i * 8 + (outerSide ? 4 : 0) + dir;
        // Already placed this emit, so the cached transform is reused by the neighbouring wall.
        if (wallStamp[slot] == wallFrame) return slot;
        wallStamp[slot] = wallFrame;
        layer(i, r, outerSide ? outer : inner, la);
        // The placer receives the wall direction as the normal, not the surface normal.
        wallDir(i, r, dir >> 1, (dir & 1) != 0, wDir);
        placer.place(la[0], la[1], la[2], wDir[0], wDir[1], wDir[2], place6);
        System.arraycopy(place6, 0, wallPlaced, slot * 6, 6);
        // Colour is taken without crease shading.
        if (cp != null) wallColor[slot] = cp.color();
        return slot;
    }

    /** Unit wall direction: along the ring (type 0) or along the rows (type 1), negated if asked. */
    private void wallDir(int i, int r, int type, boolean neg, float[] out) {
        // Recovers the ring index from the vertex index and row.
        int k = i - r * ring;
        float x, y, z;
        if (type == 0) {
            int a = r * ring + (k == 0 ? ring - 1 : k - 1);
            int b = r * ring + (k + 1 == ring ? 0 : k + 1);
            x = px[b] - px[a]; y = py[b] - py[a]; z = pz[b] - pz[a];
        } else {
            // Row neighbours are clamped at the end rows.
            int a = Math.max(0, r - 1) * ring + k;
            int b = Math.min(rowCount - 1, r + 1) * ring + k;
            x = px[b] - px[a]; y = py[b] - py[a]; z = pz[b] - pz[a];
        }
        float l = (float) Math.sqrt(x * x + y * y + z * z);
        // Written as !(l > tiny) so NaN lengths also fall back, to +x for type 0 or +y for type 1.
        if (!(l > 1e-9F)) {
            x = type == 0 ? 1F : 0F;
            y = type == 0 ? 0F : 1F;
            z = 0F;
            l = 1F;
        }
        float sg = neg ? -1F / l : 1F / l;
        out[0] = x * sg;
        out[1] = y * sg;
        out[2] = z * sg;
    }

    // ── caps ─────────────────────────────────────────────────────────────────

    /** End cap of row r as a fan of degenerate quads around the ring centre, through the Placer. */
    private void capPlaced(int r, float offset, Placer placer, ColorPlacer cp, ColorSink cs, Sink out) {
        boolean top = r == 0;
        // Row 0 faces -y and the last row +y.
        float upY = top ? -1F : 1F;
        float cx = 0F, cz = 0F;
        for (int k = 0; k < ring; k++) {
            cx += px[r * ring + k];
            cz += pz[r * ring + k];
        }
        // The centre is the plain mean of the ring samples, not the area centroid.
        cx /= ring;
        cz /= ring;
        // The centre's y uses the unshifted row position and is moved only vertically by the
        // offset.
        float ccy = r * rowStep + upY * offset;
        capUv(top, cx, cz, uv2);
        float uc = uv2[0], vc = uv2[1];
        // Centre is placed once per cap.
        placer.place(cx, ccy, cz, 0F, upY, 0F, capC);
        int colC = cp != null ? cp.color() : 0;
        boolean soft = top && domed;
        // Sample 0 is placed first; the loop then places each following sample once and carries it
        // as the next segment's start.
        layer(r * ring, r, offset, la);
        rimNormal(r * ring, upY, soft);
        placer.place(la[0], la[1], la[2], rim[0], rim[1], rim[2], capA);
        int colA = cp != null ? cp.color() : 0;
        capUv(top, la[0], la[2], uv2);
        float ua = uv2[0], va = uv2[1];
        // At k=ring-1, k1 wraps to 0, so sample 0 is placed a second time to close the fan.
        for (int k = 0; k < ring; k++) {
            int k1 = k + 1 == ring ? 0 : k + 1;
            layer(r * ring + k1, r, offset, lb);
            rimNormal(r * ring + k1, upY, soft);
            placer.place(lb[0], lb[1], lb[2], rim[0], rim[1], rim[2], capB);
            int colB = cp != null ? cp.color() : 0;
            capUv(top, lb[0], lb[2], uv2);
            float ub = uv2[0], vb = uv2[1];
            if (cs != null) {
                cs.vertex(capA[0], capA[1], capA[2], capA[3], capA[4], capA[5], ua, va, colA);
                cs.vertex(capB[0], capB[1], capB[2], capB[3], capB[4], capB[5], ub, vb, colB);
                cs.vertex(capC[0], capC[1], capC[2], capC[3], capC[4], capC[5], uc, vc, colC);
                // The centre is repeated to turn each fan triangle into a four-vertex quad.
                cs.vertex(capC[0], capC[1], capC[2], capC[3], capC[4], capC[5], uc, vc, colC);
            } else {
                out.vertex(capA[0], capA[1], capA[2], capA[3], capA[4], capA[5], ua, va);
                out.vertex(capB[0], capB[1], capB[2], capB[3], capB[4], capB[5], ub, vb);
                out.vertex(capC[0], capC[1], capC[2], capC[3], capC[4], capC[5], uc, vc);
                out.vertex(capC[0], capC[1], capC[2], capC[3], capC[4], capC[5], uc, vc);
            }
            // The end of this segment becomes the start of the next, along with its colour and uv.
            System.arraycopy(capB, 0, capA, 0, 6);
            colA = colB;
            ua = ub;
            va = vb;
        }
    }

    /**
     * Scratch for rimNormal's result.
     */
    private final float[] rim = new float[3];

    /** Cap rim normal: flat up/down, or blended with the vertex normal on a domed top. */
    private void rimNormal(int i, float upY, boolean soft) {
        // Flat normals except on a domed top cap.
        if (!soft) {
            rim[0] = 0F; rim[1] = upY; rim[2] = 0F;
            return;
        }
        // Adds the cap direction to the surface normal. E.g. n=(1,0,0) with upY=-1 gives about
        // (0.707,-0.707,0).
        float x = nx[i], y = ny[i] + upY, z = nz[i];
        float l = (float) Math.sqrt(x * x + y * y + z * z);
        if (!(l > 1e-6F)) {
            rim[0] = 0F; rim[1] = upY; rim[2] = 0F;
            return;
        }
        rim[0] = x / l;
        rim[1] = y / l;
        rim[2] = z / l;
    }

    /** End cap of row r as a fan of degenerate quads around the ring centre. */
    private void cap(int r, float offset, Sink out) {
        // Unlike capPlaced, each segment lays out both rim points itself, so each is computed
        // twice.
        boolean top = r == 0;
        float cyRow = r * rowStep;
        float upY = top ? -1F : 1F;
        float cx = 0F, cz = 0F;
        for (int k = 0; k < ring; k++) {
            cx += px[r * ring + k];
            cz += pz[r * ring + k];
        }
        cx /= ring;
        cz /= ring;
        float ccy = cyRow + upY * offset;
        boolean soft = top && domed;
        for (int k = 0; k < ring; k++) {
            int k1 = (k + 1) % ring;
            layer(r * ring + k, r, offset, la);
            layer(r * ring + k1, r, offset, lb);
            capUv(top, la[0], la[2], uv2);
            float ua = uv2[0], va = uv2[1];
            capUv(top, lb[0], lb[2], uv2);
            float ub = uv2[0], vb = uv2[1];
            capUv(top, cx, cz, uv2);
            rimNormal(r * ring + k, upY, soft);
            out.vertex(la[0], la[1], la[2], rim[0], rim[1], rim[2], ua, va);
            rimNormal(r * ring + k1, upY, soft);
            out.vertex(lb[0], lb[1], lb[2], rim[0], rim[1], rim[2], ub, vb);
            // The centre gets a flat normal and is emitted twice to close the quad.
            out.vertex(cx, ccy, cz, 0F, upY, 0F, uv2[0], uv2[1]);
            out.vertex(cx, ccy, cz, 0F, upY, 0F, uv2[0], uv2[1]);
        }
    }

    /** Planar cap UV from the clamped x/z position. */
    private void capUv(boolean top, float x, float z, float[] uv) {
        float hw = w * 0.5F, hd = d * 0.5F;
        // Clamped to the unprofiled box footprint, so wider sections and pushes don't read outside
        // the cap area.
        float cx = Math.max(-hw, Math.min(hw, x));
        float cz = Math.max(-hd, Math.min(hd, z));
        if (top) {
            // Top area: u starts after d with x mirrored, and v spans v0..v0+d. E.g. u0=v0=0,
            // w=tw=4, d=2: x=2, z=-1 gives (2, 2).
            uv[0] = u0 + d + (hw - cx) * (tw / w);
            uv[1] = v0 + (hd - cz);
        } else if (bottomOnFront) {
            uv[0] = u0 + d + (hw - cx) * (tw / w);
            // Samples the last d texels of the front area: v0=0, d=2, length=6 gives v in 6..8 of
            // the front's 2..8.
            uv[1] = v0 + length + hd - cz;
        } else {
            // Bottom area sits right of the top area, with v running in +z order.
            uv[0] = u0 + d + tw + (hw - cx) * (tw / w);
            uv[1] = v0 + (cz + hd);
        }
    }
}
