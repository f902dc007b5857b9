package com.callanor.tacticalmovement.client.cosmetics.physics;

/**
 * Cloth-grid geometry. Builds the cloth sim's vertex/normal grid per vertex from the continuous section
 * buffer, so long garments tessellate smoothly. Pure Java; only reads the section buffer.
 *
 * <p>Each section is {@link #STRIDE} floats: centre (0..2), right axis (3..5), up axis (6..8),
 * forward axis (9..11) and texture row (12). Columns wrap the four faces of the cross-section;
 * rows run along the section curve.
 */
public final class GarmentSurface {

    /**
     * Distance in floats between consecutive sections. Every accessor at the bottom reads section
     * k at offset k * STRIDE, so the buffer must hold at least n * STRIDE floats for the n
     * sections passed in.
     */
    public static final int STRIDE = 13;

    /**
     * The class is only a holder for static methods and is never instantiated.
     */
    private GarmentSurface() {}

    /**
     * Column count: each of the four faces (width, depth, width, depth) is split into segments of about
     * {@code step}, at least one per face; the total is at least 4.
     */
    public static int cols(float w, float d, float step) {
        // Sums the face segment counts in ring order. With w = 8, d = 4 and step = 2 the faces
        // give 4 + 2 + 4 + 2 = 12 columns, and sideSegs later splits those 12 back into the same
        // 4, 2, 4, 2.
        int total = 0;
        total += sideSegments(w, step);
        total += sideSegments(d, step);
        total += sideSegments(w, step);
        total += sideSegments(d, step);
        return Math.max(4, total);
    }

    /** Segments for one fixed-length side at target world {@code step}, min 1. */
    private static int sideSegments(float len, float step) {
        // A non-positive step collapses the side to one segment instead of dividing by it.
        // Math.round sends a length of 5 at step 2 to 3 segments, because 2.5 rounds up.
        int n = step > 0f ? Math.round(len / step) : 1;
        return Math.max(1, n);
    }

    /**
     * Row count: each section span is split into segments of about {@code step} texture rows, at least one
     * per span; the total is at least 2.
     */
    public static int rows(float[] sections, int n, float step) {
        // With fewer than two sections there is no span to walk, so the grid still gets its
        // minimum of two rows.
        if (n < 2) return 2;
        // Starts at one for the row that sits on section 0, and each span adds its own count.
        // Section rows 0, 6 and 10 at step 2 give 1 + 3 + 2 = 6 rows.
        int total = 1;
        for (int i = 0; i < n - 1; i++) {
            total += sideSegments(Math.abs(sectionRow(sections, i + 1) - sectionRow(sections, i)), step);
        }
        return Math.max(2, total);
    }

    /**
     * Fills {@code x,y,z,nx,ny,nz} ({@code cols*rows} each) from the section centre curve. {@code inf} is the
     * per-side inflate; it enlarges the half-extents and pushes the first and last sections outward along
     * their up axis.
     */
    public static void build(float[] sections, int n, float geometryWidth, float w, float d,
                             float u0, float v0, float inf,
                             int cols, int rows,
                             float[] x, float[] y, float[] z, float[] nx, float[] ny, float[] nz) {
        // Returns without writing anything when the section count or grid is too small, so the
        // output arrays keep whatever they held.
        if (n < 2 || rows < 2 || cols < 4) return;
        // Half-extents carry the inflate margin.
        float hw = (geometryWidth / 2f + inf) / 16f;
        // The right half-extent comes from geometryWidth and the forward one from d, both after
        // adding the inflate and scaling by 1/16; w only decides how the columns are split among
        // the faces.
        float hd = (d / 2f + inf) / 16f;
        // End-cap offset along the section's up axis.
        float cap = inf / 16f;

        // Per-side segment counts, fixed by width/depth (independent of row count).
        int s0 = sideSegs(cols, w, d, 0), s1 = sideSegs(cols, w, d, 1);
        int s2 = sideSegs(cols, w, d, 2), s3 = sideSegs(cols, w, d, 3);
        // b1, b2 and b3 are the first columns of sides 1, 2 and 3, the same values corners()
        // writes. A column belongs to the side whose range from its start up to the next start
        // contains it.
        int b1 = s0, b2 = s0 + s1, b3 = s0 + s1 + s2;

        for (int row = 0; row < rows; row++) {
            // Section span containing this row.
            int i = 0;
            while (i < n - 2 && row >= rowBound(sections, n, rows, i + 1)) i++;
            // g0 and g1 are the grid rows of sections i and i+1. With section rows 0, 6, 10 and
            // six grid rows they are 0, 3, 5, so rows 0-2 get alpha 0, 1/3, 2/3 in span 0 and rows
            // 3-5 get alpha 0, 0.5, 1 in span 1. The cap i < n-2 keeps i+1 a valid section.
            int g0 = rowBound(sections, n, rows, i), g1 = rowBound(sections, n, rows, i + 1);
            // Several sections can land on the same grid row when rows < n, so alpha falls back to
            // 0 there instead of dividing by zero.
            float alpha = g1 > g0 ? (float) (row - g0) / (g1 - g0) : 0f;

            // Top-cap lift: outward along the first section's up axis.
            float tcx = sectionX(sections, i), tcy = sectionY(sections, i), tcz = sectionZ(sections, i);
            // Section 0 is only ever a span top and section n-1 only ever a span bottom, so each
            // section gets the same centre in every span that uses it and neighbouring spans meet
            // exactly. Only the ends move, by +up at the first section and by -up at the last.
            if (i == 0) { tcx += sectionUX(sections, i) * cap; tcy += sectionUY(sections, i) * cap; tcz += sectionUZ(sections, i) * cap; }
            // Each corner is the centre plus or minus the right axis scaled by hw and the forward
            // axis scaled by hd.
            float trx = sectionRX(sections, i) * hw, try_ = sectionRY(sections, i) * hw, trz = sectionRZ(sections, i) * hw;
            float tfx = sectionFX(sections, i) * hd, tfy = sectionFY(sections, i) * hd, tfz = sectionFZ(sections, i) * hd;
            // Four corners of the cross-section at section i: (+R+F, -R+F, -R-F, +R-F).
            float t0x = tcx + trx + tfx, t0y = tcy + try_ + tfy, t0z = tcz + trz + tfz;
            float t1x = tcx - trx + tfx, t1y = tcy - try_ + tfy, t1z = tcz - trz + tfz;
            float t2x = tcx - trx - tfx, t2y = tcy - try_ - tfy, t2z = tcz - trz - tfz;
            float t3x = tcx + trx - tfx, t3y = tcy + try_ - tfy, t3z = tcz + trz - tfz;

            int k = i + 1;
            float bcx = sectionX(sections, k), bcy = sectionY(sections, k), bcz = sectionZ(sections, k);
            if (k == n - 1) { bcx -= sectionUX(sections, k) * cap; bcy -= sectionUY(sections, k) * cap; bcz -= sectionUZ(sections, k) * cap; }
            float brx = sectionRX(sections, k) * hw, bry = sectionRY(sections, k) * hw, brz = sectionRZ(sections, k) * hw;
            float bfx = sectionFX(sections, k) * hd, bfy = sectionFY(sections, k) * hd, bfz = sectionFZ(sections, k) * hd;
            float b0x = bcx + brx + bfx, b0y = bcy + bry + bfy, b0z = bcz + brz + bfz;
            float b1x = bcx - brx + bfx, b1y = bcy - bry + bfy, b1z = bcz - brz + bfz;
            float b2x = bcx - brx - bfx, b2y = bcy - bry - bfy, b2z = bcz - brz - bfz;
            float b3x = bcx + brx - bfx, b3y = bcy + bry - bfy, b3z = bcz + brz - bfz;

            // Corners are blended linearly between the two sections by alpha, so an in-between row
            // is a blend of two boxes, not a box built from blended axes.
            float c0x = t0x + (b0x - t0x) * alpha, c0y = t0y + (b0y - t0y) * alpha, c0z = t0z + (b0z - t0z) * alpha;
            float c1x = t1x + (b1x - t1x) * alpha, c1y = t1y + (b1y - t1y) * alpha, c1z = t1z + (b1z - t1z) * alpha;
            float c2x = t2x + (b2x - t2x) * alpha, c2y = t2y + (b2y - t2y) * alpha, c2z = t2z + (b2z - t2z) * alpha;
            float c3x = t3x + (b3x - t3x) * alpha, c3y = t3y + (b3y - t3y) * alpha, c3z = t3z + (b3z - t3z) * alpha;

            // Planar face normals from the section axes at i.
            float fnx = sectionFX(sections, i), fny = sectionFY(sections, i), fnz = sectionFZ(sections, i);
            // Normals use only section i's axes, so every row in a span shares the same four face
            // directions, and those directions change in a step at each section.
            float rnx = sectionRX(sections, i), rny = sectionRY(sections, i), rnz = sectionRZ(sections, i);

            for (int col = 0; col < cols; col++) {
                int side, lo, cnt;
                if (col < b1) { side = 0; lo = 0; cnt = s0; }
                else if (col < b2) { side = 1; lo = b1; cnt = s1; }
                else if (col < b3) { side = 2; lo = b2; cnt = s2; }
                else { side = 3; lo = b3; cnt = s3; }
                int local = col - lo;
                // s runs 0, 1/cnt, ..., (cnt-1)/cnt, for example 0, .25, .5, .75 for four
                // segments. It never reaches 1 because that point is the next side's first column,
                // so the ring closes back to column 0 with no duplicate vertex.
                float s = cnt > 0 ? (float) local / cnt : 0f;

                float ax, ay, az, bx2, by2, bz2;
                // Side 0 runs c0 to c1 (the +F face), side 1 c1 to c2 (-R), side 2 c2 to c3 (-F)
                // and side 3 c3 to c0 (+R), so the columns go once around the box.
                if (side == 0) { ax = c0x; ay = c0y; az = c0z; bx2 = c1x; by2 = c1y; bz2 = c1z; }
                else if (side == 1) { ax = c1x; ay = c1y; az = c1z; bx2 = c2x; by2 = c2y; bz2 = c2z; }
                else if (side == 2) { ax = c2x; ay = c2y; az = c2z; bx2 = c3x; by2 = c3y; bz2 = c3z; }
                else { ax = c3x; ay = c3y; az = c3z; bx2 = c0x; by2 = c0y; bz2 = c0z; }
                float px = ax + (bx2 - ax) * s, py = ay + (by2 - ay) * s, pz = az + (bz2 - az) * s;

                // Row-major layout, so each output array needs at least cols * rows entries.
                int idx = row * cols + col;
                x[idx] = px; y[idx] = py; z[idx] = pz;

                // Vertex normal = this face's normal; on the first column of a side it also adds the
                // neighbouring side's normal for a rounded corner, then normalizes.
                float dx, dy, dz;
                if (side == 0 || side == 2) {
                    float sgn = side == 0 ? 1f : -1f;
                    dx = fnx * sgn; dy = fny * sgn; dz = fnz * sgn;
                } else {
                    float sgn = side == 3 ? 1f : -1f;
                    dx = rnx * sgn; dy = rny * sgn; dz = rnz * sgn;
                }
                if (local == 0 || local == cnt) {
                    // On a side's first column, (side + 3) & 3 picks the previous side in the
                    // ring. At c0, side 0's +F is summed with side 3's +R, giving a diagonal F + R
                    // before normalizing.
                    int other = local == 0 ? (side + 3) & 3 : (side + 1) & 3;
                    float ox, oy, oz;
                    if (other == 0 || other == 2) {
                        float sgn = other == 0 ? 1f : -1f;
                        ox = fnx * sgn; oy = fny * sgn; oz = fnz * sgn;
                    } else {
                        float sgn = other == 3 ? 1f : -1f;
                        ox = rnx * sgn; oy = rny * sgn; oz = rnz * sgn;
                    }
                    dx += ox; dy += oy; dz += oz;
                }
                float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                // Below 1e-8 the vector is left unscaled rather than divided by a near-zero
                // length, for example when the section axes are zero.
                if (len > 1e-8f) { dx /= len; dy /= len; dz /= len; }
                nx[idx] = dx; ny[idx] = dy; nz[idx] = dz;
            }
        }
    }

    /**
     * Per-cell UV quad. The side is chosen by the cell's column; the four corners are written interleaved
     * (u0,v0,u1,v1,u2,v2,u3,v3) into {@code out8}.
     */
    public static void cellUv(int col, int row, int cols, int rows, float[] sections, int n,
                              float w, float d, float u0, float v0, float[] out8) {
        if (n < 2 || rows < 2 || cols < 4) return;
        int s0 = sideSegs(cols, w, d, 0), s1 = sideSegs(cols, w, d, 1);
        int s2 = sideSegs(cols, w, d, 2), s3 = sideSegs(cols, w, d, 3);
        // Recomputes the same split as build, so a cell's column maps to the same face in both.
        int b1 = s0, b2 = s0 + s1, b3 = s0 + s1 + s2;
        int side, lo, cnt;
        if (col < b1) { side = 0; lo = 0; cnt = s0; }
        else if (col < b2) { side = 1; lo = b1; cnt = s1; }
        else if (col < b3) { side = 2; lo = b2; cnt = s2; }
        else { side = 3; lo = b3; cnt = s3; }
        for (int cIdx = 0; cIdx < 4; cIdx++) {
            // The four corners go (col,row), (col+1,row), (col+1,row+1), (col,row+1).
            int gc = (cIdx == 1 || cIdx == 2) ? col + 1 : col;
            int gr = (cIdx == 2 || cIdx == 3) ? row + 1 : row;
            // s is measured from the cell's own side even for col+1, so a side's last cell ends at
            // s = 1 on that side's far edge instead of jumping into the next strip. The last cell
            // of side 3 therefore ends at u0 + d rather than wrapping to column 0.
            float s = cnt > 0 ? (float) (gc - lo) / cnt : 0f;
            float u;
            // Box layout along u: side 3 at u0, side 0 at u0+d, side 1 at u0+d+w, side 2 at u0+2d+w.
            if (side == 0) u = u0 + d + s * w;
            else if (side == 1) u = u0 + d + w + s * d;
            else if (side == 2) u = u0 + 2f * d + w + s * w;
            else u = u0 + s * d;
            out8[cIdx * 2] = u;
            // On the last row, gr = rows, and rowTexture clamps that to the final section's
            // texture row.
            out8[cIdx * 2 + 1] = v0 + d + rowTexture(sections, n, rows, gr);
        }
    }

    /** Per-side segment count: the columns beyond 4 are shared out by side length (largest remainder). ≥1. */
    private static int sideSegs(int cols, float w, float d, int side) {
        float total = 2f * (w + d);
        // With no spare columns, or a box with no positive perimeter, every side gets a single
        // segment.
        if (cols <= 4 || total <= 0f) return 1;
        int extra = cols - 4;
        int floors = 0;
        for (int k = 0; k < 4; k++) floors += (int) (extra * sideLen(w, d, k) / total);
        // Columns still unassigned after every side takes the floor of its share of the extra
        // columns.
        int need = extra - floors;
        float q = extra * sideLen(w, d, side) / total;
        float rem = q - (int) q;
        int rank = 0;
        for (int k = 0; k < 4; k++) {
            float qk = extra * sideLen(w, d, k) / total;
            float rk = qk - (int) qk;
            // rank counts the sides with a larger remainder, with ties going to the lower index,
            // and the top `need` sides get one more column. For w = 8, d = 4, cols = 12 the quotas
            // are 2.67, 1.33, 2.67, 1.33, floors total 6 and need is 2, so sides 0 and 2 win.
            if (rk > rem || (rk == rem && k < side)) rank++;
        }
        // The leading 1 is each side's guaranteed segment. The example gives 4, 2, 4, 2, adding up
        // to 4 + extra = cols.
        return 1 + (int) q + (rank < need ? 1 : 0);
    }

    /** Side length: width for sides 0 and 2, depth for sides 1 and 3. */
    private static float sideLen(float w, float d, int side) {
        return (side == 1 || side == 3) ? d : w;
    }

    /** Grid row of section {@code k} ({@code k=n-1} → {@code rows-1}); extra rows are shared out by span length. */
    private static int rowBound(float[] sections, int n, int rows, int k) {
        float r0 = sectionRow(sections, 0);
        float span = sectionRow(sections, n - 1) - r0;
        // With fewer grid rows than sections, sections go to evenly spaced rounded rows. Five
        // sections over three rows land on 0, 1, 1, 2, 2.
        if (n < 2 || rows < n) return n < 2 ? 0 : Math.round((float) k * (rows - 1) / (n - 1));
        // If the last texture row is not past the first, the sections are also spaced evenly.
        if (span <= 0f) return Math.round((float) k * (rows - 1) / (n - 1));
        // Otherwise each span gets one row plus a largest-remainder share of the rows - n spare
        // rows, weighted by its texture-row length, the same scheme sideSegs uses for columns.
        int extra = rows - n;
        int floors = 0;
        for (int j = 0; j < n - 1; j++) floors += (int) (extra * rowSpan(sections, j) / span);
        int need = extra - floors;
        // Starts at k for the one guaranteed row of each earlier span, then adds those spans'
        // shares. For section rows 0, 6, 10 and rows = 6 the quotas are 1.8 and 1.2 with need 1,
        // which goes to span 0. That puts section 1 at 3 and section 2 at 5 = rows - 1.
        int bound = k;
        for (int j = 0; j < k; j++) {
            float q = extra * rowSpan(sections, j) / span;
            int fl = (int) q;
            float rem = q - fl;
            int rank = 0;
            for (int m = 0; m < n - 1; m++) {
                float qm = extra * rowSpan(sections, m) / span;
                float rm = qm - (int) qm;
                if (rm > rem || (rm == rem && m < j)) rank++;
            }
            bound += fl + (rank < need ? 1 : 0);
        }
        return bound;
    }

    private static float rowSpan(float[] sections, int j) {
        // A signed difference, so a span whose texture row decreases takes a negative weight here.
        return sectionRow(sections, j + 1) - sectionRow(sections, j);
    }

    /**
     * First column of each of the four faces of a {@code cols} grid, written into {@code out4}
     * ({@code out4[0]=0}).
     */
    public static void corners(int cols, float w, float d, int[] out4) {
        out4[0] = 0;
        out4[1] = sideSegs(cols, w, d, 0);
        out4[2] = out4[1] + sideSegs(cols, w, d, 1);
        // Running sums of sideSegs, matching b1, b2 and b3 in build and cellUv.
        out4[3] = out4[2] + sideSegs(cols, w, d, 2);
    }

    /** Continuous texture row at grid row {@code gr}. */
    public static float rowPixels(float[] sections, int n, int rows, int gr) {
        // Gives the same interpolated texture row that cellUv uses, without cellUv's v0 + d
        // offset.
        return rowTexture(sections, n, rows, gr);
    }

    private static float rowTexture(float[] sections, int n, int rows, int gr) {
        // Grid rows at or before 0 clamp to the first section's texture row, and rows at or past
        // rows clamp to the last section's.
        if (gr <= 0) return sectionRow(sections, 0);
        if (gr >= rows) return sectionRow(sections, n - 1);
        int i = 0;
        while (i < n - 2 && gr >= rowBound(sections, n, rows, i + 1)) i++;
        int g0 = rowBound(sections, n, rows, i), g1 = rowBound(sections, n, rows, i + 1);
        float alpha = g1 > g0 ? (float) (gr - g0) / (g1 - g0) : 0f;
        // Blends linearly between the texture rows of sections i and i+1. In the 0, 6, 10 example,
        // grid row 4 lies halfway through span 1 and gives 6 + 0.5 * 4 = 8.
        float r0 = sectionRow(sections, i);
        return r0 + alpha * (sectionRow(sections, i + 1) - r0);
    }

    /**
     * Offset 12 holds the texture row, which drives both the row apportionment and the v
     * coordinate.
     */
    private static float sectionRow(float[] s, int k) { return s[k * STRIDE + 12]; }
    private static float sectionX(float[] s, int k) { return s[k * STRIDE + 0]; }
    private static float sectionY(float[] s, int k) { return s[k * STRIDE + 1]; }
    private static float sectionZ(float[] s, int k) { return s[k * STRIDE + 2]; }
    private static float sectionRX(float[] s, int k) { return s[k * STRIDE + 3]; }
    private static float sectionRY(float[] s, int k) { return s[k * STRIDE + 4]; }
    private static float sectionRZ(float[] s, int k) { return s[k * STRIDE + 5]; }
    private static float sectionUX(float[] s, int k) { return s[k * STRIDE + 6]; }
    private static float sectionUY(float[] s, int k) { return s[k * STRIDE + 7]; }
    private static float sectionUZ(float[] s, int k) { return s[k * STRIDE + 8]; }
    private static float sectionFX(float[] s, int k) { return s[k * STRIDE + 9]; }
    private static float sectionFY(float[] s, int k) { return s[k * STRIDE + 10]; }
    private static float sectionFZ(float[] s, int k) { return s[k * STRIDE + 11]; }
}
