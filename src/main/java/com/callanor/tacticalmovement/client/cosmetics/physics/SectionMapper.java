/*
 * Turns body-space points and normals into world space through a chain of per-section frames.
 * set() loads and sanitises the sections, rebuilds each frame and its centre tangents, and clears
 * the row cache and the constant-segment memo. map() must run after set(). It picks a frame for
 * the requested row: a cache hit, extrapolation past either end, or interpolation between the two
 * bracketing sections. It then applies that frame to the point and the normal. Every map() call
 * overwrites the shared cache and scratch arrays, so an instance must not be shared across
 * threads.
 */
package com.callanor.tacticalmovement.client.cosmetics.physics;

/**
 * Maps a body-space point/normal to world space using captured per-section frames.
 *
 * <p>Each section is 13 floats: centre (0..2), raw right axis (3..5), up axis (6..8), front axis (9..11) and
 * render row (12). For a render-row query the centre is interpolated with a cubic Hermite curve and the
 * frame is linearly interpolated from up/front and re-orthonormalised, with the section's handedness applied
 * to the right axis. Outside the captured range the centre extends along the end section's up axis.
 * Non-finite or degenerate input is sanitised, so a bad section never throws and never propagates NaN.
 *
 * <p>Mutable and not thread-safe; one instance holds scratch arrays and a row cache.
 */
public final class SectionMapper {

    /**
     * Threshold on squared lengths and on row gaps; anything at or below it counts as degenerate
     * or as zero separation.
     */
    private static final double EPS = 1e-9;

    /** captured section count */
    private int n;
    /** render row per section */
    private float[] rows;
    /** section centre world position */
    private float[] cx, cy, cz;
    /** right axis per section (handedness applied) */
    private float[] rx, ry, rz;
    /** up axis per section */
    private float[] ux, uy, uz;
    /** front axis per section */
    private float[] fx, fy, fz;
    /** tangent = delta centre / delta row */
    private float[] tx, ty, tz;
    /** sign of (raw right) . (front x up) per section */
    private float[] hand;
    /** scratch for the degenerate-frame fallback in map() */
    private final double[] su = new double[3], sf = new double[3], sr = new double[3];
    /** scratch for set() */
    private final double[] setU = new double[3], setF = new double[3], setR = new double[3], setRaw = new double[3];

    /** row-keyed cache of the last mapped frame (origin+axes) — reused for the point AND normal mapping */
    private final double[] cache = new double[12];
    /**
     * Compared with exact float equality, so the cache only hits for a bit-identical row value.
     */
    private float cacheRow;
    /**
     * Cleared by set(), so a frame computed from earlier sections is never reused.
     */
    private boolean cacheOk;
    /** whether section i's up/front equal section i+1's, i.e. the segment's frame is constant */
    private boolean[] same;
    /** memo for constant segments: whether segF holds segment i's frame (right, up, front; 9 doubles) */
    private boolean[] segDone;
    /**
     * Holds 9 doubles per segment at offset i*9, in the order right, up and front; it only holds
     * valid data where segDone[i] is true.
     */
    private double[] segF;

    /**
     * Load the captured section frames (13 floats per section). A null or too-short array, or a count below 1,
     * leaves a single identity frame.
     */
    public void set(float[] sections, int count) {
        cacheOk = false; // drop any stale row cache before any bail
        if (sections == null || count < 1) {
            // nothing captured -> single identity frame
            alloc(1);
            // Identity frame: up is +Y, front is -Z and right is +X, which equals front x up, so
            // hand is +1.
            rows[0] = 0f;
            cx[0] = 0f; cy[0] = 0f; cz[0] = 0f;
            ux[0] = 0; uy[0] = 1; uz[0] = 0;
            fx[0] = 0; fy[0] = 0; fz[0] = -1;
            rx[0] = 1; ry[0] = 0; rz[0] = 0;
            hand[0] = 1;
            return;
        }
        // Only whole 13-float sections are used; count 5 with a 40-float array gives 40/13 = 3
        // sections, and the trailing float is ignored.
        int m = Math.min(count, sections.length / GarmentSurface.STRIDE);
        if (m < 1) {
            set(null, 0); // fewer than one full section -> identity fallback
            return;
        }
        alloc(m);
        // 1) sanitize the render rows: a non-finite row takes its predecessor's value
        float lastRow = 0f;
        for (int i = 0; i < m; i++) {
            float r = sections[i * GarmentSurface.STRIDE + 12];
            // A leading non-finite row becomes 0 and later ones repeat the last good row; rows 2,
            // NaN, 6 become 2, 2, 6.
            if (!Float.isFinite(r)) r = i > 0 ? lastRow : 0f;
            rows[i] = r;
            lastRow = r;
        }
        // 1b) centres: a non-finite centre takes the previous section's; leading ones take the first finite one
        int firstFinite = -1;
        for (int i = 0; i < m; i++) {
            int b = i * GarmentSurface.STRIDE;
            // Centres NaN, A, NaN, B become A, A, A, B: the middle gap copies its predecessor and
            // the leading gap is back-filled from the first finite centre.
            if (Float.isFinite(sections[b]) && Float.isFinite(sections[b + 1]) && Float.isFinite(sections[b + 2])) {
                if (firstFinite < 0) firstFinite = i;
                cx[i] = sections[b]; cy[i] = sections[b + 1]; cz[i] = sections[b + 2];
            } else if (firstFinite >= 0) {
                cx[i] = cx[i - 1]; cy[i] = cy[i - 1]; cz[i] = cz[i - 1];
            } else {
                cx[i] = 0f; cy[i] = 0f; cz[i] = 0f; // leading non-finite: back-filled below
            }
        }
        if (firstFinite < 0) firstFinite = 0; // all non-finite -> zero origin
        // Runs after the forward pass because the first finite centre is only known once that pass
        // is done.
        for (int i = 0; i < firstFinite; i++) { cx[i] = cx[firstFinite]; cy[i] = cy[firstFinite]; cz[i] = cz[firstFinite]; }
        // 2) build + sanitize each section's frame: right (rx) / up (ux) / front (fx)
        double[] u = setU, f = setF, r = setR, raw = setRaw;
        // Sections are built in order because borrowUp and borrowFront read the already-stored
        // axes of section i-1.
        for (int i = 0; i < m; i++) {
            // up: the section's own axis, else borrowed from a neighbour, else +Y
            if (!readAxis(sections, i, 6, u) && !borrowUp(u, i, sections)) { u[0] = 0; u[1] = 1; u[2] = 0; }
            // front, orthogonalised against up
            if (!readAxis(sections, i, 9, f)) { f[0] = 0; f[1] = 0; f[2] = 0; }
            // Makes front perpendicular to up; if front was parallel to up it collapses to zero
            // and unit() below fails.
            project(f, u);
            // degenerate front borrows a neighbour's, else any perpendicular of up
            if (!unit(f) && !borrowFront(f, u, i, sections)) perp(u, f); // perp already unit
            // With unit, orthogonal front and up this cross product is already unit length, so
            // right needs no extra normalisation.
            cross(f, u, r); // nominal right; h = sign of raw right . nominal right (or the predecessor's h)
            double h = 1;
            if (readAxis(sections, i, 3, raw)) {
                // A dot product of exactly zero counts as +1; a negative one mirrors the section's
                // right axis.
                h = raw[0] * r[0] + raw[1] * r[1] + raw[2] * r[2] >= 0 ? 1 : -1;
            } else if (i > 0) {
                // The first section with an unusable raw right keeps h = 1.
                h = hand[i - 1]; // unusable raw right: carry the predecessor's handedness
            }
            ux[i] = (float) u[0]; uy[i] = (float) u[1]; uz[i] = (float) u[2];
            fx[i] = (float) f[0]; fy[i] = (float) f[1]; fz[i] = (float) f[2];
            // stored right = h * (front x up)
            rx[i] = (float) (h * r[0]); ry[i] = (float) (h * r[1]); rz[i] = (float) (h * r[2]);
            hand[i] = (float) h;
        }
        // 3) per-section centre tangents (differences over neighbouring rows); flat where rows don't separate
        for (int i = 0; i < m; i++) {
            int lo = i > 0 ? i - 1 : i;
            int hi = i + 1 < m ? i + 1 : i;
            double dr = rows[hi] - rows[lo];
            // Rows that do not increase by more than EPS give a zero tangent instead of a division
            // by a tiny or negative gap.
            if (hi > lo && dr > EPS) {
                tx[i] = (float) ((cx[hi] - cx[lo]) / dr);
                ty[i] = (float) ((cy[hi] - cy[lo]) / dr);
                tz[i] = (float) ((cz[hi] - cz[lo]) / dr);
            } else {
                tx[i] = 0f; ty[i] = 0f; tz[i] = 0f;
            }
        }
        // segments whose endpoint up/front are identical have a constant frame, computed once on first query
        for (int i = 0; i < m; i++) {
            // Exact float equality; with identical endpoint axes the interpolated frame cannot
            // depend on t, so it can be computed once.
            same[i] = i + 1 < m && ux[i] == ux[i + 1] && uy[i] == uy[i + 1] && uz[i] == uz[i + 1]
                    && fx[i] == fx[i + 1] && fy[i] == fy[i + 1] && fz[i] == fz[i + 1];
            // The memo must be reset because segment frames from earlier sections would otherwise
            // be reused.
            segDone[i] = false;
        }
        n = m;
    }

    /**
     * Map a body-space point ({@code x}, {@code z}) at render {@code row} and a normal ({@code nx,ny,nz})
     * through the section frame for that row, into {@code out} = {wx,wy,wz,wnx,wny,wnz}.
     *
     * <p>The point is centre + r*x/16 - f*z/16. The normal is nx*r - ny*u - nz*f, renormalised (zero if
     * degenerate).
     */
    @SuppressWarnings("java:S107")
    public void map(float x, float row, float z, float nx, float ny, float nz, float[] out) {
        // A non-finite row is pinned to the first row, which takes the start branch with zero
        // offset.
        if (!Float.isFinite(row)) row = rows[0];
        // centre + row-keyed cached frame (point and normal share it)
        double ex, ey, ez, ax, ay, az, bx, by, bz, gx, gy, gz;
        // Only the frame for the row is cached, so several map() calls on one row with different
        // x, z or normals skip the frame work.
        if (cacheOk && row == cacheRow) {
            ex = cache[0]; ey = cache[1]; ez = cache[2];
            ax = cache[3]; ay = cache[4]; az = cache[5];
            bx = cache[6]; by = cache[7]; bz = cache[8];
            gx = cache[9]; gy = cache[10]; gz = cache[11];
        } else if (row <= rows[0]) {
            // Rows before the first section move the centre along +up; rows[0] = 4 and row = 0
            // give dy = 0.25, so the centre is c0 + 0.25*u0.
            double dy = (rows[0] - row) * 0.0625; // 1/16 per model unit
            ex = cx[0] + ux[0] * dy; ey = cy[0] + uy[0] * dy; ez = cz[0] + uz[0] * dy;
            ax = rx[0]; ay = ry[0]; az = rz[0]; bx = ux[0]; by = uy[0]; bz = uz[0]; gx = fx[0]; gy = fy[0]; gz = fz[0];
        } else if (row >= rows[n - 1]) {
            int last = n - 1;
            // Past the last row the centre moves along -up, so rows increase opposite to the up
            // axis on both ends.
            double dy = (row - rows[last]) * 0.0625;
            ex = cx[last] - ux[last] * dy; ey = cy[last] - uy[last] * dy; ez = cz[last] - uz[last] * dy;
            ax = rx[last]; ay = ry[last]; az = rz[last]; bx = ux[last]; by = uy[last]; bz = uz[last]; gx = fx[last]; gy = fy[last]; gz = fz[last];
        } else {
            int i = 0;
            while (i + 1 < n && row > rows[i + 1]) i++;
            // centre: cubic Hermite between sections i and j; h00..h11 are the standard Hermite basis
            int j = i + 1;
            double dr = rows[j] - rows[i];
            // A zero-width segment uses section i's values (t = 0) instead of dividing by the gap.
            double t = dr > EPS ? (row - rows[i]) / dr : 0;
            t = t < 0 ? 0 : (t > 1 ? 1 : t);
            double t2 = t * t, t3 = t2 * t;
            double h00 = 2 * t3 - 3 * t2 + 1, h10 = t3 - 2 * t2 + t, h01 = -2 * t3 + 3 * t2, h11 = t3 - t2;
            // Tangents are per row, so they are scaled by dr to become per-t derivatives; t = 0
            // yields cx[i] and t = 1 yields cx[j].
            ex = h00 * cx[i] + h01 * cx[j] + dr * (h10 * tx[i] + h11 * tx[j]);
            ey = h00 * cy[i] + h01 * cy[j] + dr * (h10 * ty[i] + h11 * ty[j]);
            ez = h00 * cz[i] + h01 * cz[j] + dr * (h10 * tz[i] + h11 * tz[j]);
            // frame: linearly interpolated up/front, re-orthonormalised; right = h * (front x up)
            boolean cont = same[i];
            // A cached constant segment needs no interpolation; its frame holds for every t inside
            // the segment.
            if (cont && segDone[i]) {
                // constant segment already resolved since the last set()
                int b = i * 9;
                ax = segF[b]; ay = segF[b + 1]; az = segF[b + 2];
                bx = segF[b + 3]; by = segF[b + 4]; bz = segF[b + 5];
                gx = segF[b + 6]; gy = segF[b + 7]; gz = segF[b + 8];
            } else {
                double uX = ux[i] + (ux[j] - ux[i]) * t;
                double uY = uy[i] + (uy[j] - uy[i]) * t;
                double uZ = uz[i] + (uz[j] - uz[i]) * t;
                double ul = uX * uX + uY * uY + uZ * uZ;
                boolean frOk = Double.isFinite(ul) && ul > EPS;
                double fX = 0, fY = 0, fZ = 0, rrX = 0, rrY = 0, rrZ = 0;
                if (frOk) {
                    ul = Math.sqrt(ul); uX /= ul; uY /= ul; uZ /= ul;
                    fX = fx[i] + (fx[j] - fx[i]) * t;
                    fY = fy[i] + (fy[j] - fy[i]) * t;
                    fZ = fz[i] + (fz[j] - fz[i]) * t;
                    // Interpolated front is generally no longer perpendicular to interpolated up,
                    // so it is projected before normalising.
                    double p = fX * uX + fY * uY + fZ * uZ; // orthogonalise front against up
                    fX -= p * uX; fY -= p * uY; fZ -= p * uZ;
                    double fl = fX * fX + fY * fY + fZ * fZ;
                    frOk = Double.isFinite(fl) && fl > EPS;
                }
                if (frOk) {
                    double fl = Math.sqrt(fX * fX + fY * fY + fZ * fZ); fX /= fl; fY /= fl; fZ /= fl;
                    // right = h * (front x up)
                    double h = hand[i];
                    // h is ±1 and only mirrors the cross product; the length check below still
                    // guards against parallel inputs.
                    rrX = (fY * uZ - fZ * uY) * h; rrY = (fZ * uX - fX * uZ) * h; rrZ = (fX * uY - fY * uX) * h;
                    ul = rrX * rrX + rrY * rrY + rrZ * rrZ;
                    frOk = Double.isFinite(ul) && ul > EPS;
                }
                if (frOk) {
                    ul = Math.sqrt(ul);
                    ax = rrX / ul; ay = rrY / ul; az = rrZ / ul; bx = uX; by = uY; bz = uZ; gx = fX; gy = fY; gz = fZ;
                } else {
                    // degenerate interpolation: fall back to the endpoint axes, then to a perpendicular
                    su[0] = ux[i] + (ux[j] - ux[i]) * t; su[1] = uy[i] + (uy[j] - uy[i]) * t; su[2] = uz[i] + (uz[j] - uz[i]) * t;
                    if (!unit(su)) {
                        su[0] = ux[i]; su[1] = uy[i]; su[2] = uz[i];
                        if (!unit(su)) { su[0] = ux[j]; su[1] = uy[j]; su[2] = uz[j]; if (!unit(su)) { su[0] = 0; su[1] = 1; su[2] = 0; } }
                    }
                    sf[0] = fx[i] + (fx[j] - fx[i]) * t; sf[1] = fy[i] + (fy[j] - fy[i]) * t; sf[2] = fz[i] + (fz[j] - fz[i]) * t;
                    project(sf, su);
                    if (!unit(sf)) {
                        sf[0] = fx[i]; sf[1] = fy[i]; sf[2] = fz[i]; project(sf, su);
                        if (!unit(sf)) { sf[0] = fx[j]; sf[1] = fy[j]; sf[2] = fz[j]; project(sf, su); if (!unit(sf)) perp(su, sf); }
                    }
                    cross(sf, su, sr); double h = hand[i]; sr[0] *= h; sr[1] *= h; sr[2] *= h;
                    if (!unit(sr)) {
                        perp(su, sr); // keep it on the same side as section i's right axis
                        // perp() has no handedness, so its result is flipped to agree in sign with
                        // section i's stored right axis.
                        if (sr[0] * rx[i] + sr[1] * ry[i] + sr[2] * rz[i] < 0) { sr[0] = -sr[0]; sr[1] = -sr[1]; sr[2] = -sr[2]; }
                    }
                    ax = sr[0]; ay = sr[1]; az = sr[2]; bx = su[0]; by = su[1]; bz = su[2]; gx = sf[0]; gy = sf[1]; gz = sf[2];
                }
                // Stored whichever path produced the frame, fallback included, so later queries on
                // this segment skip straight to the memo.
                if (cont) {
                    int b = i * 9;
                    segF[b] = ax; segF[b + 1] = ay; segF[b + 2] = az;
                    segF[b + 3] = bx; segF[b + 4] = by; segF[b + 5] = bz;
                    segF[b + 6] = gx; segF[b + 7] = gy; segF[b + 8] = gz;
                    segDone[i] = true;
                }
            }
        }
        // The cache also covers the extrapolated branches and cache hits, so the next call with
        // the same row skips frame selection entirely.
        cacheRow = row; cacheOk = true;
        cache[0] = ex; cache[1] = ey; cache[2] = ez; cache[3] = ax; cache[4] = ay; cache[5] = az;
        cache[6] = bx; cache[7] = by; cache[8] = bz; cache[9] = gx; cache[10] = gy; cache[11] = gz;

        // point (finite guard: a non-finite result falls back to the centre)
        double wx = ex + ax * (x * 0.0625) - gx * (z * 0.0625);
        double wy = ey + ay * (x * 0.0625) - gy * (z * 0.0625);
        double wz = ez + az * (x * 0.0625) - gz * (z * 0.0625);
        // A non-finite x or z therefore yields the bare centre rather than NaN output.
        if (!Double.isFinite(wx) || !Double.isFinite(wy) || !Double.isFinite(wz)) { wx = ex; wy = ey; wz = ez; }
        out[0] = (float) wx; out[1] = (float) wy; out[2] = (float) wz;

        // normal: nx*r - ny*u - nz*f, renormalised
        double vx = ax * nx - bx * ny - gx * nz;
        double vy = ay * nx - by * ny - gy * nz;
        double vz = az * nx - bz * ny - gz * nz;
        double len = vx * vx + vy * vy + vz * vz;
        if (Double.isFinite(len) && len > EPS) {
            len = Math.sqrt(len);
            out[3] = (float) (vx / len); out[4] = (float) (vy / len); out[5] = (float) (vz / len);
        } else {
            out[3] = 0f; out[4] = 0f; out[5] = 0f; // degenerate normal -> zero
        }
    }

    /**
     * Arrays are only grown, never shrunk, so they may be longer than n; set() rewrites every slot
     * below m in its main path, and the other code reads only those.
     */
    private void alloc(int m) {
        n = m;
        if (rows != null && rows.length >= m) return; // reuse arrays that are large enough
        rows = new float[m];
        same = new boolean[m];
        segDone = new boolean[m];
        segF = new double[m * 9];
        cx = new float[m]; cy = new float[m]; cz = new float[m];
        rx = new float[m]; ry = new float[m]; rz = new float[m];
        ux = new float[m]; uy = new float[m]; uz = new float[m];
        fx = new float[m]; fy = new float[m]; fz = new float[m];
        tx = new float[m]; ty = new float[m]; tz = new float[m];
        hand = new float[m];
    }

    /** read axis {axisBase .. +2} of section i into v; true iff it forms a usable (unit) direction. */
    private static boolean readAxis(float[] s, int i, int axisBase, double[] v) {
        v[0] = s[i * GarmentSurface.STRIDE + axisBase];
        v[1] = s[i * GarmentSurface.STRIDE + axisBase + 1];
        v[2] = s[i * GarmentSurface.STRIDE + axisBase + 2];
        return unit(v);
    }

    /** normalise v in place; false (and untouched) if zero/non-finite. */
    private static boolean unit(double[] v) {
        double l = v[0] * v[0] + v[1] * v[1] + v[2] * v[2];
        // !(l > EPS) also rejects NaN, so unit() returns false without touching v.
        if (!Double.isFinite(l) || !(l > EPS)) return false;
        l = Math.sqrt(l); v[0] /= l; v[1] /= l; v[2] /= l;
        return true;
    }

    /** v -= (v.a) a (orthogonalise v against the unit a); the caller re-normalises. */
    private static void project(double[] v, double[] a) {
        double d = v[0] * a[0] + v[1] * a[1] + v[2] * a[2];
        v[0] -= d * a[0]; v[1] -= d * a[1]; v[2] -= d * a[2];
    }

    /**
     * Callers pass (front, up), which yields the right axis.
     */
    private static void cross(double[] a, double[] b, double[] out) {
        out[0] = a[1] * b[2] - a[2] * b[1];
        out[1] = a[2] * b[0] - a[0] * b[2];
        out[2] = a[0] * b[1] - a[1] * b[0];
    }

    /** a unit vector perpendicular to {@code u}, written into {@code out}: built from +Y, or from +X when
     *  {@code u} is near vertical ({@code |u.y| >= 0.9}). */
    private static void perp(double[] u, double[] out) {
        double tx, ty, tz;
        // The +X seed for near-vertical u keeps the projection long; for unit u the result has
        // squared length of at least 0.19, so unit() always succeeds.
        if (Math.abs(u[1]) < 0.9) { tx = 0; ty = 1; tz = 0; } else { tx = 1; ty = 0; tz = 0; }
        double d = tx * u[0] + ty * u[1] + tz * u[2];
        out[0] = tx - d * u[0]; out[1] = ty - d * u[1]; out[2] = tz - d * u[2];
        unit(out);
    }

    /** borrow the previous section's up axis (else the next's) for a missing/degenerate per-section up. */
    private boolean borrowUp(double[] u, int i, float[] s) {
        // A previous section's stored up was already sanitised to unit length, so it is accepted
        // without rechecking; only section 0 looks at the next section's raw up.
        if (i > 0) { u[0] = ux[i - 1]; u[1] = uy[i - 1]; u[2] = uz[i - 1]; return true; }
        return i + 1 < n && readAxis(s, i + 1, 6, u);
    }

    /** borrow the previous section's front (else the next's), re-orthogonalised to u, for a degenerate front. */
    private boolean borrowFront(double[] f, double[] u, int i, float[] s) {
        // The borrowed front can still fail if it lies parallel to the new up, in which case the
        // caller falls back to perp().
        if (i > 0) { f[0] = fx[i - 1]; f[1] = fy[i - 1]; f[2] = fz[i - 1]; project(f, u); return unit(f); }
        if (i + 1 < n && readAxis(s, i + 1, 9, f)) { project(f, u); return unit(f); }
        return false;
    }
}
