/*
 * Drives one garment piece's coarse cloth simulation and maps its motion onto the fine mesh.
 * begin() sizes the node grid and the maps between nodes and fine vertices. prepare() rotates the
 * previous frame's world displacements into pose space. placed() is then called once per vertex,
 * first ring*rows body vertices row by row and then any cap vertices. finish() builds world
 * targets from the rest data recorded during placement, steps or snaps the sim, and writes clamped
 * displacements into dWorld, which the next prepare() and placed() consume; while fresh is set, no
 * displacement is applied.
 */
package com.callanor.tacticalmovement.client.cosmetics.physics;

import java.util.Arrays;

/**
 * One garment piece (shirt torso or one pants leg) simulated by a {@link SkinCloth} on its own
 * coarse node grid. Each frame the nodes' displacements are blended bilinearly onto the fine mesh
 * vertices as they are placed. Cap vertices have no node mapping: they take the displacement of
 * the matching top/bottom edge vertex, or otherwise the mean displacement of the nearer edge.
 */
public final class FigureCloth {

    // Node spacing and the side / slide displacement limits, in pixels.
    private static final float NODE_PX = 1.5F;
    private static final float SIDE_PX = 0.15F;
    private static final float SLIDE_PX = 0.35F;
    // Torso rows start loosening at SHIRT_LOOSE_FROM px and are fully loose at SHIRT_LOOSE_TO px.
    private static final float SHIRT_LOOSE_FROM = 4.55F;
    private static final float SHIRT_LOOSE_TO = 8.6F;
    // Leg rows up to LEG_GLUED_TO px stay on the body; they are fully loose from LEG_LOOSE_TO px.
    private static final float LEG_GLUED_TO = 1.0F;
    private static final float LEG_LOOSE_TO = 4.0F;
    /**
     * Given to sim.relativeDamping only for pants legs, in profile().
     */
    private static final float LEG_RELATIVE_DAMPING = 30.0F;
    // Scale applied to the leg's loosened max distance.
    private static final float LEG_FIT = 0.7F;

    /** One pixel in model units. */
    private static final float PX = 1.0F / 16.0F;

    /**
     * piece, fit, stiffness, hem and lengthPx are handed to GarmentFit.profile on every grid
     * rebuild; piece also selects the loosening curve.
     */
    private final GarmentFit.Piece piece;
    private final GarmentFit.Fit fit;
    private final float stiffness, perimeterPx, lengthPx;
    private final int hem;

    // mesh dimensions the node maps were built for (-1 until begin()); a mismatch rebuilds them
    private int ring = -1, rows = -1, cols, crows;
    private int[] colFine, rowFine;     // node -> fine-mesh column / row
    private int[] kc0, rj0;             // fine vertex -> left node column / upper node row
    private int[] fineColNode, fineRowNode; // inverse; -1 for fine vertices without a node
    private float[] kt, ru;             // fine vertex -> column frac / row frac within segment
    /**
     * Null until the first begin(); while null, placed() leaves vertices untouched and finish()
     * only marks the piece fresh.
     */
    public SkinCloth sim;
    // per-node rest position and normal, local x, displacement in pose and world space; per-row offset in px
    private float[] restP, restN, localX, dPose, dWorld, rowPx;
    private float[] edgeLocal, edgeD;   // top and bottom edge vertices and their displacements, for caps
    private final float[] edgeMean = new float[6];
    private int count, capCursor;       // placement counter and cap search cursor
    /**
     * fresh is set at construction, by setUp() and forget(), and by an incomplete finish(), and is
     * cleared by the next complete finish(); while set, placed() adds nothing and finish() snaps.
     * complete is set by the last body vertex and cleared by prepare().
     */
    private boolean fresh = true, complete;

    public double ox, oy, oz;
    public boolean placed;
    public long lastStep;

    /**
     * Stores the fit inputs only; the grid and sim are built by the first begin().
     */
    public FigureCloth(GarmentFit.Piece piece, GarmentFit.Fit fit, float stiffness, int hemPixels,
                       float perimeterPx, float lengthPx) {
        this.piece = piece;
        this.fit = fit;
        this.stiffness = stiffness;
        this.hem = hemPixels;
        this.perimeterPx = perimeterPx;
        this.lengthPx = lengthPx;
    }

    /** Drops the simulated state; the next finish() snaps instead of stepping. */
    public void forget() {
        this.fresh = true;
    }

    // world->pose rotation captured by prepare()
    private final float[] w2p = new float[9];

    /** Resets placement and converts the last world-space node displacements into pose space. */
    public void prepare(float[] worldToPose) {
        System.arraycopy(worldToPose, 0, w2p, 0, 9);
        count = 0;
        capCursor = 0;
        complete = false;
        if (sim == null) return;
        // dWorld holds the clamped displacements from the last finish(); the row-major w2p
        // rotation turns them into the pose-space offsets that placed() blends.
        int n = cols * crows;
        for (int i = 0; i < n; i++) {
            int k = i * 3;
            float wdx = dWorld[k], wdy = dWorld[k + 1], wdz = dWorld[k + 2];
            dPose[k] = w2p[0] * wdx + w2p[1] * wdy + w2p[2] * wdz;
            dPose[k + 1] = w2p[3] * wdx + w2p[4] * wdy + w2p[5] * wdz;
            dPose[k + 2] = w2p[6] * wdx + w2p[7] * wdy + w2p[8] * wdz;
        }
    }

    /** Resets the placement counter; rebuilds the node grid when the mesh dimensions change. */
    public void begin(int meshRing, int meshRows) {
        count = 0;
        capCursor = 0;
        // A rebuild replaces the sim and sets fresh, so the frame after a mesh size change snaps.
        if (meshRing != ring || meshRows != rows) setUp(meshRing, meshRows);
    }

    /**
     * Clamps the mesh to at least 3 columns and 2 rows, chooses node counts, builds the maps in
     * both directions, allocates a new SkinCloth with its per-node buffers, and applies the fit
     * profile.
     */
    private void setUp(int meshRing, int meshRows) {
        ring = Math.max(3, meshRing);
        rows = Math.max(2, meshRows);
        // about one node per NODE_PX, never more than the fine mesh has
        cols = Math.min(ring, Math.max(6, Math.round(perimeterPx / NODE_PX)));
        // Example: perimeterPx 16 with ring 24 gives cols = round(10.67) = 11; lengthPx 12 with
        // rows 13 gives crows = min(13, 8 + 1) = 9.
        crows = Math.max(2, Math.min(rows, Math.round(lengthPx / NODE_PX) + 1));
        // node -> fine-mesh grid map
        colFine = new int[cols];
        // With ring 24 and 11 columns, node 1 sits on fine column round(2.18) = 2 and node 10 on
        // round(21.8) = 22.
        for (int c = 0; c < cols; c++) colFine[c] = Math.round((float) c * ring / cols);
        rowFine = new int[crows];
        // The first and last node rows land on fine rows 0 and rows-1, so both edges carry nodes.
        for (int j = 0; j < crows; j++) rowFine[j] = Math.round((float) j * (rows - 1) / (crows - 1));
        // fine -> segment weights; the last column segment wraps around to node 0
        kc0 = new int[ring]; kt = new float[ring];
        fineColNode = new int[ring]; Arrays.fill(fineColNode, -1);
        for (int c = 0; c < cols; c++) {
            // In the example, node 10 spans fine columns 22 and 23 with t = 0 and 0.5, blending
            // toward node 0 through the wrap in placed().
            int a = colFine[c], b = (c + 1 < cols) ? colFine[c + 1] : ring;
            fineColNode[a] = c;
            for (int k = a; k < b; k++) { kc0[k] = c; kt[k] = (float) (k - a) / (b - a); }
        }
        // a row segment has zero width when two node rows round to the same fine row
        rj0 = new int[rows]; ru = new float[rows]; fineRowNode = new int[rows];
        Arrays.fill(fineRowNode, -1);
        for (int j = 0; j < crows; j++) fineRowNode[rowFine[j]] = j;
        // Neighbouring segments share their boundary row and the later one overwrites it with u =
        // 0, so only fine row rows-1 keeps u = 1 on segment crows-2.
        for (int j = 0; j + 1 < crows; j++) {
            int a = rowFine[j], b = rowFine[j + 1];
            for (int r = a; r <= b; r++) { rj0[r] = j; ru[r] = (b > a) ? (float) (r - a) / (b - a) : 0; }
        }
        int n = cols * crows;
        sim = new SkinCloth(cols, crows, true);
        restP = new float[n * 3];
        restN = new float[n * 3];
        localX = new float[n];
        dPose = new float[n * 3];
        dWorld = new float[n * 3];
        rowPx = new float[crows];
        // top and bottom edge rings, x-y-z each
        edgeLocal = new float[2 * ring * 3];
        edgeD = new float[2 * ring * 3];
        // Pixel distance of each node row from row 0; with lengthPx 12 and 13 fine rows, fine row
        // 2 is 2 px.
        for (int j = 0; j < crows; j++) rowPx[j] = lengthPx * rowFine[j] / (rows - 1);
        profile();
        fresh = true;
    }

    private void profile() {
        // sim.maxDist and sim.spring are passed to GarmentFit.profile; the loop below then scales
        // the maxDist values row by row.
        GarmentFit.profile(piece, fit, stiffness, hem, lengthPx, cols, crows, rowPx, sim.maxDist, sim.spring);
        // scale each row's max distance by the piece's loosening curve
        for (int j = 0; j < crows; j++) {
            float f;
            if (piece == GarmentFit.Piece.SHIRT_TORSO) {
                // Rows at or above 4.55 px get f = 0 and rows from 8.6 px keep the full value; a
                // row at 6.575 px gives t = 0.5, f = 0.5.
                f = smooth((rowPx[j] - SHIRT_LOOSE_FROM) / (SHIRT_LOOSE_TO - SHIRT_LOOSE_FROM));
            } else if (piece == GarmentFit.Piece.PANTS_LEG) {
                // Rows up to 1 px get 0 and rows from 4 px get 0.7; a row at 2.5 px gets 0.7 × 0.5
                // = 0.35.
                f = LEG_FIT * smooth((rowPx[j] - LEG_GLUED_TO) / (LEG_LOOSE_TO - LEG_GLUED_TO));
            } else {
                f = 1f;
            }
            for (int c = 0; c < cols; c++) sim.maxDist[j * cols + c] *= f;
        }
        if (piece == GarmentFit.Piece.PANTS_LEG) sim.relativeDamping = LEG_RELATIVE_DAMPING;
    }

    /**
     * Smoothstep 3t² − 2t³ on t clamped to [0, 1], flat at both ends; t = 0.25 gives 0.15625.
     */
    private static float smooth(float t) {
        t = (t < 0f) ? 0f : (t > 1f ? 1f : t);
        return t * t * (3f - 2f * t);
    }

    /**
     * Per-vertex hook for one piece: records rest data for vertices that are grid nodes and adds
     * the blended simulated displacement to the vertex.
     *
     * @param x   local side coordinate
     * @param row local row coordinate
     * @param z   local depth coordinate
     * @param out {@code float[6]} position + normal, position updated in place
     */
    public void placed(float x, float row, float z, float nx, float ny, float nz, float[] out) {
        if (sim == null) return;   // out untouched -> plain placement
        // Body vertex i is taken as row i / ring, column i % ring, which relies on the body
        // arriving row by row before any cap.
        int i = count++;
        if (i < ring * rows) {
            int j = i / ring, k = i - j * ring;
            int jn = fineRowNode[j], cn = fineColNode[k];
            // Rest data is recorded only for fine vertices that coincide with a node; finish()
            // turns it into world targets.
            if (jn >= 0 && cn >= 0) {
                int node = jn * cols + cn, q = node * 3;
                restP[q] = out[0]; restP[q + 1] = out[1]; restP[q + 2] = out[2];
                restN[q] = out[3]; restN[q + 1] = out[4]; restN[q + 2] = out[5];
                localX[node] = x;
            }

            float dx = 0f, dy = 0f, dz = 0f;
            if (!fresh) {
                // The column neighbour wraps from the last node to node 0; the row neighbour is
                // clamped at the last node row.
                int c0 = kc0[k], c1 = (c0 + 1 == cols) ? 0 : c0 + 1;
                int j0 = rj0[j], j1 = Math.min(crows - 1, j0 + 1);
                float t = kt[k], uu = ru[j];
                // Weights sum to 1; t = 0.5 and u = 0.25 give 0.375, 0.375, 0.125, 0.125.
                float s00 = (1f - t) * (1f - uu), s01 = t * (1f - uu), s10 = (1f - t) * uu, s11 = t * uu;
                int a00 = (j0 * cols + c0) * 3, a01 = (j0 * cols + c1) * 3;
                int a10 = (j1 * cols + c0) * 3, a11 = (j1 * cols + c1) * 3;
                dx = dPose[a00] * s00 + dPose[a01] * s01 + dPose[a10] * s10 + dPose[a11] * s11;
                dy = dPose[a00 + 1] * s00 + dPose[a01 + 1] * s01 + dPose[a10 + 1] * s10 + dPose[a11 + 1] * s11;
                dz = dPose[a00 + 2] * s00 + dPose[a01 + 2] * s01 + dPose[a10 + 2] * s10 + dPose[a11 + 2] * s11;

                // remove any inward component along the vertex normal
                float nl2 = out[3] * out[3] + out[4] * out[4] + out[5] * out[5];
                if (nl2 > 1e-12f) {
                    // Dividing by |n|² makes the projection work for an unnormalised normal; n =
                    // (0,0,1) with d = (0.1,0,−0.2) gives along = −0.2 and d becomes (0.1,0,0).
                    float along = (dx * out[3] + dy * out[4] + dz * out[5]) / nl2;
                    if (along < 0f) { dx -= along * out[3]; dy -= along * out[4]; dz -= along * out[5]; }
                }
                // paranoia: a pathological node never renders visibly wrong
                if (!Float.isFinite(dx) || !Float.isFinite(dy) || !Float.isFinite(dz)) dx = dy = dz = 0f;
                out[0] += dx;
                out[1] += dy;
                out[2] += dz;
            }

            // remember the top and bottom edge vertices so caps can reuse their displacement
            if (j == 0 || j == rows - 1) {
                // Top edge vertices fill slots 0..ring-1 and bottom ones ring..2ring-1; a fresh
                // frame stores zero displacement.
                int e = ((j == 0) ? 0 : ring) + k, q = e * 3;
                edgeLocal[q] = x;
                edgeLocal[q + 1] = row;
                edgeLocal[q + 2] = z;
                edgeD[q] = dx;
                edgeD[q + 1] = dy;
                edgeD[q + 2] = dz;
            }
            // finish() simulates only after this point is reached; otherwise it marks the piece
            // fresh.
            if (i == ring * rows - 1) { complete = true; meanEdges(); }
            return;
        }

        // cap vertex: reuse the matching edge vertex's displacement, else the nearer edge's mean
        if (fresh) return;
        int best = -1;
        // The search starts at capCursor and moves it past each match, so caps visiting edge
        // vertices in ring order hit on the first probe, and repeated coordinates map to
        // successive slots; coordinates must match exactly.
        for (int probe = 0; probe < 2 * ring; probe++) {
            int e = (capCursor + probe) % (2 * ring);
            int q = e * 3;
            if (edgeLocal[q] == x && edgeLocal[q + 1] == row && edgeLocal[q + 2] == z) {
                best = e;
                capCursor = (e + 1) % (2 * ring);
                break;
            }
        }
        if (best >= 0) {
            out[0] += edgeD[best * 3];
            out[1] += edgeD[best * 3 + 1];
            out[2] += edgeD[best * 3 + 2];
        } else {
            // With no exact match, the cap follows the edge whose first vertex has the closer row
            // coordinate; a tie picks the top.
            boolean top = Math.abs(row - edgeLocal[1]) <= Math.abs(row - edgeLocal[ring * 3 + 1]);
            int m = top ? 0 : 3;
            out[0] += edgeMean[m];
            out[1] += edgeMean[m + 1];
            out[2] += edgeMean[m + 2];
        }
    }

    /**
     * Averages slots below ring into edgeMean[0..2] and the rest into edgeMean[3..5]; it runs once
     * per complete body, before any cap reads it.
     */
    private void meanEdges() {
        Arrays.fill(edgeMean, 0f);
        for (int e = 0; e < 2 * ring; e++) {
            int m = e < ring ? 0 : 3;
            edgeMean[m] += edgeD[e * 3] / ring;
            edgeMean[m + 1] += edgeD[e * 3 + 1] / ring;
            edgeMean[m + 2] += edgeD[e * 3 + 2] / ring;
        }
    }

    /**
     * After the piece's vertices were placed: moves the node targets to the rest pose in world
     * space, steps the sim (or snaps it on a fresh start or when asked), then clamps the resulting
     * displacement. An incomplete placement marks the piece fresh instead.
     */
    public void finish(float[] poseToWorld, float tx, float ty, float tz, float[] normalMatrix,
                       boolean snap, float dt, ClothSim.Forces forces) {
        // Without a complete body the sim is not updated, and fresh makes the next complete
        // finish() snap.
        if (sim == null || !complete) {
            fresh = true;
            return;
        }
        float[] m = poseToWorld, nm = normalMatrix;
        int n = cols * crows;
        for (int i = 0; i < n; i++) {
            int q = i * 3;
            float lx = restP[q], ly = restP[q + 1], lz = restP[q + 2];
            // Targets are rest positions through the row-major 3x3 poseToWorld plus the
            // translation.
            sim.tx[i] = m[0] * lx + m[1] * ly + m[2] * lz + tx;
            sim.ty[i] = m[3] * lx + m[4] * ly + m[5] * lz + ty;
            sim.tz[i] = m[6] * lx + m[7] * ly + m[8] * lz + tz;
            float nix = restN[q], niy = restN[q + 1], niz = restN[q + 2];
            float tnx = nm[0] * nix + nm[1] * niy + nm[2] * niz;
            float tny = nm[3] * nix + nm[4] * niy + nm[5] * niz;
            float tnz = nm[6] * nix + nm[7] * niy + nm[8] * niz;
            // Transformed normals are renormalised; a near-zero length yields a zero normal
            // instead of a division.
            float tl = (float) Math.sqrt(tnx * tnx + tny * tny + tnz * tnz);
            if (tl > 1e-6f) { sim.nx[i] = tnx / tl; sim.ny[i] = tny / tl; sim.nz[i] = tnz / tl; }
            else sim.nx[i] = sim.ny[i] = sim.nz[i] = 0f;
        }
        // Stepping follows only a frame that was simulated; after forget(), a rebuild, an
        // incomplete frame or an explicit snap request, the sim snaps.
        if (!snap && !fresh) {
            sim.step(dt, forces);
        } else {
            sim.snap();
        }
        fresh = false;
        // Runs after a snap too, so dWorld always reflects the current draw positions.
        clampDisplacement();
    }

    /**
     * Limits each node's displacement from its target: sliding along the row direction is capped,
     * and side nodes may move only a little outward along the row's left-right chord.
     */
    private void clampDisplacement() {
        // PX converts pixels: 0.15 px is 0.009375 and 0.35 px is 0.021875 model units.
        float maxSide = SIDE_PX * PX, maxSlide = SLIDE_PX * PX;
        for (int j = 0; j < crows; j++) {
            // leftmost / rightmost nodes of this row by local x; the chord between them is the side axis
            int wc = 0, ec = 0;
            // Ties keep the earlier column; the chord joins the two extremes in world target
            // space.
            for (int c = 1; c < cols; c++) {
                if (localX[j * cols + c] < localX[j * cols + wc]) wc = c;
                if (localX[j * cols + c] > localX[j * cols + ec]) ec = c;
            }
            int wi = j * cols + wc, ei = j * cols + ec;
            float sx = sim.tx[ei] - sim.tx[wi], sy = sim.ty[ei] - sim.ty[wi], sz = sim.tz[ei] - sim.tz[wi];
            float sl = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
            if (sl > 1e-6f) { sx /= sl; sy /= sl; sz /= sl; } else sx = sy = sz = 0f;
            // Half the row's local-x spread, floored at 0.001 so the ratio below never divides by
            // zero.
            float sideBodyHalf = Math.max(1e-3f, 0.5f * (localX[ei] - localX[wi]));
            for (int c = 0; c < cols; c++) {
                int i = j * cols + c, q = i * 3;
                // Only this copy is limited; the sim's own draw positions stay unchanged.
                float ddx = sim.drawX[i] - sim.tx[i], ddy = sim.drawY[i] - sim.ty[i],
                        ddz = sim.drawZ[i] - sim.tz[i];
                // direction along the column by central difference between neighbouring rows
                int up = (j > 0 ? j - 1 : j) * cols + c, dn = (j + 1 < crows ? j + 1 : j) * cols + c;
                float tax = sim.tx[dn] - sim.tx[up], tay = sim.ty[dn] - sim.ty[up], taz = sim.tz[dn] - sim.tz[up];
                float tal = (float) Math.sqrt(tax * tax + tay * tay + taz * taz);
                if (tal > 1e-6f) {
                    tax /= tal; tay /= tal; taz /= tal;
                    // The end rows use a one-sided difference; a slide of 0.03 exceeds 0.021875,
                    // so 0.008125 is removed along the tangent.
                    float al = ddx * tax + ddy * tay + ddz * taz;
                    float cl = Math.max(-maxSlide, Math.min(maxSlide, al));
                    ddx -= tax * (al - cl); ddy -= tay * (al - cl); ddz -= taz * (al - cl);
                }
                // nodes beyond 20% of the half-width may move outward along the chord only by maxSide
                float sn = localX[i] / sideBodyHalf;
                float absSn = Math.abs(sn);
                if (absSn > 0.2f) {
                    float side = (sn > 0f) ? 1f : -1f;
                    float outward = (ddx * sx + ddy * sy + ddz * sz) * side;
                    if (outward > maxSide) {
                        ddx -= sx * side * (outward - maxSide);
                        ddy -= sy * side * (outward - maxSide);
                        ddz -= sz * side * (outward - maxSide);
                    }
                }
                if (!Float.isFinite(ddx) || !Float.isFinite(ddy) || !Float.isFinite(ddz)) ddx = ddy = ddz = 0f;
                // Kept for the next prepare(), which rotates it into pose space.
                dWorld[q] = ddx;
                dWorld[q + 1] = ddy;
                dWorld[q + 2] = ddz;
            }
        }
    }

    /**
     * Zero before the first begin().
     */
    public int nodes() {
        return cols * crows;
    }
}
