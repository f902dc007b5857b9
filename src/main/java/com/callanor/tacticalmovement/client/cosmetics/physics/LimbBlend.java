/*
 * Works per frame in two steps: set() reads a body origin and basis plus the limb's section array,
 * stores the limb's entry offset, and through turn() derives one axis/angle rotation from the body
 * frame onto the first section's frame, together with a bend direction. map() then places each
 * point both by the body basis and by the section mapper, and mixes the two by weight(). set()
 * must run before map(), because map() reads the basis, rotation, offset and cache that set()
 * leaves in fields. The zone setters change only the gate, pivot and settle span. pelvisTilt() is
 * static and uses no instance state.
 */
package com.callanor.tacticalmovement.client.cosmetics.physics;

/**
 * Blends a body-pose mapping into a limb mapping. The body pose is turned
 * about a pivot toward the limb's frame along the shortest rotation, and a
 * weight that rises along the rows hands each point over to the limb result.
 * Position and normal share one weight.
 */
public final class LimbBlend {

    // Default blend zones in rows: the front face blends over 0..1, the back face over 1..3.
    public static final float FRONT_START = 0f, FRONT_END = 1f, BACK_START = 1f, BACK_END = 3f;

    // Pelvis tilt: mean thigh flexion (degrees) past TILT_FROM, scaled by TILT_SHARE, capped at TILT_MAX.
    public static final float TILT_FROM = 70f;
    public static final float TILT_SHARE = 0.5f;
    public static final float TILT_MAX = 40f;

    // Arm blend zone in rows and its turning pivot row.
    public static final float ARM_START = 0f;
    public static final float ARM_END = 4f;
    public static final float ARM_PIVOT = 2f;

    /** Pelvis tilt in radians from the mean flexion of both thighs; 0 if either is not finite. */
    public static float pelvisTilt(float ux, float uy, float uz, float fx, float fy, float fz, float[] thighR,
            float[] thighL) {
        float right = flexion(ux, uy, uz, fx, fy, fz, thighR);
        float left = flexion(ux, uy, uz, fx, fy, fz, thighL);
        // flexion() returns NaN when a thigh component is NaN, since its near-zero test is false
        // for NaN, so this check is what turns such input into zero tilt.
        if (Float.isFinite(right) && Float.isFinite(left)) {
            float mean = (right + left) * 0.5f;
            // Example: flexions of 90 and 110 degrees give a mean of 100, so 0.5 × 30 = 15
            // degrees, about 0.262 radians; a mean of 70 or less gives 0, and 150 or more reaches
            // the 40-degree cap.
            float t = Math.min(TILT_MAX, TILT_SHARE * Math.max(0f, mean - TILT_FROM));
            return (float) Math.toRadians(t);
        }
        return 0f;
    }

    /** Angle in degrees of a thigh direction from straight down toward forward; 0 for missing or zero input. */
    private static float flexion(float ux, float uy, float uz, float fx, float fy, float fz, float[] d) {
        if (d != null && d.length >= 3) {
            // Sideways components are ignored. With up (0,1,0) and forward (0,0,-1), a thigh
            // (0,-1,0) gives down 1 and fwd 0, so 0 degrees; (0,0,-1) gives 90 degrees; a backward
            // thigh gives a negative angle.
            float down = -(d[0] * ux + d[1] * uy + d[2] * uz);
            float fwd = d[0] * fx + d[1] * fy + d[2] * fz;
            // A thigh with no down or forward part, such as a purely sideways one, counts as no
            // flexion rather than relying on atan2 of two near-zero values.
            if (down * down + fwd * fwd < 1e-12f) {
                return 0f;
            }
            return (float) Math.toDegrees(Math.atan2(fwd, down));
        }
        return 0f;
    }

    /**
     * weight() interpolates between the front pair and the back pair by depth.
     */
    private float frontStart = FRONT_START;
    private float frontEnd = FRONT_END;
    private float backStart = BACK_START;
    private float backEnd = BACK_END;
    /** Row of the turning pivot below the body origin; 0 turns about the origin itself. */
    private float pivotRow = 0f;

    public static final float MALE_FRONT_END = 1.5f;
    public static final float MALE_BACK_START = 0f;
    public static final float MALE_BACK_END = 2.5f;

    /** Configure the weight gate to match a specific field-map layout's wrap zone. */
    public LimbBlend zones(float frontStart, float frontEnd,
                           float backStart, float backEnd, float pivotRow) {
        this.frontStart = frontStart;
        this.frontEnd = frontEnd;
        this.backStart = backStart;
        this.backEnd = backEnd;
        this.pivotRow = pivotRow;
        // No settle: the limb's entry offset is never applied for these zones.
        this.settleRows = 0f;
        return this;
    }

    /** Configure zones for a leg/arm pose with default turning pivot. */
    public LimbBlend legZones(float frontStart, float frontEnd,
                              float backStart, float backEnd) {
        this.frontStart = frontStart;
        this.frontEnd = frontEnd;
        this.backStart = backStart;
        this.backEnd = backEnd;
        // Unlike zones(), this leaves settleRows as it was, so an instance earlier set up with
        // zones() keeps a settle span of zero.
        this.pivotRow = 0f;
        return this;
    }

    /** Mapper for the limb's own sections. */
    private final SectionMapper limb = new SectionMapper();
    /**
     * Limb result per point: position in 0..2, from which map() subtracts the faded entry offset,
     * and normal in 3..5.
     */
    private final float[] limbOut = new float[6];

    /** Rows over which the limb's entry offset fades out. */
    public static final float SETTLE_ROWS = 8f;
    // The limb's first section relative to the body origin, subtracted from the
    // limb result near the top and faded out over settleRows.
    private float offX, offY, offZ;
    /**
     * zones() sets this to 0, and with 0 map() subtracts no offset at any row.
     */
    private float settleRows = SETTLE_ROWS;

    // Body pose basis and origin, set by set().
    private float cx, cy, cz;
    private float rx, ry, rz, ux, uy, uz, fx, fy, fz;
    /**
     * Maps z = -halfDepth to the front and z = +halfDepth to the back of the weight gate, and
     * scales the bend side.
     */
    private float halfDepth = 2f;
    // Shared rotation, as axis/angle.
    private float ax = 1f, ay = 0f, az = 0f, angle = 0f, cosFull = 1f, sinFull = 0f;
    // Direction that decides the bend side, set by turn().
    private float tx, ty, tz;


    /** Bind this frame: body basis and limb sections. */
    public void set(float[] body, float[] limbSections, int n, float halfDepth) {
        // Body layout: origin 0..2, right 3..5, up 6..8, forward 9..11, so at least 12 entries.
        // Zero or non-finite axes fall back to the default right, up and forward.
        cx = body[0]; cy = body[1]; cz = body[2];
        // Normalise each basis vector first; the rotation below assumes unit length.
        float[] r = unit(body[3], body[4], body[5], 1, 0, 0, sR);
        float[] u = unit(body[6], body[7], body[8], 0, 1, 0, sU);
        float[] f = unit(body[9], body[10], body[11], 0, 0, -1, sF);
        rx = r[0]; ry = r[1]; rz = r[2];
        ux = u[0]; uy = u[1]; uz = u[2];
        fx = f[0]; fy = f[1]; fz = f[2];
        // Values that are not finite or not above 0.1 become 2.
        this.halfDepth = Float.isFinite(halfDepth) && halfDepth > 0.1f ? halfDepth : 2f;

        limb.set(limbSections, n);

        // Offset of the limb's first section from the body origin.
        offX = offY = offZ = 0f;
        // Left at zero when the first section is missing or not finite, so map() then subtracts
        // nothing.
        if (limbSections != null && n >= 1 && limbSections.length >= 3
                && Float.isFinite(limbSections[0]) && Float.isFinite(limbSections[1])
                && Float.isFinite(limbSections[2])) {
            offX = limbSections[0] - cx;
            offY = limbSections[1] - cy;
            offZ = limbSections[2] - cz;
        }
        // turn() reads the basis fields stored above, so it must come after them.
        turn(limbSections, n);
    }

    // Per-set rotation setup (unit-normalised).
    private void turn(float[] sec, int n) {
        // Invalidate the cosW/sinW cache; the rotation changes with the pose.
        lastW = Float.NaN;
        // The identity rotation and a zero bend direction are the fallback for a missing frame or
        // a degenerate rotation. A zero bend direction makes bendSide() return 0.5 everywhere.
        angle = 0f; cosFull = 1f; sinFull = 0f; ax = 1f; ay = az = 0f;
        tx = ty = tz = 0f;
        // The first section's up is read from 6..8 and its forward from 9..11, falling back to the
        // body's up and forward.
        if (sec == null || n < 1 || sec.length < 12) return;
        float[] lu = unit(sec[6], sec[7], sec[8], ux, uy, uz, sLu);
        float[] lf0 = unit(sec[9], sec[10], sec[11], fx, fy, fz, sLf0);
        // Project forward onto the up-perpendicular plane.
        float d = lf0[0] * lu[0] + lf0[1] * lu[1] + lf0[2] * lu[2];
        // Forward loses its part along up, so the limb frame is orthonormal. If forward is
        // parallel to up, the body forward is used.
        float[] lf = unit(lf0[0] - lu[0] * d, lf0[1] - lu[1] * d, lf0[2] - lu[2] * d, fx, fy, fz, sLf);
        // Limb right-hand frame, mirrored to the body's handedness.
        float hand = Math.signum(rx * (fy * uz - fz * uy) + ry * (fz * ux - fx * uz) + rz * (fx * uy - fy * ux));
        if (hand == 0f) hand = 1f;
        float lrx = hand * (lf[1] * lu[2] - lf[2] * lu[1]);
        float lry = hand * (lf[2] * lu[0] - lf[0] * lu[2]);
        float lrz = hand * (lf[0] * lu[1] - lf[1] * lu[0]);
        // Rotation matrix body->limb, converted to quaternion, then to axis/angle.
        float m00 = lrx * rx + lu[0] * ux + lf[0] * fx, m01 = lrx * ry + lu[0] * uy + lf[0] * fy, m02 = lrx * rz + lu[0] * uz + lf[0] * fz;
        float m10 = lry * rx + lu[1] * ux + lf[1] * fx, m11 = lry * ry + lu[1] * uy + lf[1] * fy, m12 = lry * rz + lu[1] * uz + lf[1] * fz;
        float m20 = lrz * rx + lu[2] * ux + lf[2] * fx, m21 = lrz * ry + lu[2] * uy + lf[2] * fy, m22 = lrz * rz + lu[2] * uz + lf[2] * fz;
        double tr = m00 + m11 + m22, qw, qx, qy, qz;
        // The four branches pick the largest of the trace and the diagonal entries, which keeps S
        // away from zero.
        if (tr > 0) { double S = Math.sqrt(tr + 1) * 2; qw = S / 4; qx = (m21 - m12) / S; qy = (m02 - m20) / S; qz = (m10 - m01) / S; }
        else if (m00 > m11 && m00 > m22) { double S = Math.sqrt(1 + m00 - m11 - m22) * 2; qw = (m21 - m12) / S; qx = S / 4; qy = (m01 + m10) / S; qz = (m02 + m20) / S; }
        else if (m11 > m22) { double S = Math.sqrt(1 + m11 - m00 - m22) * 2; qw = (m02 - m20) / S; qx = (m01 + m10) / S; qy = S / 4; qz = (m12 + m21) / S; }
        else { double S = Math.sqrt(1 + m22 - m00 - m11) * 2; qw = (m10 - m01) / S; qx = (m02 + m20) / S; qy = (m12 + m21) / S; qz = S / 4; }
        // Making qw non-negative keeps the angle within 0..π, the shorter of the two equal turns.
        if (qw < 0) { qw = -qw; qx = -qx; qy = -qy; qz = -qz; }
        double sv = Math.sqrt(qx * qx + qy * qy + qz * qz);
        // A degenerate quaternion (NaN from 0/0, or infinity from S~0) means
        // the rotation is unusable; fall through with the identity defaults.
        if (sv <= 1e-9 || !Double.isFinite(sv) || !Double.isFinite(qw)) return;
        // Example: a 90-degree turn gives qw ≈ 0.707 and sv ≈ 0.707, so angle = 2·atan2(0.707,
        // 0.707) = π/2.
        angle = (float) (2.0 * Math.atan2(sv, qw));
        cosFull = (float) Math.cos(angle);
        sinFull = (float) Math.sin(angle);
        ax = (float) (qx / sv); ay = (float) (qy / sv); az = (float) (qz / sv);
        // Limb down direction (-limb up), projected off the body up axis.
        float dd = (-lu[0]) * (-ux) + (-lu[1]) * (-uy) + (-lu[2]) * (-uz);
        float sx = -lu[0] + ux * dd, sy = -lu[1] + uy * dd, sz = -lu[2] + uz * dd;
        float sl = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
        if (sl > 1e-4f) { tx = sx / sl; ty = sy / sl; tz = sz / sl; }
    }

    /** Smooth 0..1 side factor of an offset along the bend direction. */
    private float bendSide(float ox, float oy, float oz) {
        // The offset is in blocks; ×16 converts it to rows, then it is divided by halfDepth.
        // Example: with halfDepth 2, an offset of 1/16 along the bend direction gives k 0.5, t
        // 0.75 and smoothstep 0.84375; ±2/16 saturates to 1 or 0.
        float k = ((ox * tx + oy * ty + oz * tz) * 16f) / halfDepth;
        float t = k * 0.5f + 0.5f;
        t = t < 0 ? 0 : t > 1 ? 1 : t;
        return t * t * (3 - 2 * t);
    }

    // Scratch for rotate() results.
    private final float[] rot = new float[3];

    /**
     * Rodrigues rotation of v about the unit axis (ax, ay, az) by the given cosine and sine,
     * written into rot. The locals cx..cz hold the cross product and hide the origin fields here.
     */
    private void rotate(float vx, float vy, float vz, float c, float s) {
        float dot = ax * vx + ay * vy + az * vz;
        float cx = ay * vz - az * vy, cy = az * vx - ax * vz, cz = ax * vy - ay * vx;
        rot[0] = vx * c + cx * s + ax * dot * (1 - c);
        rot[1] = vy * c + cy * s + ay * dot * (1 - c);
        rot[2] = vz * c + cz * s + az * dot * (1 - c);
    }

    /** Blend weight for a vertex: 0 on the body pose, 1 on the limb pose. */
    public float weight(float row, float z) {
        // side eases from 0 at the front depth to 1 at the back depth and mixes the front and back
        // zone bounds.
        float side = (z / halfDepth + 1f) * 0.5f;
        side = side < 0 ? 0 : side > 1 ? 1 : side;
        side = side * side * (3 - 2 * side);
        float start = frontStart + (backStart - frontStart) * side;
        float end = frontEnd + (backEnd - frontEnd) * side;
        // Example with default zones: z 0 gives side 0.5, start 0.5 and end 2, so row 1.25 gives t
        // 0.5 and weight 0.5. The zone length end - start must be nonzero.
        float t = (row - start) / (end - start);
        t = t < 0 ? 0 : t > 1 ? 1 : t;
        return t * t * (3 - 2 * t);
    }

    // One-entry cosW/sinW cache for repeated weights. Reset in turn().
    private float lastW = Float.NaN, lastCos = 1f, lastSin = 0f;

    /**
     * Map a point and normal given in body-pose rows, blending the turned body
     * pose into the limb mapping by the point's weight.
     */
    public void map(float x, float row, float z, float nx, float ny, float nz, float[] out) {
        limb.map(x, row, z, nx, ny, nz, limbOut);

        // Subtract the limb's entry offset near the top, fading it out over settleRows.
        float settle = settleRows > 0f && Float.isFinite(row) ? row / settleRows : 1f;
        settle = settle < 0 ? 0 : settle > 1 ? 1 : settle;
        float keep = 1f - settle * settle * (3f - 2f * settle);
        limbOut[0] -= offX * keep;
        limbOut[1] -= offY * keep;
        limbOut[2] -= offZ * keep;
        // A non-finite row or z counts as fully on the limb.
        float w = Float.isFinite(row) && Float.isFinite(z) ? weight(row, z) : 1f;

        // Body-pose position and normal.
        float bx = cx + (rx * x - ux * row - fx * z) / 16f;
        float by = cy + (ry * x - uy * row - fy * z) / 16f;
        float bz = cz + (rz * x - uz * row - fz * z) / 16f;
        float bnx = rx * nx - ux * ny - fx * nz;
        float bny = ry * nx - uy * ny - fy * nz;
        float bnz = rz * nx - uz * ny - fz * nz;

        // Turn the body pose about the pivot by the weighted angle and blend
        // toward the limb result, mixed with a plain linear blend by bend side.
        float px, py, pz;
        {
            // Turning pivot, pivotRow rows down the body's up axis.
            float px0 = cx - ux * pivotRow / 16f, py0 = cy - uy * pivotRow / 16f, pz0 = cz - uz * pivotRow / 16f;
            float ox = bx - px0, oy = by - py0, oz = bz - pz0;
            // At w 1 the full pair is used. If w repeats the last weight since turn(), the cached
            // pair is used; otherwise the pair is computed and cached.
            float c, s; if (w == 1f) { c = cosFull; s = sinFull; }
            else if (w == lastW) { c = lastCos; s = lastSin; }
            else { c = (float) Math.cos(angle * w); s = (float) Math.sin(angle * w); lastW = w; lastCos = c; lastSin = s; }
            // The weighted rotation equals the full one; skip the second rotate.
            boolean fullTurn = c == cosFull && s == sinFull;
            // Full-weight anchor for the boundary.
            rotate(ox, oy, oz, cosFull, sinFull);
            // The full-weight point is copied out of rot before the next rotate() overwrites it.
            // When fullTurn is true, rot still holds this point for the turned term.
            float fp2x = px0 + rot[0], fp2y = py0 + rot[1], fp2z = pz0 + rot[2];
            // Intermediate rotation.
            if (!fullTurn) rotate(ox, oy, oz, c, s);
            float invW = 1f - w;
            float side = bendSide(ox, oy, oz);
            float side2 = 1f - side;
            // The side2 term turns the offset by w·angle and adds w times the gap between the limb
            // point and the fully turned point, so w 0 gives the body point and w 1 gives the limb
            // point. The side term is a straight lerp. Example: w 0.5 with a 90-degree angle turns
            // 45 degrees and adds half the gap.
            px = (px0 + rot[0] + (limbOut[0] - fp2x) * w) * side2 + (bx * invW + limbOut[0] * w) * side;
            py = (py0 + rot[1] + (limbOut[1] - fp2y) * w) * side2 + (by * invW + limbOut[1] * w) * side;
            pz = (pz0 + rot[2] + (limbOut[2] - fp2z) * w) * side2 + (bz * invW + limbOut[2] * w) * side;

            // Normal: same blended-rotation as the position, anchored at full
            // weight, then normalised.
            rotate(bnx, bny, bnz, cosFull, sinFull);
            float fnx2 = rot[0], fny2 = rot[1], fnz2 = rot[2];
            if (!fullTurn) rotate(bnx, bny, bnz, c, s);
            float mx = (rot[0] + (limbOut[3] - fnx2) * w) * side2 + (bnx * invW + limbOut[3] * w) * side;
            float my = (rot[1] + (limbOut[4] - fny2) * w) * side2 + (bny * invW + limbOut[4] * w) * side;
            float mz = (rot[2] + (limbOut[5] - fnz2) * w) * side2 + (bnz * invW + limbOut[5] * w) * side;
            float l = (float) Math.sqrt(mx * mx + my * my + mz * mz);
            // If the blended normal cancels out or is not finite, the limb normal is used
            // unchanged.
            if (l > 1e-6f && Float.isFinite(l)) { out[3] = mx / l; out[4] = my / l; out[5] = mz / l; }
            else { out[3] = limbOut[3]; out[4] = limbOut[4]; out[5] = limbOut[5]; }
        }
        // out needs at least six entries: position in 0..2 and normal in 3..5.
        out[0] = px;
        out[1] = py;
        out[2] = pz;
    }

    /**
     * Writes the unit vector into out and returns out. If the length is at most 1e-6 or not
     * finite, the fallback is written as given, without normalising.
     */
    private static float[] unit(float x, float y, float z, float dx, float dy, float dz, float[] out) {
        float l = (float) Math.sqrt(x * x + y * y + z * z);
        if (l > 1e-6f && Float.isFinite(l)) { out[0] = x / l; out[1] = y / l; out[2] = z / l; }
        else { out[0] = dx; out[1] = dy; out[2] = dz; }
        return out;
    }

    private final float[] sR = new float[3], sU = new float[3], sF = new float[3];
    /**
     * Each vector in turn() has its own scratch array, because lu, lf0 and lf are all read after
     * later unit() calls.
     */
    private final float[] sLu = new float[3], sLf0 = new float[3], sLf = new float[3];
}
