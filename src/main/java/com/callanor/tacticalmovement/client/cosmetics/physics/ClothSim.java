/*
 * Simulates a hanging sheet of points whose top row follows body anchors. reset lays out the sheet
 * and must run first, since step does nothing until it has. pin then moves row 0's targets between
 * frames. step splits each frame into fixed substeps and, for each one, fills the hold arrays with
 * an interpolated row 0 pose that substep reads; substep Verlet-integrates the free points, then
 * relaxes the links and the collider several times. Afterwards a runaway check may re-hang the
 * sheet, and updateDraw rebuilds the render arrays. Positions, previous positions, pins and
 * anchors are shared state, changed in place by these methods and by any Collider.
 */
package com.callanor.tacticalmovement.client.cosmetics.physics;

/**
 * Position-based-dynamics cloth patch, the shared simulator behind the physical cosmetics
 * that hang from the body.
 *
 * <p>The cloth is a small sheet of particles knit together with two families of links (see
 * below), integrated with Verlet steps and relaxed with position-based constraints.</p>
 *
 * <h3>Grid & links</h3>
 * The sheet is {@code cols × rows} points (row-major, index {@code r*cols + c}).
 * <ul>
 *   <li><b>Structural links</b> connect immediate neighbours (horizontal, vertical and both
 *       diagonals) with {@linkplain #STRETCH_STIFFNESS high stiffness}. They only act when
 *       stretched, so the cloth barely elongates but can still bunch up.</li>
 *   <li><b>Bend links</b> connect points two apart along a row or a column with
 *       {@linkplain #BEND_STIFFNESS low stiffness}: the cloth tends to stay flat but folds under
 *       load. {@link #bendStiffness(float)} changes their stiffness.</li>
 * </ul>
 *
 * <h3>Driving the patch</h3>
 * {@linkplain #reset(float[], float[], float[], float, float, float) Reset} the sheet from one
 * body anchor per column of row&nbsp;0, then {@linkplain #pin(int, float, float, float) pin} those
 * columns to their current body points and the rest of the sheet hangs off them. Each frame call
 * {@link #step} with {@code dt} (elapsed seconds), a {@link Forces} bag
 * ({@linkplain Forces#gravityScale() gravity}, {@linkplain Forces#drag() drag} and
 * {@linkplain Forces#windX() wind}) and an optional {@link Collider} that may displace any point.
 * Read render positions from {@link #drawX}/{@link #drawY}/{@link #drawZ}.
 *
 * <h3>Timestep</h3>
 * Frame deltas (clamped to {@value #MAX_DT}s) are accumulated and drained in fixed substeps of
 * {@value #MAX_SUBSTEP}s; the remainder carries over to the next frame. A per-substep speed cap
 * and a runaway check keep large jumps from blowing the sheet apart.
 *
 * <h3>Thread model</h3>
 * No synchronisation: the caller owns each sim and drives it from one thread.
 */
public final class ClothSim {

    /** Downward acceleration in blocks/s². */
    private static final float GRAVITY = -16f;

    /** Structural (stretch) constraint stiffness — barely elastic. */
    private static final float STRETCH_STIFFNESS = 0.95f;

    /** Bend constraint stiffness — low, so folds can form. */
    private static final float BEND_STIFFNESS = 0.2f;

    /** Constraint relaxation passes per substep. */
    private static final int ITERATIONS = 5;

    /** Longest frame delta that is simulated; longer frames slow the cloth instead. */
    private static final float MAX_DT = 0.05f;

    /** The fixed PBD substep — what one solver pass is tuned for. */
    private static final float MAX_SUBSTEP = 1f / 120f;

    /**
     * How far a point may sit from its column's anchor before the whole sheet is declared
     * runaway and re-hung. This is a numerical safety net, not an art tool.
     */
    private static final float MAX_ANCHOR_DISTANCE = 4f;

    /** Share of the wind push a point gets when its face is edge-on to the wind. */
    private static final float WIND_BASE = 0.4f;

    /** Wind acceleration gain applied to the wind vector. */
    private static final float WIND_GAIN = 2.5f;

    /** Highest speed (blocks/s) a free point may move in one substep. */
    private static final float MAX_SPEED = 60f;

    /**
     * Grid size, both at least 2 after the constructor checks. The first cols point indices are
     * row 0, which every solver pass treats as pinned and never integrates.
     */
    public final int cols, rows;
    /** Point positions, point-major ({@code cols*rows}); use {@link #drawX} etc, not these, for rendering. */
    public final float[] x, y, z;
    /** Previous-substep positions (Verlet velocity memory). */
    public final float[] px, py, pz;

    /**
     * Rest spacing between neighbouring points, width/(cols−1) and height/(rows−1); for example
     * width 1 over 5 columns gives 0.25. Only link rest lengths and the hanging distances use
     * them.
     */
    private final float spacingX, spacingY;

    /**
     * Endpoint point indices, one entry per link; as buildLinks adds them, linkB is always greater
     * than linkA.
     */
    private final int[] linkA, linkB;
    /**
     * Rest length in blocks, and stiffness as the share of a link's length error removed per
     * relaxation pass (0.95 removes 95%).
     */
    private final float[] linkRest, linkStiff;
    /** Stretch-only links go slack when shorter than their rest length. */
    private final boolean[] linkStretchOnly;
    /** Number of links built. */
    private final int linkCount;

    /** Current pin targets of row 0. */
    private final float[] pinX, pinY, pinZ;
    /** The body anchors per column; the runaway recovery re-hangs from here. */
    private final float[] anchorX, anchorY, anchorZ;
    /** Scratch for per-point normals during a wind step (avoids per-substep allocation). */
    private final float[] scratchN;

    /**
     * False until the first reset; while it is false, step returns at once, since the positions
     * would still be all zero.
     */
    private boolean placed;

    /** Frame time carried into the next {@link #step} — the seam between variable frames and fixed substeps. */
    private float acc;
    /** Last frame's pin targets — the origin a frame's pin motion interpolates from. */
    private final float[] lastPinX, lastPinY, lastPinZ;
    /**
     * The pose row 0 is held at during a substep, blended as {@code last + (pin − last)·u}
     * for the substep's position within the frame, so the pins move smoothly across substeps.
     */
    private final float[] holdX, holdY, holdZ;

    /**
     * The render-ready frame: {@link #x}/{@link #y}/{@link #z} advanced along their last
     * substep velocity ({@code x + (x − px) × a}) by the unspent fraction {@code a} of a
     * substep. Pinned points render at their pin targets.
     */
    public final float[] drawX, drawY, drawZ;

    /**
     * Builds a sheet. {@code cols}/{@code rows} below 2, or non-positive dimensions, cannot form
     * even a single quad and are rejected.
     *
     * @param cols     columns across the width (≥ 2)
     * @param rows     rows down the drop, row 0 is the body-pinned top edge (≥ 2)
     * @param width    total top-edge span (blocks)
     * @param height   total drop length (blocks)
     */
    public ClothSim(int cols, int rows, float width, float height) {
        // With a single point on either axis, the spacing division by cols−1 or rows−1 would
        // divide by zero.
        if (cols < 2 || rows < 2) throw new IllegalArgumentException("a cloth sheet needs at least 2 x 2 points");
        // Written as negated comparisons so that NaN widths and heights are rejected too.
        if (!(width > 0f) || !(height > 0f)) throw new IllegalArgumentException("width and height must be positive");
        this.cols = cols;
        this.rows = rows;
        int n = cols * rows;
        this.x = new float[n];
        this.y = new float[n];
        this.z = new float[n];
        this.px = new float[n];
        this.py = new float[n];
        this.pz = new float[n];
        // Three floats (nx, ny, nz) per point, filled during each windy substep and read back at
        // offset i*3.
        this.scratchN = new float[n * 3];
        this.pinX = new float[cols];
        this.pinY = new float[cols];
        this.pinZ = new float[cols];
        this.anchorX = new float[cols];
        this.anchorY = new float[cols];
        this.anchorZ = new float[cols];
        this.lastPinX = new float[cols];
        this.lastPinY = new float[cols];
        this.lastPinZ = new float[cols];
        this.holdX = new float[cols];
        this.holdY = new float[cols];
        this.holdZ = new float[cols];
        this.drawX = new float[n];
        this.drawY = new float[n];
        this.drawZ = new float[n];

        this.spacingX = width / (cols - 1);
        this.spacingY = height / (rows - 1);

        // Matches what buildLinks adds, term by term: vertical, horizontal, two diagonals per
        // cell, vertical bend, horizontal bend. For cols 3 and rows 4 that is 9 + 8 + 12 + 6 + 4 =
        // 39, so linkCount ends up equal to the length of every link array.
        int maxLinks = cols * (rows - 1) + rows * (cols - 1) + 2 * (cols - 1) * (rows - 1)
                + cols * Math.max(0, rows - 2) + rows * Math.max(0, cols - 2);
        this.linkA = new int[maxLinks];
        this.linkB = new int[maxLinks];
        this.linkRest = new float[maxLinks];
        this.linkStiff = new float[maxLinks];
        this.linkStretchOnly = new boolean[maxLinks];
        // Must run after the spacings are set, because buildLinks reads them for the rest lengths.
        this.linkCount = buildLinks();
    }

    /**
     * Visits every point once and adds links only toward later indices (right, down, down-right,
     * down-left, two right, two down), so each pair appears once. Returns the number of slots
     * filled.
     */
    private int buildLinks() {
        final float sx = spacingX, sy = spacingY;
        // The diagonal rest length is the cell's hypotenuse; for example, spacings 0.3 and 0.4
        // give 0.5.
        final float diagonal = (float) Math.hypot(sx, sy);
        int k = 0;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                int i = r * cols + c;
                // structural / "stretch" links — neighbours + diagonals, stiff (cloth stays taut)
                if (c + 1 < cols) k = addLink(k, i, i + 1, sx, STRETCH_STIFFNESS, true);
                if (r + 1 < rows) k = addLink(k, i, i + cols, sy, STRETCH_STIFFNESS, true);
                if (c + 1 < cols && r + 1 < rows) k = addLink(k, i, i + cols + 1, diagonal, STRETCH_STIFFNESS, true);
                // Down-left diagonal; together with the down-right one, each cell gets both
                // crossing braces.
                if (c > 0 && r + 1 < rows) k = addLink(k, i, i + cols - 1, diagonal, STRETCH_STIFFNESS, true);
                // bend links — skip-one points at a fixed rest, low stiffness: the folding source
                // (adjustable through bendStiffness).
                if (c + 2 < cols) k = addLink(k, i, i + 2, 2f * sx, BEND_STIFFNESS, false);
                // Bend links are the only ones added with stretchOnly false, which is the flag
                // bendStiffness uses to find them again.
                if (r + 2 < rows) k = addLink(k, i, i + 2 * cols, 2f * sy, BEND_STIFFNESS, false);
            }
        }
        return k;
    }

    /**
     * Sets the stiffness of every bend link, clamped to {@code [0,1]}; a non-finite value
     * restores the default bend stiffness.
     */
    public void bendStiffness(float stiffness) {
        // Example: 1.5 becomes 1, −0.2 becomes 0, and NaN becomes 0.2. At 0 the bend links stay in
        // place but their correction is zero.
        float s = Float.isFinite(stiffness) ? Math.max(0f, Math.min(1f, stiffness)) : BEND_STIFFNESS;
        // Bounded by the array length, which equals linkCount. Stretch links keep their fixed
        // stiffness.
        for (int k = 0; k < linkStiff.length; k++) {
            if (!linkStretchOnly[k]) linkStiff[k] = s;
        }
    }

    /**
     * Writes slot k and returns k+1, so callers thread the running count through successive calls.
     */
    private int addLink(int k, int a, int b, float rest, float stiff, boolean stretchOnly) {
        linkA[k] = a;
        linkB[k] = b;
        linkRest[k] = rest;
        linkStiff[k] = stiff;
        linkStretchOnly[k] = stretchOnly;
        return k + 1;
    }

    /**
     * Hangs the sheet from the given body anchors along the rest direction
     * {@code (downX, downY, downZ)} (normalised here; a zero or non-finite vector falls back to
     * straight down), one point every row-spacing units. Also records the anchors as the pin
     * targets and clears the carried frame time.
     *
     * @param anchorX/anchorY/anchorZ one entry per column: the world position of row 0 the column is tied to
     */
    public void reset(float[] anchorX, float[] anchorY, float[] anchorZ, float downX, float downY, float downZ) {
        // Longer arrays are accepted; entries past cols are ignored.
        if (anchorX == null || anchorY == null || anchorZ == null
                || anchorX.length < cols || anchorY.length < cols || anchorZ.length < cols) {
            throw new IllegalArgumentException("anchor arrays must hold at least cols entries");
        }
        // Normalise the rest direction: a zero/non-finite vector must not seed a degenerate
        // (all-coincident) drop.
        float dlen = (float) Math.sqrt(downX * downX + downY * downY + downZ * downZ);
        // Example: (0, −2, 0) normalises to (0, −1, 0), while (0, 0, 0) or a NaN component gives
        // straight down.
        if (!Float.isFinite(dlen) || dlen < 1e-6f) { downX = 0f; downY = -1f; downZ = 0f; }
        else { float inv = 1f / dlen; downX *= inv; downY *= inv; downZ *= inv; }
        for (int c = 0; c < cols; c++) {
            // Values are copied element by element, so the caller may reuse its arrays afterwards.
            this.anchorX[c] = anchorX[c]; this.anchorY[c] = anchorY[c]; this.anchorZ[c] = anchorZ[c];
            pinX[c] = anchorX[c]; pinY[c] = anchorY[c]; pinZ[c] = anchorZ[c];
            // Starting the last pins at the anchors makes the first step interpolate from the
            // fresh pose instead of from zero.
            lastPinX[c] = anchorX[c]; lastPinY[c] = anchorY[c]; lastPinZ[c] = anchorZ[c];
        }
        for (int r = 0; r < rows; r++) {
            // Row r sits r·spacingY along the normalised direction below its column's anchor. The
            // horizontal layout comes from the anchors themselves, not from spacingX.
            float hang = r * spacingY;
            for (int c = 0; c < cols; c++) {
                int i = r * cols + c;
                x[i] = this.anchorX[c] + downX * hang;
                y[i] = this.anchorY[c] + downY * hang;
                z[i] = this.anchorZ[c] + downZ * hang;
                // A previous position equal to the current one means every point starts at rest.
                px[i] = x[i];
                py[i] = y[i];
                pz[i] = z[i];
            }
        }
        placed = true;
        // Dropping carried time makes the first draw use an extrapolation fraction of zero.
        acc = 0f;
        updateDraw(); // the first frame renders exactly the fresh hang
    }

    /**
     * Re-pins column {@code col} to a new body position and makes it that column's anchor.
     * Free points are never snapped to it — the sheet follows through the simulation.
     */
    public void pin(int col, float x, float y, float z) {
        if (col < 0 || col >= cols) throw new IndexOutOfBoundsException("col " + col + " not in 0.." + (cols - 1));
        // Pin target and anchor are updated together, and lastPin is left alone. The next step
        // therefore moves row 0 smoothly from last frame's pins to these, and the runaway check
        // measures from the new anchor.
        pinX[col] = x;
        pinY[col] = y;
        pinZ[col] = z;
        anchorX[col] = x;
        anchorY[col] = y;
        anchorZ[col] = z;
    }

    // ==================================================== STEP (fixed substep) =====================================

    /**
     * Advances the sheet by {@code dt} real seconds (clamped to {@value #MAX_DT}s): pinned
     * points are held at their targets, the rest are Verlet-integrated under {@linkplain Forces
     * gravity, drag and wind}, and the links and collider are relaxed over {@value #ITERATIONS}
     * iterations per substep. No-op before the first
     * {@link #reset(float[], float[], float[], float, float, float)}, without forces, or for a
     * non-positive {@code dt}.
     */
    public void step(float dt, Forces forces, Collider collider) {
        // !(dt > 0f) also turns away NaN.
        if (!placed || forces == null || !(dt > 0f)) return;
        // Clamping bounds one call to roughly six substeps (0.05 × 120); any time beyond the clamp
        // is dropped, not carried.
        dt = Math.min(dt, MAX_DT);
        // Drain the frame time in whole fixed substeps; the remainder carries to the next frame.
        // frac0 is time already carried from earlier frames, so substep ends are measured from
        // before this frame began.
        float frac0 = acc;
        acc += dt;
        // Example: 0.003 s carried plus dt 0.016 gives 0.019 s, which is two substeps of 1/120 s
        // with about 0.00233 s left over.
        int substeps = (int) (acc / MAX_SUBSTEP);
        // max(0) removes tiny negative results caused by float rounding.
        acc = Math.max(0f, acc - substeps * MAX_SUBSTEP);

        float drag = forces.drag();
        // NaN or negative drag becomes 0 and anything above 1 becomes 1, so damp stays in [0,1].
        if (!Float.isFinite(drag) || drag < 0f) drag = 0f;
        else if (drag > 1f) drag = 1f;
        float damp = 1f - drag;
        // Each substep holds the pinned row at the pose interpolated between last frame's pins
        // and this frame's, at the time that substep ends within the frame, so the pins move
        // smoothly instead of jumping once per frame.
        for (int s = 0; s < substeps; s++) {
            // Continuing the example, u is (0.00833 − 0.003)/0.016 ≈ 0.33 after the first substep
            // and (0.01667 − 0.003)/0.016 ≈ 0.85 after the second. Because no substep ends after
            // the frame's time, u stays at or about 1 at most.
            float u = ((s + 1) * MAX_SUBSTEP - frac0) / dt; // pose fraction at this substep's end
            for (int c = 0; c < cols; c++) {
                holdX[c] = lastPinX[c] + (pinX[c] - lastPinX[c]) * u;
                holdY[c] = lastPinY[c] + (pinY[c] - lastPinY[c]) * u;
                holdZ[c] = lastPinZ[c] + (pinZ[c] - lastPinZ[c]) * u;
            }
            // The squared substep is passed along for the gravity displacement term a·dt².
            substep(MAX_SUBSTEP, MAX_SUBSTEP * MAX_SUBSTEP, damp, forces, collider);
        }
        // Copied even when no substep ran, so the next frame interpolates from the current pins.
        System.arraycopy(pinX, 0, lastPinX, 0, cols);
        System.arraycopy(pinY, 0, lastPinY, 0, cols);
        System.arraycopy(pinZ, 0, lastPinZ, 0, cols);
        // The runaway check runs only when positions actually changed.
        if (substeps > 0) recoverIfRunaway();
        // Runs on every call, so the render arrays pick up the new carried time and any pin change
        // even without a substep.
        updateDraw();
    }

    /**
     * Gives every free point the velocity {@code (vx, vy, vz)} in blocks/s; ignored when any
     * component is non-finite.
     */
    public void setVelocity(float vx, float vy, float vz) {
        if (!Float.isFinite(vx) || !Float.isFinite(vy) || !Float.isFinite(vz)) return;
        // Only the free points get a new Verlet predecessor, making their implicit velocity
        // (x − px)/MAX_SUBSTEP equal the given one. The pinned row stays held at its pins.
        // Starts at cols so row 0 keeps its held state.
        for (int i = cols; i < x.length; i++) {
            // Example: vx 1.2 places px 0.01 behind x, which is one substep's travel at that
            // speed.
            px[i] = x[i] - vx * MAX_SUBSTEP;
            py[i] = y[i] - vy * MAX_SUBSTEP;
            pz[i] = z[i] - vz * MAX_SUBSTEP;
        }
        // Refreshes the render arrays so the new velocity shows before the next step.
        updateDraw();
    }

    /**
     * Derives the render poses from the physics state: free points are advanced along their last
     * substep velocity by the unspent fraction of a substep (clamped to {@code [0,1]}); the pinned
     * row renders at its pin targets.
     */
    private void updateDraw() {
        // Example: 0.0025 s carried gives a = 0.3, drawing each free point 30% of its last substep
        // displacement ahead.
        float a = acc / MAX_SUBSTEP;
        // The negated test also maps NaN to 0.
        if (!(a >= 0f)) a = 0f;
        else if (a > 1f) a = 1f;
        for (int c = 0; c < cols; c++) { // pinned row renders at its pins
            drawX[c] = pinX[c]; drawY[c] = pinY[c]; drawZ[c] = pinZ[c];
        }
        for (int i = cols; i < x.length; i++) { // free grid — Verlet projection
            drawX[i] = x[i] + (x[i] - px[i]) * a;
            drawY[i] = y[i] + (y[i] - py[i]) * a;
            drawZ[i] = z[i] + (z[i] - pz[i]) * a;
        }
    }

    /**
     * sub is the substep length in seconds and sub2 its square. Velocities here are displacements
     * per substep, not blocks per second.
     */
    private void substep(float sub, float sub2, float damp, Forces forces, Collider collider) {
        float gs = forces.gravityScale();
        // Only non-finite scales are replaced; a zero scale gives no gravity and a negative one
        // pulls upward.
        if (!Float.isFinite(gs)) gs = 1f;
        // Gravity acts on Y only: −16 blocks/s² times the scale.
        float gax = 0f, gay = GRAVITY * gs, gaz = 0f;
        float wx = forces.windX(), wy = forces.windY(), wz = forces.windZ();
        if (!Float.isFinite(wx)) wx = 0f;
        if (!Float.isFinite(wy)) wy = 0f;
        if (!Float.isFinite(wz)) wz = 0f;
        float wind2 = wx * wx + wy * wy + wz * wz;
        // A squared length that overflows to infinity is treated as no wind.
        boolean windy = Float.isFinite(wind2) && wind2 > 0f;
        float wlen = 0f;
        if (windy) {
            // wlen normalises the dot product below. The normals are taken from positions before
            // this substep moves any point.
            wlen = (float) Math.sqrt(wind2);
            // One grid-wide normal estimate per substep, not per solver pass.
            for (int i = 0; i < x.length; i++) writeNormal(i, scratchN, i * 3);
        }
        // At 1/120 s this is 0.5 blocks per substep.
        float maxStep = MAX_SPEED * sub;
        float maxStep2 = maxStep * maxStep;

        // Hold the pinned row at the interpolated pose, with no velocity of its own.
        for (int c = 0; c < cols; c++) {
            // Setting the previous position equal to the current one gives row 0 zero velocity.
            x[c] = holdX[c]; y[c] = holdY[c]; z[c] = holdZ[c];
            px[c] = x[c]; py[c] = y[c]; pz[c] = z[c];
        }
        for (int i = cols; i < x.length; i++) {
            float ex = 0f, ey = 0f, ez = 0f;
            if (windy) {
                // Wind pushes harder on points whose face is turned toward it, from either side.
                float face = Math.abs(scratchN[i * 3] * wx + scratchN[i * 3 + 1] * wy
                        + scratchN[i * 3 + 2] * wz) / wlen;
                // face is |n·w|/|w| in [0,1], and a zero normal gives 0, i.e. the base share.
                // Example: at 1/120 s a face-on point gets k = 2.5/120 ≈ 0.021, so wind (4,0,0)
                // adds about 0.083 blocks along X this substep.
                float k = (WIND_BASE + (1f - WIND_BASE) * face) * WIND_GAIN * sub; // Δv per Verlet step
                ex = wx * k;
                ey = wy * k;
                ez = wz * k;
            }
            // Damp only the velocity beyond the wind push, so a steady wind is not damped away.
            float currentVx = (x[i] - px[i]) - ex;
            float currentVy = (y[i] - py[i]) - ey;
            float currentVz = (z[i] - pz[i]) - ez;
            float vx = ex + currentVx * damp;
            float vy = ey + currentVy * damp;
            float vz = ez + currentVz * damp;
            // Adds a·dt² to the displacement; at scale 1 that is −16/14400 ≈ −0.0011 blocks.
            vx += gax * sub2;
            vy += gay * sub2;
            vz += gaz * sub2;
            // Cap the per-substep displacement at MAX_SPEED, keeping its direction.
            float speed2 = vx * vx + vy * vy + vz * vz;
            // Example: a 0.8-block displacement is scaled by 0.5/0.8 = 0.625, down to exactly 0.5.
            if (speed2 > maxStep2) {
                float m = maxStep / (float) Math.sqrt(speed2);
                vx *= m;
                vy *= m;
                vz *= m;
            }
            float nx = x[i] + vx;
            float ny = y[i] + vy;
            float nz = z[i] + vz;
            // The old position becomes the predecessor, so the new displacement is the implied
            // velocity for the next substep.
            px[i] = x[i];
            py[i] = y[i];
            pz[i] = z[i];
            x[i] = nx;
            y[i] = ny;
            z[i] = nz;
        }

        // Constraints: relax the links, let the collider push points out, then re-assert the
        // pinned row after every pass so neither can move it.
        for (int it = 0; it < ITERATIONS; it++) {
            // Links change positions in place, so later links in the same pass already see the
            // corrections made by earlier ones.
            solveLinks();
            // Runs after the links in every pass, so collision pushes come last before row 0 is
            // reasserted.
            if (collider != null) collider.collide(this);
            for (int c = 0; c < cols; c++) {
                x[c] = holdX[c]; y[c] = holdY[c]; z[c] = holdZ[c];
                px[c] = x[c]; py[c] = y[c]; pz[c] = z[c];
            }
        }
    }

    /** Structural/bend constraint relaxation (one PBD pass). */
    private void solveLinks() {
        // Pinned endpoints do not move: only free points absorb the correction. Links with both
        // endpoints pinned are skipped.
        for (int k = 0; k < linkCount; k++) {
            int a = linkA[k], b = linkB[k];
            // Indices below cols are row 0. Because linkB is always greater than linkA, a pinned b
            // implies a pinned a.
            boolean pa = a < cols; // pinned row [0, cols)
            boolean pb = b < cols;
            if (pa && pb) continue;
            float ddx = x[b] - x[a], ddy = y[b] - y[a], ddz = z[b] - z[a];
            float lenSq = ddx * ddx + ddy * ddy + ddz * ddz;
            // Collapse guard: coincident endpoints must not yield a 0/0 direction.
            if (lenSq < 1e-12f) continue;
            float len = (float) Math.sqrt(lenSq);
            // Stretch-only links go slack when compressed.
            if (linkStretchOnly[k] && len <= linkRest[k]) continue;
            // Signed correction as a fraction of the vector between the ends. Example: rest 0.25,
            // length 0.3 and stiffness 0.95 give corr ≈ 0.158, which is 0.0475 blocks in total,
            // 95% of the 0.05 error. A compressed bend link gets a negative corr and is pushed
            // apart.
            float corr = (len - linkRest[k]) / len * linkStiff[k];
            // With a pinned, b alone takes the whole correction and moves toward a when the link
            // is stretched.
            if (pa) { // only b moves
                x[b] -= ddx * corr;
                y[b] -= ddy * corr;
                z[b] -= ddz * corr;
            } else if (pb) {
                x[a] += ddx * corr;
                y[a] += ddy * corr;
                z[a] += ddz * corr;
            } else {
                // Links between two free points split the correction evenly, as if all points had
                // equal mass.
                float wcorr = corr * 0.5f;
                x[a] += ddx * wcorr;
                y[a] += ddy * wcorr;
                z[a] += ddz * wcorr;
                x[b] -= ddx * wcorr;
                y[b] -= ddy * wcorr;
                z[b] -= ddz * wcorr;
            }
        }
    }

    /**
     * Detects a runaway sheet (any non-finite coordinate, or any point more than
     * {@value #MAX_ANCHOR_DISTANCE} blocks from its column's anchor) and re-hangs it straight
     * down from the anchors at rest.
     */
    private void recoverIfRunaway() {
        boolean broken = false;
        // Stops scanning at the first non-finite coordinate.
        for (int i = 0; i < x.length && !broken; i++) {
            if (!Float.isFinite(x[i]) || !Float.isFinite(y[i]) || !Float.isFinite(z[i])) broken = true;
        }
        if (!broken) {
            // Comparing squared distances (limit 16) avoids a square root per point.
            float max2 = MAX_ANCHOR_DISTANCE * MAX_ANCHOR_DISTANCE;
            for (int i = 0; i < x.length; i++) {
                // Column of point i in row-major order, so each point is checked against its own
                // column's anchor.
                int c = i % cols;
                float ex = x[i] - anchorX[c], ey = y[i] - anchorY[c], ez = z[i] - anchorZ[c];
                if (ex * ex + ey * ey + ez * ez > max2) { broken = true; break; }
            }
        }
        // A single bad point re-hangs the whole sheet.
        if (broken) hangFromAnchors();
    }

    /**
     * Unlike reset, this always hangs along −Y, because the rest direction given to reset is not
     * stored. Equal previous positions leave every point at rest. Row 0 goes to the anchors, and
     * the next substep replaces it with the hold pose.
     */
    private void hangFromAnchors() {
        for (int r = 0; r < rows; r++) {
            float hang = r * spacingY;
            for (int c = 0; c < cols; c++) { // straight down from each anchor, at rest
                int i = r * cols + c;
                x[i] = anchorX[c];
                y[i] = anchorY[c] - hang;
                z[i] = anchorZ[c];
                px[i] = x[i];
                py[i] = y[i];
                pz[i] = z[i];
            }
        }
    }

    // =================================================== NORMALS (wind + observers) ===============================

    /**
     * Surface normal of point {@code i} — the cross product of the row tangent and column
     * tangent (central differences, edge points fall back to one-sided).
     *
     * @param out3 caller scratch receiving {@code (nx, ny, nz)} unit normal; {@code (0,0,0)}
     *             when the neighbourhood is degenerate
     */
    public void normal(int i, float[] out3) {
        // Both arguments are checked before any array is touched.
        if (out3 == null || out3.length < 3) throw new IllegalArgumentException("out3 must hold 3 floats");
        if (i < 0 || i >= x.length) throw new IndexOutOfBoundsException("point " + i + " out of range");
        writeNormal(i, out3, 0);
    }

    private void writeNormal(int i, float[] out, int off) {
        // Row and column recovered from the row-major index.
        int r = i / cols, c = i - r * cols;
        // Example: at c = 0 the row tangent uses columns 0 and 1, while inside the grid it spans
        // c−1 to c+1. With cols and rows at least 2, each tangent always joins two distinct
        // points.
        int c0 = c > 0 ? c - 1 : c, c1 = c < cols - 1 ? c + 1 : c;
        int r0 = r > 0 ? r - 1 : r, r1 = r < rows - 1 ? r + 1 : r;
        int iu0 = r * cols + c0, iu1 = r * cols + c1;
        int iv0 = r0 * cols + c, iv1 = r1 * cols + c;
        // tangent u (row) × tangent v (column)
        float ux = x[iu1] - x[iu0], uy = y[iu1] - y[iu0], uz = z[iu1] - z[iu0];
        float vx = x[iv1] - x[iv0], vy = y[iv1] - y[iv0], vz = z[iv1] - z[iv0];
        // Cross product u × v, whose sign follows the grid's winding. The wind code takes the
        // absolute dot product, so the side does not matter there.
        float nx = uy * vz - uz * vy;
        float ny = uz * vx - ux * vz;
        float nz = ux * vy - uy * vx;
        float len2 = nx * nx + ny * ny + nz * nz;
        // Collapsed or collinear neighbours yield a zero normal instead of a division by a tiny
        // length.
        if (len2 < 1e-16f) { out[off] = 0f; out[off + 1] = 0f; out[off + 2] = 0f; return; }
        float inv = 1f / (float) Math.sqrt(len2);
        out[off] = nx * inv;
        out[off + 1] = ny * inv;
        out[off + 2] = nz * inv;
    }

    // ============================================================== TUNING ========================================

    /** Forces for still air: normal gravity, light drag, no wind. */
    public static Forces still() {
        // A constant Forces; drag 0.02 keeps 98% of free-point velocity each substep.
        return new Forces() {
            @Override
            public float gravityScale() {
                return 1f;
            }

            @Override
            public float drag() {
                return 0.02f;
            }

            @Override
            public float windX() {
                return 0f;
            }

            @Override
            public float windY() {
                return 0f;
            }

            @Override
            public float windZ() {
                return 0f;
            }
        };
    }

    /**
     * Per-step environment the sheet cannot know by itself: gravity weighting, drag and wind.
     * Non-finite values are replaced with safe defaults by the simulator.
     */
    public interface Forces {
        /** Gravity multiplier (1 = −16 blocks/s²). */
        float gravityScale();

        /** Share of velocity removed each substep, clamped to {@code [0,1]}: 0 keeps all momentum. */
        float drag();

        /** Wind on the X axis; all-zero wind disables wind. */
        float windX();

        /** Wind on the Y axis; all-zero wind disables wind. */
        float windY();

        /** Wind on the Z axis; all-zero wind disables wind. */
        float windZ();
    }

    /** A world-collision hook: push points out of geometry / off the ground. */
    public interface Collider {
        /** Called once per constraint iteration; directly adjust {@code sim.x / y / z} (e.g. clamp {@code y ≥ ground}). */
        void collide(ClothSim sim);
    }
}
