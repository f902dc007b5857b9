/*
 * Runs a verlet cloth whose points are anchored to rest positions that the owner rewrites each
 * frame, and produces smoothed draw positions and shading normals. The owner fills tx..tz, nx..nz,
 * maxDist and spring, can call snap to place every point on its rest, then calls step once per
 * frame and reads drawX..drawZ or normal(). step sanitises the inputs, checks for a teleport,
 * slices time into fixed substeps and runs substep for each (integrate, then solveLinks, then
 * project); updateDraw then extrapolates and constrains the result. prevX..prevZ, prevRest, rx..rz
 * and acc carry state from one call to the next, so calls are expected in frame order.
 */
package com.callanor.tacticalmovement.client.cosmetics.physics;

/**
 * A self-contained verlet cloth sheet on a {@code cols x rows} grid, optionally wrapped into a tube
 * around the x axis.
 *
 * <h3>Anchoring</h3>
 * Each point carries a rest {@link #tx}/{@link #ty}/{@link #tz} set by the owner, an outward surface
 * normal {@link #nx}/{@link #ny}/{@link #nz}, a free-travel {@link #maxDist max distance} from its
 * rest, and a {@link #spring stiffness} pulling it toward the rest. A point whose {@code maxDist} is
 * at or below {@link #GLUED_EPS} is <em>glued</em>: it is held exactly on its rest with velocity
 * zeroed.
 *
 * <h3>Constraint</h3>
 * After the link relaxation every free point is constrained relative to its target: the part of its
 * offset that points into the surface (against the normal) is removed, and the remaining offset is
 * clamped to {@code maxDist}. The previous position moves along with the correction, so the
 * constraint adds no velocity; at the rim the outward velocity is removed as well.
 *
 * <h3>Timestep</h3>
 * {@link #step} slices a caller {@code dt} into fixed substeps through a remainder accumulator,
 * carrying the leftover forward. Across the substeps the spring target moves linearly from the
 * previous step's rest to the current one.
 */
public final class SkinCloth {

    /** Downward acceleration, blocks/s^2. NOT per-substep. */
    private static final float GRAVITY = -16.0F;

    /** Structural (adjacent and diagonal) link stiffness. */
    private static final float STRETCH_STIFFNESS = 0.90F;

    /** Bend (two-apart) link stiffness. Soft, so the sheet drapes. */
    private static final float BEND_STIFFNESS = 0.20F;

    /** Link relaxation iterations per substep. */
    private static final int ITERATIONS = 4;

    /** Hard cap on one elapsed slice, so a hitch (a long render gap) cannot carry the sheet off. */
    private static final float MAX_DT = 0.05F;

    /** Fixed substep, 120 Hz. */
    private static final float MAX_SUBSTEP = 1.0F / 120.0F;

    /**
     * Per-point teleport threshold, blocks: if ANY point's rest moved further than this since the
     * previous step, the sheet re-snaps rather than sling on the jump.
     */
    private static final float TELEPORT_DIST = 2.0F;

    /** A point whose {@link #maxDist} is at or below this is glued to its rest. */
    private static final float GLUED_EPS = 1.0e-5F;

    /** Hard ceiling on a per-point spring stiffness (a runaway spring blasts the sheet apart). */
    private static final float MAX_SPRING = 60.0F;

    /** Hard ceiling on the magnitude of a wind term. */
    private static final float MAX_WIND = 1000.0F;

    /**
     * Clamp on the multiplier applied to {@link #GRAVITY} by {@link ClothSim.Forces#gravityScale()},
     * so a malformed scale cannot blow the sheet apart. A non-finite scale falls back to 1.
     */
    private static final float MAX_GRAVITY_SCALE = 10.0F;

    /** Grid width (points around a ring). Always {@code >= 2}, and {@code >= 3} when wrapped. */
    public final int cols;

    /** Grid height (rings along the garment). Always {@code >= 2}. */
    public final int rows;

    /** Whether the grid wraps around in x, closing the sheet into a tube. */
    public final boolean wrap;

    // SoA point storage (all lengths rows*cols). See class doc for the field roles.
    public final float[] x;
    public final float[] y;
    public final float[] z;
    /**
     * Previous positions: verlet keeps no velocity array, so x - px is the displacement over the
     * last substep, and moving px together with x (as project and snap do) repositions a point
     * without adding velocity.
     */
    public final float[] px;
    public final float[] py;
    public final float[] pz;
    /**
     * Rest positions written by the owner; non-finite entries are zeroed in place by
     * sanitizeRests, and refreshLinkRests derives every link length from them, so link lengths
     * follow the current shape rather than a build-time one.
     */
    public final float[] tx;
    public final float[] ty;
    public final float[] tz;
    /**
     * A normal that is non-finite (zeroed by sanitizePerPoint) or whose squared length is at most
     * 1e-12 switches off the into-surface cut for that point in project and updateDraw.
     */
    public final float[] nx;
    public final float[] ny;
    public final float[] nz;
    /**
     * Sanitised every step: negative or non-finite values become 0, and 0 glues the point to its
     * rest.
     */
    public final float[] maxDist;
    /**
     * Squared before use, so 10 gives an acceleration of 100 per block of offset per second
     * squared; clamped to 0..60 each step, and 0 leaves the point to gravity, links and the clamp
     * alone.
     */
    public final float[] spring;

    /** Rate, per second, at which a point's velocity relative to its rest's motion decays. */
    public float relativeDamping = 10f;

    // Links as parallel primitive arrays (no per-link object allocation in the fixed loop).
    private final int[] linkA;
    /**
     * Entry k joins linkA[k] to linkB[k]; the link arrays share one index and are written only by
     * buildLinks and refreshLinkRests.
     */
    private final int[] linkB;
    /**
     * Recomputed from tx..tz at the start of every step that runs substeps, not fixed at build
     * time.
     */
    private final float[] linkRest;
    private final float[] linkStiff;
    /**
     * True for the immediate-neighbour links, which only resist stretching so the sheet can fold;
     * the two-apart bend links correct in both directions.
     */
    private final boolean[] linkStretchOnly;
    private final int linkCount;

    // Pre-allocated scratch (contract: no step() allocation).
    /** Rest recorded by the previous step, for the per-point teleport check. Valid only once {@link #restSeen}. */
    private final float[] prevX;
    private final float[] prevY;
    private final float[] prevZ;
    /**
     * The previous step's rest, from which the spring target is interpolated toward the current rest
     * across this step's substeps. Valid only once {@link #restSeen}.
     */
    private final float[] prevRestX;
    private final float[] prevRestY;
    private final float[] prevRestZ;
    /** The spring target and clamp centre, interpolated between prevRest and the current rest. */
    private final float[] rx;
    private final float[] ry;
    private final float[] rz;
    /** Whether a step has recorded a rest, i.e. {@link #prevX}..{@link #prevZ} hold real data. */
    private boolean restSeen;
    /** Leftover sub-step time carried to the next {@link #step}. */
    private float acc;

    /** Interpolated, constrained draw positions. */
    public final float[] drawX;
    public final float[] drawY;
    public final float[] drawZ;

    /**
     * Allocates every per-point array at rows*cols and the link arrays once, so nothing grows
     * later; cols 8 and rows 4 give 32 points. A wrapped ring needs three columns because with
     * two, right2 wraps back onto the point itself ((c + 2) % 2 == c).
     */
    public SkinCloth(int cols, int rows, boolean wrap) {
        if (rows < 2) {
            throw new IllegalArgumentException("a garment tube needs at least 2 rows");
        }
        if (cols < 2 || (wrap && cols < 3)) {
            throw new IllegalArgumentException("a garment tube needs at least 2 columns (3 when wrapped)");
        }
        this.cols = cols;
        this.rows = rows;
        this.wrap = wrap;
        int n = cols * rows;
        x = new float[n]; y = new float[n]; z = new float[n];
        px = new float[n]; py = new float[n]; pz = new float[n];
        tx = new float[n]; ty = new float[n]; tz = new float[n];
        nx = new float[n]; ny = new float[n]; nz = new float[n];
        maxDist = new float[n]; spring = new float[n];
        prevX = new float[n]; prevY = new float[n]; prevZ = new float[n];
        prevRestX = new float[n]; rx = new float[n];
        ry = new float[n]; rz = new float[n];
        drawX = new float[n]; drawY = new float[n]; drawZ = new float[n];
        prevRestY = new float[n]; prevRestZ = new float[n];

        // Links are built once here and never grow, so the per-substep solve allocates nothing.
        linkCount = countLinks();
        linkA = new int[linkCount];
        linkB = new int[linkCount];
        linkRest = new float[linkCount];
        linkStiff = new float[linkCount];
        linkStretchOnly = new boolean[linkCount];
        buildLinks();
    }

    /**
     * Link topology: every point links along its grid edges. <b>Stretch</b> edges are the immediate
     * neighbours (<em>right</em>, <em>down</em>, <em>down-right</em>, <em>down-left</em>) and only
     * pull; <b>bend</b> edges span one gap (<em>right-2</em>, <em>down-2</em>) at low stiffness.
     * Edges in x wrap around when {@link #wrap} is set.
     */
    private int countLinks() {
        // Walks the grid in the same row-major order as buildLinks; each point adds a slot for
        // every neighbour kind whose condition holds, with three slots reserved when a row below
        // exists.
        int k = 0;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                if (wrap || c + 1 < cols) k++; // right (stretch)
                if (r + 1 < rows) k += 3; // down (stretch) + down-right + down-left
                if (wrap || c + 2 < cols) k++; // right-2 (bend)
                if (r + 2 < rows) k++; // down-2 (bend)
            }
        }
        return k;
    }

    private void buildLinks() {
        // k advances with each write, so links are stored in row-major order of their first
        // endpoint, which is also the order solveLinks visits them.
        int k = 0;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                int i = r * cols + c;
                // With wrap and cols 4, the point at c = 3 links right to c = 0 through right(),
                // closing the ring.
                if (wrap || c + 1 < cols) addLink(k++, i, r * cols + right(c), STRETCH_STIFFNESS, true);
                if (r + 1 < rows) {
                    addLink(k++, i, (r + 1) * cols + c, STRETCH_STIFFNESS, true);
                    if (wrap || c + 1 < cols) addLink(k++, i, (r + 1) * cols + right(c), STRETCH_STIFFNESS, true);
                    // With wrap, down-left from c = 0 reaches column cols - 1 through left().
                    if (wrap || c > 0) addLink(k++, i, (r + 1) * cols + left(c), STRETCH_STIFFNESS, true);
                }
                if (wrap || c + 2 < cols) addLink(k++, i, r * cols + right2(c), BEND_STIFFNESS, false);
                if (r + 2 < rows) addLink(k++, i, (r + 2) * cols + c, BEND_STIFFNESS, false);
            }
        }
    }

    /**
     * With wrap the column is taken modulo cols; without it, callers only ask when the result
     * stays inside 0..cols-1.
     */
    private int right(int c) { return wrap ? (c + 1) % cols : c + 1; }
    private int left(int c) { return wrap ? (c - 1 + cols) % cols : c - 1; }
    private int right2(int c) { return wrap ? (c + 2) % cols : c + 2; }

    /**
     * linkRest is not written here; refreshLinkRests fills it before the first solve.
     */
    private void addLink(int k, int a, int b, float stiff, boolean stretchOnly) {
        linkA[k] = a; linkB[k] = b; linkStiff[k] = stiff; linkStretchOnly[k] = stretchOnly;
    }

    /** Refresh each link's rest length from the CURRENT rest shape, so links follow the body. */
    private void refreshLinkRests() {
        // Runs once per step, so a rest shape that grows or shrinks between frames changes the
        // lengths the solver aims for in that same step.
        for (int k = 0; k < linkCount; k++) {
            int a = linkA[k], b = linkB[k];
            float dx = tx[b] - tx[a], dy = ty[b] - ty[a], dz = tz[b] - tz[a];
            linkRest[k] = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
    }

    /** Hard-snap every point onto its current rest with velocity zeroed. */
    public void snap() {
        // Non-finite rests are zeroed first so they cannot be copied into positions. Setting px
        // equal to x leaves zero velocity, and clearing acc means the next draw extrapolates by
        // nothing.
        sanitizeRests();
        for (int i = 0, n = x.length; i < n; i++) {
            x[i] = tx[i]; y[i] = ty[i]; z[i] = tz[i];
            px[i] = x[i]; py[i] = y[i]; pz[i] = z[i];
        }
        acc = 0F;
        // Reset the spring target to the rest as well.
        System.arraycopy(tx, 0, rx, 0, x.length);
        System.arraycopy(ty, 0, ry, 0, x.length);
        System.arraycopy(tz, 0, rz, 0, x.length);
        updateDraw();
    }

    /**
     * Advance the sheet by {@code dt} seconds under {@code forces}. The time is sliced into fixed
     * {@link #MAX_SUBSTEP}s through the accumulator, carrying the remainder to the next call.
     * {@code dt} is clamped to {@link #MAX_DT}; a per-point rest jump larger than
     * {@link #TELEPORT_DIST} re-snaps rather than slinging.
     */
    public void step(float dt, ClothSim.Forces forces) {
        // A null forces argument leaves the sheet, the accumulator and the recorded rests
        // untouched, so the next step still compares against the last recorded rest.
        if (forces == null) return;
        // Sanitising precedes the teleport test so a NaN rest reads as 0 rather than making every
        // distance comparison quietly false.
        sanitizeRests();
        sanitizePerPoint();

        // Per-point teleport: a step that moved any rest more than TELEPORT_DIST is a
        // discontinuity, not real motion, so re-snap rather than sling.
        boolean teleported = false;
        if (restSeen) {
            // Squared distances avoid a square root per point: a rest that moved 2.5 blocks gives
            // 6.25 > 4 and forces a snap.
            float lim = TELEPORT_DIST * TELEPORT_DIST;
            for (int i = 0, n = x.length; i < n; i++) {
                float dx = tx[i] - prevX[i], dy = ty[i] - prevY[i], dz = tz[i] - prevZ[i];
                if (dx * dx + dy * dy + dz * dz > lim) { teleported = true; break; }
            }
        }
        // Keep the previous rest as the start of this step's target interpolation; without one
        // the target is simply the current rest.
        boolean hadPrevRest = restSeen;
        // This copy has to come before prevX is overwritten with the current rest below, or the
        // interpolation would start at the current rest and the target would jump straight there.
        if (hadPrevRest) {
            System.arraycopy(prevX, 0, prevRestX, 0, x.length);
            System.arraycopy(prevY, 0, prevRestY, 0, x.length);
            System.arraycopy(prevZ, 0, prevRestZ, 0, x.length);
        }
        System.arraycopy(tx, 0, prevX, 0, x.length);
        System.arraycopy(ty, 0, prevY, 0, x.length);
        System.arraycopy(tz, 0, prevZ, 0, x.length);
        // restSeen and prevX are updated even when this call snaps or holds, so a teleport or zero
        // dt still sets the baseline for the next call.
        restSeen = true;
        // A non-finite position or previous position would spread through the links on the first
        // solve, so it resets the sheet too.
        if (teleported || anyNonFinite()) {
            snap();
            return;
        }
        // project still runs on this path so changes to maxDist or the normals take effect at
        // once; acc is left unchanged.
        if (!(dt > 0F)) { // zero/negative/NaN dt: hold the rest, draw it; no motion
            System.arraycopy(tx, 0, rx, 0, x.length);
            System.arraycopy(ty, 0, ry, 0, x.length);
            System.arraycopy(tz, 0, rz, 0, x.length);
            project();
            updateDraw();
            return;
        }

        // A long frame is cut to 0.05 s; the excess is dropped, not owed to later calls.
        float t = Math.min(dt, MAX_DT);
        float owed = acc; // leftover from before this slice
        acc += t;
        // Example: acc 0.004 plus t 1/60 gives 0.0207 s, which is 2 whole substeps of 1/120 s with
        // 0.004 s left over; the max guards against a tiny negative from float rounding.
        int substeps = (int) (acc / MAX_SUBSTEP);
        acc = Math.max(0F, acc - substeps * MAX_SUBSTEP);
        // acc keeps the time, so a run of short frames still adds up to whole substeps on a later
        // call.
        if (substeps == 0) { // under one substep: interpolate the draw only, no motion
            updateDraw();
            return;
        }

        // Link lengths are refreshed only when a substep will run, once for the slice, from the
        // current end-of-slice rest.
        refreshLinkRests();
        float drag = forces.drag();
        // drag ends up in 0..1: 0 keeps all velocity, 1 replaces it with the wind velocity each
        // substep.
        if (!Float.isFinite(drag) || drag < 0F) {
            drag = 0F;
        } else if (drag > 1F) {
            drag = 1F;
        }
        // Per-substep velocity retention, normalised to a 120 Hz reference.
        float damp = (float) Math.pow(1F - drag, MAX_SUBSTEP * 120F);
        float gs = forces.gravityScale();
        if (!Float.isFinite(gs)) {
            gs = 1F; // a NaN/Inf scale would poison the verlet and trip the re-snap every step
        } else {
            gs = Math.max(-MAX_GRAVITY_SCALE, Math.min(MAX_GRAVITY_SCALE, gs));
        }
        // GRAVITY is in blocks/s^2 and becomes a displacement only through sub2 in substep; a
        // negative scale turns it upward.
        float gy = GRAVITY * gs;
        // Each axis is clamped on its own to ±1000 and a non-finite axis counts as 0; wind acts as
        // a target velocity that drag pulls toward.
        float wx = clampWind(forces.windX());
        float wy = clampWind(forces.windY());
        float wz = clampWind(forces.windZ());
        // Relative damping: each substep pulls a point's velocity toward the rest's own velocity
        // (its rest delta spread over the slice).
        float relDamp = 1F;
        float rd = relativeDamping;
        if (Float.isFinite(rd) && rd > 0F) {
            // With the default rate 10 this is exp(-10/120) ≈ 0.920 per substep; a zero, negative
            // or non-finite rate leaves relDamp at 1, which substep treats as off.
            relDamp = (float) Math.exp(-rd * MAX_SUBSTEP);
        }
        // Spreads the slice's rest movement over its substeps: a rest that moved 0.1 blocks over t
        // = 0.05 s gives 0.1 * (1/120) / 0.05 ≈ 0.0167 blocks per substep. Without a previous rest
        // it is 0, so relative damping pulls toward standing still.
        float rvScale = hadPrevRest ? MAX_SUBSTEP / t : 0F;
        for (int s = 0; s < substeps; s++) {
            // Fraction of the way from the previous rest to the current one at the end of substep s.
            // Without a previous rest the target is the current rest.
            float u = hadPrevRest ? ((s + 1) * MAX_SUBSTEP - owed) / t : 1F;
            for (int i = 0, n = x.length; i < n; i++) {
                rx[i] = hadPrevRest ? prevRestX[i] + (tx[i] - prevRestX[i]) * u : tx[i];
                ry[i] = hadPrevRest ? prevRestY[i] + (ty[i] - prevRestY[i]) * u : ty[i];
                rz[i] = hadPrevRest ? prevRestZ[i] + (tz[i] - prevRestZ[i]) * u : tz[i];
            }
            // sub2 turns accelerations into per-substep displacements for the verlet update.
            substep(MAX_SUBSTEP, MAX_SUBSTEP * MAX_SUBSTEP, damp, gy, wx, wy, wz, relDamp, rvScale);
        }
        if (anyNonFinite()) {
            snap();
            return;
        }
        updateDraw();
    }

    private float clampWind(float w) {
        // NaN and infinities become 0 rather than a bound, since Math.min and Math.max would pass
        // NaN through.
        if (!Float.isFinite(w)) return 0F;
        return Math.max(-MAX_WIND, Math.min(MAX_WIND, w));
    }

    /**
     * One fixed substep: verlet advance (wind, gravity, per-point anchor spring, damping), then the
     * link relaxation, then the clamp.
     */
    private void substep(float sub, float sub2, float damp, float gy, float wx, float wy, float wz,
                         float relDamp, float rvScale) {
        // Wind is scaled to a displacement per substep so it is in the same units as x - px.
        float wsubx = wx * sub, wsuby = wy * sub, wsubz = wz * sub;
        for (int i = 0, n = x.length; i < n; i++) {
            // Damping pulls the velocity toward the wind velocity, then relative damping pulls it
            // toward the rest's own velocity.
            float vx = wsubx + (x[i] - px[i] - wsubx) * damp;
            float vy = wsuby + (y[i] - py[i] - wsuby) * damp;
            float vz = wsubz + (z[i] - pz[i] - wsubz) * damp;
            // relDamp of 1 means relative damping is off, and prevRest is not read.
            if (relDamp < 1F) {
                float rdx = (tx[i] - prevRestX[i]) * rvScale;
                float rdy = (ty[i] - prevRestY[i]) * rvScale;
                float rdz = (tz[i] - prevRestZ[i]) * rvScale;
                vx = rdx + (vx - rdx) * relDamp;
                vy = rdy + (vy - rdy) * relDamp;
                vz = rdz + (vz - rdz) * relDamp;
            }
            float s = spring[i];
            // Gravity plus the spring toward the interpolated target rx..rz.
            float ax = 0F, ay = gy, az = 0F;
            if (s > 0F) {
                float k = s * s; // stiffness is the square of the per-point value
                ax += k * (rx[i] - x[i]);
                ay += k * (ry[i] - y[i]);
                az += k * (rz[i] - z[i]);
            }
            // The new displacement is the damped velocity plus acceleration times sub squared;
            // gravity alone at -16 adds -16/14400 ≈ -0.00111 blocks each substep.
            float dx = vx + ax * sub2;
            float dy = vy + ay * sub2;
            float dz = vz + az * sub2;
            // px takes the position from before the move, so it must be written before x advances
            // for x - px to hold this substep's velocity.
            px[i] = x[i]; py[i] = y[i]; pz[i] = z[i];
            x[i] += dx; y[i] += dy; z[i] += dz;
        }
        // Links are solved before project so the constraint has the last word each substep and no
        // link correction leaves a point past its maxDist.
        solveLinks();
        project();
    }

    /**
     * Link relaxation: each link moves toward its rest length by its stiffness. A glued endpoint is
     * treated as immovable and the other end takes the whole correction; two free ends share it; a
     * link with both ends glued is skipped. A {@code stretchOnly} link (the structural links) only
     * corrects when over-length.
     */
    private void solveLinks() {
        // Each link reads positions already moved by earlier links in the same pass, so link order
        // affects the result and four passes let corrections spread across several links.
        for (int it = 0; it < ITERATIONS; it++) {
            for (int k = 0; k < linkCount; k++) {
                int a = linkA[k], b = linkB[k];
                // Uses the same glue test as project, which puts glued points back on their
                // targets anyway, so treating them as fixed gives the whole correction to the free
                // end.
                boolean ga = maxDist[a] <= GLUED_EPS, gb = maxDist[b] <= GLUED_EPS;
                if (ga && gb) continue; // both endpoints glued: nothing to relax
                float dx = x[b] - x[a], dy = y[b] - y[a], dz = z[b] - z[a];
                float d2 = dx * dx + dy * dy + dz * dz;
                // Coincident endpoints give no direction to push along and would divide by zero,
                // so they are left alone.
                if (d2 < 1e-12F) continue;
                float d = (float) Math.sqrt(d2);
                if (linkStretchOnly[k] && d <= linkRest[k]) continue; // stretch-only link: no over-length, no pull
                // diff is the fraction of the separation to remove: rest 1, d 1.2 and stiffness
                // 0.9 give diff = 0.2 / 1.2 * 0.9 = 0.15, which removes 0.18 of the 0.2 stretch.
                float diff = (d - linkRest[k]) / d * linkStiff[k];
                if (ga) { // a is glued: the whole correction moves b
                    x[b] -= dx * diff; y[b] -= dy * diff; z[b] -= dz * diff;
                } else if (gb) { // b is glued: the whole correction moves a
                    x[a] += dx * diff; y[a] += dy * diff; z[a] += dz * diff;
                } else { // both free: split the correction
                    // Each free end moves half the correction, in opposite directions along the
                    // link.
                    float h = diff * 0.5F;
                    x[a] += dx * h; y[a] += dy * h; z[a] += dz * h;
                    x[b] -= dx * h; y[b] -= dy * h; z[b] -= dz * h;
                }
            }
        }
    }

    /**
     * The constraint, relative to the target {@code rx..rz}. A glued point is held on the target
     * with velocity zeroed. Otherwise the offset component against the normal {@link #nx} is
     * removed, the offset is clamped to {@link #maxDist}, and the previous position is shifted by
     * the same amount so the correction leaves no velocity. A point clamped to the rim also loses
     * its outward velocity.
     */
    private void project() {
        for (int i = 0, n = x.length; i < n; i++) {
            // Works on the offset from rx..rz, the interpolated target, not from tx..tz, so within
            // a step the clamp centre moves with the rest.
            float md = maxDist[i];
            if (md <= GLUED_EPS) { // glued: hold exactly on the target, velocity zeroed
                // Copying px as well zeroes velocity, so a glued point carries no leftover motion.
                x[i] = rx[i]; y[i] = ry[i]; z[i] = rz[i];
                px[i] = x[i]; py[i] = y[i]; pz[i] = z[i];
                continue;
            }
            float ox = x[i] - rx[i], oy = y[i] - ry[i], oz = z[i] - rz[i];
            boolean moved = false;
            // (1) normal: remove the component pointing into the surface.
            float nnx = nx[i], nny = ny[i], nnz = nz[i];
            float nlen2 = nnx * nnx + nny * nny + nnz * nnz;
            // A zero or non-finite normal skips only this cut; the distance clamp below still
            // applies.
            if (Float.isFinite(nlen2) && nlen2 > 1e-12F) {
                float dot = ox * nnx + oy * nny + oz * nnz;
                // Only a negative dot, an inward component, is cut; outward offsets stay free up
                // to maxDist.
                if (dot < 0F) {
                    float k = dot / nlen2;
                    ox -= nnx * k; oy -= nny * k; oz -= nnz * k;
                    moved = true;
                }
            }
            // (2) radial clamp to maxDist.
            float d2 = ox * ox + oy * oy + oz * oz;
            // Example: maxDist 0.5 and an offset of length 1 give scale 0.5, putting the point on
            // the sphere around the target.
            boolean onSphere = d2 > md * md;
            if (onSphere) {
                float scale = md / (float) Math.sqrt(d2);
                ox *= scale; oy *= scale; oz *= scale;
                moved = true;
            }
            if (moved) { // shift x AND prev together, so the move leaves no velocity residue
                // m is the combined move from both cuts, applied once to x and once to px.
                float mx = rx[i] + ox - x[i], my = ry[i] + oy - y[i], mz = rz[i] + oz - z[i];
                x[i] += mx; y[i] += my; z[i] += mz;
                px[i] += mx; py[i] += my; pz[i] += mz;
                if (onSphere) {
                    // strip the outward velocity at the rim so it can't push straight back out
                    float d = (float) Math.sqrt(ox * ox + oy * oy + oz * oz);
                    if (d > 1e-12F) {
                        float ux = ox / d, uy = oy / d, uz = oz / d;
                        // vout is the velocity along the outward radius after the shift; moving px
                        // by it leaves only tangential and inward motion.
                        float vout = (x[i] - px[i]) * ux + (y[i] - py[i]) * uy + (z[i] - pz[i]) * uz;
                        if (vout > 0F) {
                            px[i] += ux * vout; py[i] += uy * vout; pz[i] += uz * vout;
                        }
                    }
                }
            }
        }
    }

    /**
     * Write the draw positions: {@code cur + (cur - prev) * a}, extrapolated over the sub-step
     * remainder {@code a = acc / MAX_SUBSTEP}, then constrained relative to the current rest the
     * same way {@link #project} does (normal component into the surface removed, offset clamped to
     * {@code maxDist}). Glued points are drawn exactly on their rest.
     */
    private void updateDraw() {
        // a is the fraction of a substep held in acc, kept in 0..1; the negated test sends NaN to
        // 0.
        float a = acc / MAX_SUBSTEP;
        if (!(a >= 0F)) a = 0F; else if (a > 1F) a = 1F;
        for (int i = 0, n = x.length; i < n; i++) {
            float md = maxDist[i];
            if (md <= GLUED_EPS) { // Glued: draw the rest exactly
                drawX[i] = tx[i]; drawY[i] = ty[i]; drawZ[i] = tz[i];
                continue;
            }
            // Extrapolates by the leftover time using the last substep's velocity; the centre here
            // is tx..tz, the current rest, not the interpolated target.
            float ox = (x[i] + (x[i] - px[i]) * a) - tx[i];
            float oy = (y[i] + (y[i] - py[i]) * a) - ty[i];
            float oz = (z[i] + (z[i] - pz[i]) * a) - tz[i];
            float nnx = nx[i], nny = ny[i], nnz = nz[i];
            float nlen2 = nnx * nnx + nny * nny + nnz * nnz;
            if (Float.isFinite(nlen2) && nlen2 > 1e-12F) {
                float dot = ox * nnx + oy * nny + oz * nnz;
                if (dot < 0F) {
                    // Dividing by the squared length scales the normal so subtracting it leaves
                    // the offset with no inward part.
                    float k = dot / nlen2;
                    ox -= nnx * k; oy -= nny * k; oz -= nnz * k;
                }
            }
            float d2 = ox * ox + oy * oy + oz * oz;
            if (d2 > md * md) {
                float scale = md / (float) Math.sqrt(d2);
                ox *= scale; oy *= scale; oz *= scale;
            }
            // Only the draw arrays change; x..z and px..pz are left as they are, so the draw-time
            // constraint never feeds back into the simulation.
            drawX[i] = tx[i] + ox; drawY[i] = ty[i] + oy; drawZ[i] = tz[i] + oz;
        }
    }

    /**
     * Unit normal of the drawn grid at point {@code i}, from differences along its row and column,
     * flipped to agree with the stored normal {@link #nx}. On a degenerate cell the stored normal
     * (or zero, if it is not finite) is written instead. Writes into {@code out3}; allocates nothing.
     */
    public void normal(int i, float[] out3) {
        // Both argument checks throw before anything is written to out3.
        if (out3 == null || out3.length < 3) {
            throw new IllegalArgumentException("out3 must hold 3 floats");
        }
        if (i < 0 || i >= x.length) {
            throw new IndexOutOfBoundsException("point " + i + " out of range");
        }
        // Splits the flat index into row and column: with cols 8, i = 19 gives r = 2 and c = 3.
        int r = i / cols, c = i - r * cols;
        // Without wrap, an edge point uses a one-sided difference between itself and its inner
        // neighbour; with wrap the ring is continuous.
        int c0 = wrap ? (c + cols - 1) % cols : Math.max(0, c - 1);
        int c1 = wrap ? (c + 1) % cols : Math.min(cols - 1, c + 1);
        // On the first and last rows the vertical difference is likewise one-sided.
        int r0 = r > 0 ? r - 1 : r, r1 = Math.min(rows - 1, r + 1);
        int iu0 = r * cols + c0, iu1 = r * cols + c1, iv0 = r0 * cols + c, iv1 = r1 * cols + c;
        float ux = drawX[iu1] - drawX[iu0], uy = drawY[iu1] - drawY[iu0], uz = drawZ[iu1] - drawZ[iu0];
        float vx = drawX[iv1] - drawX[iv0], vy = drawY[iv1] - drawY[iv0], vz = drawZ[iv1] - drawZ[iv0];
        // Cross product of the row and column tangents; its sign depends on grid winding, which
        // the flip against the stored normal below makes irrelevant.
        float wnx = uy * vz - uz * vy, wny = uz * vx - ux * vz, wnz = ux * vy - uy * vx;
        float wlen2 = wnx * wnx + wny * wny + wnz * wnz;
        float gx = nx[i], gy = ny[i], gz = nz[i];
        if (!Float.isFinite(gx) || !Float.isFinite(gy) || !Float.isFinite(gz)) {
            gx = gy = gz = 0F;
        }
        // The 1e-16 bound on the squared length catches cells whose neighbours are drawn on top of
        // each other.
        if (wlen2 < 1e-16F) { // collapsed cell: fall back to the stored normal
            out3[0] = gx; out3[1] = gy; out3[2] = gz;
            return;
        }
        float inv = 1F / (float) Math.sqrt(wlen2);
        wnx *= inv; wny *= inv; wnz *= inv;
        if (wnx * gx + wny * gy + wnz * gz < 0F) {
            wnx = -wnx; wny = -wny; wnz = -wnz;
        }
        out3[0] = wnx; out3[1] = wny; out3[2] = wnz;
    }

    /** Replaces non-finite rest coordinates with 0. */
    private void sanitizeRests() {
        // Runs at the start of snap and step, so rests written as NaN or infinity are zeroed
        // before any copy or comparison.
        for (int i = 0, n = tx.length; i < n; i++) {
            if (!Float.isFinite(tx[i])) tx[i] = 0F;
            if (!Float.isFinite(ty[i])) ty[i] = 0F;
            if (!Float.isFinite(tz[i])) tz[i] = 0F;
        }
    }

    /** Sanitizes per-point inputs in place: a non-finite or negative max distance becomes 0 (glued),
     *  the spring is clamped to [0, MAX_SPRING] (0 if non-finite), and non-finite normal components
     *  become 0. */
    private void sanitizePerPoint() {
        for (int i = 0, n = maxDist.length; i < n; i++) {
            float md = maxDist[i];
            // !(md < 0F) keeps zero and positive values and sends negative ones to 0, which glues
            // the point.
            maxDist[i] = (Float.isFinite(md) && !(md < 0F)) ? md : 0F;
            float s = spring[i];
            // A finite spring is clamped to 0..MAX_SPRING; a non-finite one becomes 0, which turns
            // the anchor spring off.
            spring[i] = (Float.isFinite(s)) ? Math.min(MAX_SPRING, Math.max(0F, s)) : 0F;
            if (!Float.isFinite(nx[i])) nx[i] = 0F;
            if (!Float.isFinite(ny[i])) ny[i] = 0F;
            if (!Float.isFinite(nz[i])) nz[i] = 0F;
        }
    }

    /**
     * Checks both current and previous positions, since either one being NaN makes the velocity
     * NaN; step answers true with a snap.
     */
    private boolean anyNonFinite() {
        for (int i = 0, n = x.length; i < n; i++) {
            if (!Float.isFinite(x[i]) || !Float.isFinite(y[i]) || !Float.isFinite(z[i])
                    || !Float.isFinite(px[i]) || !Float.isFinite(py[i]) || !Float.isFinite(pz[i])) {
                return true;
            }
        }
        return false;
    }
}
