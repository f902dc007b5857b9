/*
 * Pushes cloth particles out of analytic shapes (oriented boxes, capsules, spheres and
 * half-spaces) and out of solid world cells, as the collision pass a ClothSim calls. Callers fill
 * the shape table with clear and the add methods, may attach a Blocks query with setBlocks, and
 * then collide walks every particle except the first row. For each particle, every shape in
 * insertion order corrects the running position, and then the block pass may move it again. The
 * normal of the last correction drives a friction adjustment of the particle's previous position.
 * The shape table, margin, friction and face-depth scratch are instance state read or written by
 * every call.
 */
package com.callanor.tacticalmovement.client.cosmetics.physics;

/**
 * Collision shapes and world blocks the cloth drapes on.
 *
 * Shapes are supplied as a simple positional-parallel struct of arrays (no per-shape
 * objects) so the per-vertex resolution loop touches only primitive floats. Each
 * particle is resolved against every shape it overlaps by positional projection:
 * the particle is moved to the surface along the contact normal, and its previous
 * position is shifted by friction along the tangent so the point settles instead of
 * bouncing.
 *
 * World blocks come in through {@link Blocks}, a tiny query the caller adapts over its
 * own block source, so this class never sees Minecraft's block access. They are resolved
 * per particle by the same projection: the nearest face whose neighbour is not solid is
 * found and the particle pushed to that face, sliding tangentially.
 *
 * This type mutates scratch state, so one instance must not be shared across
 * concurrently stepping bodies.
 */
public final class ClothColliders implements ClothSim.Collider {

    /** Maximum number of shapes; further additions are ignored. */
    public static final int MAX_SHAPES = 12;

    /**
     * Fifteen floats fit the largest record, the box; shorter kinds leave the rest of their slot
     * unused, so shape s always starts at s * STRIDE.
     */
    private static final int STRIDE = 15; // floats per shape, see layout below

    /**
     * Tags stored in kind; collide's switch treats any tag other than BOX, CAPSULE or SPHERE as a
     * plane.
     */
    private static final int BOX = 0, CAPSULE = 1, SPHERE = 2, PLANE = 3;

    // Per-shape float layout (STRIDE 15):
    //  BOX     : cx,cy,cz, ax,ay,az, bx,by,bz, cax,cay,caz, hx,hy,hz  (three local axes; half-extents)
    //  CAPSULE : ax,ay,az, bx,by,bz, radius                            (radius at [6])
    //  SPHERE  : cx,cy,cz, radius                                      (radius at [3])
    //  PLANE   : px,py,pz, nx,ny,nz                                    (unit normal)
    private final int[] kind = new int[MAX_SHAPES];
    /**
     * Flat table of shape records, parallel to kind with slot s at s * STRIDE; entries at or
     * beyond count are stale and never read.
     */
    private final float[] shape = new float[MAX_SHAPES * STRIDE];
    /**
     * Number of live shapes; only clear lowers it, and the add methods stop at MAX_SHAPES.
     */
    private int count;

    // World-block face-wall query, in cloth-local space. A particle inside a solid cell
    // is pushed to the nearest open face, sliding along it.
    private static final int[] FACE_DX = { -1, 1, 0, 0, 0, 0 };
    /**
     * Index f across these three tables is one cell face: 0/1 are -X/+X, 2/3 are -Y/+Y and 4/5 are
     * -Z/+Z, matching faceDepth and the placement branches in collide.
     */
    private static final int[] FACE_DY = { 0, 0, -1, 1, 0, 0 };
    private static final int[] FACE_DZ = { 0, 0, 0, 0, -1, 1 };
    // Per-call scratch, reused across collide calls (not safe to share across concurrent steppers).
    private final float[] faceDepth = new float[6];
    /**
     * When null, the block pass is skipped entirely; clear does not reset it.
     */
    private Blocks blocks;
    /**
     * Added to a cloth-local position to get world coordinates before flooring to a block cell.
     */
    private float originX, originY, originZ;

    /**
     * Skin distance kept between a particle and each surface: shapes are grown by it, and
     * particles are placed this far outside block faces.
     */
    private float margin = 0.02f;
    /**
     * Fraction of the tangential step removed on contact; 0 lets the point slide freely, and 1
     * cancels its tangential motion.
     */
    private float friction = 0.30f;

    /**
     * Drops all shapes for refilling; the attached block query and origin stay.
     */
    public void clear() {
        count = 0;
    }

    public void margin(float m) {
        margin = m;
    }

    public void friction(float f) {
        friction = f;
    }

    /** Attach a world-block query; {@code originX/Y/Z} is the cloth-local to world offset. */
    public void setBlocks(Blocks b, float originX, float originY, float originZ) {
        this.blocks = b;
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
    }

    /** A box at {@code (cx,cy,cz)} with three unit local axes and half-extents along them. */
    public void addBox(float cx, float cy, float cz, float ax, float ay, float az, float bx, float by, float bz, float cax, float cay, float caz, float hx,
            float hy, float hz) {
        // Ignored once full. The axes are stored as given, and collide's projections and pushes
        // treat them as unit length and mutually perpendicular.
        if (count >= MAX_SHAPES) return;
        final int o = count * STRIDE;
        kind[count] = BOX;
        shape[o] = cx; shape[o + 1] = cy; shape[o + 2] = cz;
        shape[o + 3] = ax; shape[o + 4] = ay; shape[o + 5] = az;
        shape[o + 6] = bx; shape[o + 7] = by; shape[o + 8] = bz;
        shape[o + 9] = cax; shape[o + 10] = cay; shape[o + 11] = caz;
        shape[o + 12] = hx; shape[o + 13] = hy; shape[o + 14] = hz;
        count++;
    }

    /**
     * Capsule around the segment from (x0,y0,z0) to (x1,y1,z1); a zero-length segment behaves as a
     * sphere at the first endpoint.
     */
    public void addCapsule(float x0, float y0, float z0, float x1, float y1, float z1, float radius) {
        if (count >= MAX_SHAPES) return;
        final int o = count * STRIDE;
        kind[count] = CAPSULE;
        shape[o] = x0; shape[o + 1] = y0; shape[o + 2] = z0;
        shape[o + 3] = x1; shape[o + 4] = y1; shape[o + 5] = z1;
        shape[o + 6] = radius;
        count++;
    }

    public void addSphere(float cx, float cy, float cz, float radius) {
        if (count >= MAX_SHAPES) return;
        final int o = count * STRIDE;
        kind[count] = SPHERE;
        shape[o] = cx; shape[o + 1] = cy; shape[o + 2] = cz;
        shape[o + 3] = radius;
        count++;
    }

    /** A plane through {@code (px,py,pz)} with a (not necessarily unit) outward normal. */
    public void addPlane(float px, float py, float pz, float nx, float ny, float nz) {
        // The normal is normalised here so collide can use a plain dot product as the signed
        // distance; a near-zero normal has no direction, so the plane is dropped.
        final float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (len < 1e-6f || count >= MAX_SHAPES) return;
        final int o = count * STRIDE;
        kind[count] = PLANE;
        shape[o] = px; shape[o + 1] = py; shape[o + 2] = pz;
        shape[o + 3] = nx / len; shape[o + 4] = ny / len; shape[o + 5] = nz / len;
        count++;
    }

    @Override
    public void collide(ClothSim c) {
        // Particle arrays are edited in place: x/y/z hold current positions, and px/py/pz hold
        // previous ones, which the friction step adjusts.
        final float[] x = c.x, y = c.y, z = c.z;
        final float[] px = c.px, py = c.py, pz = c.pz;
        final int n = c.cols * c.rows;
        for (int i = c.cols; i < n; i++) { // skip the top row
            // Running corrected position; each shape sees the result of the ones before it, so the
            // order of addition matters where shapes overlap.
            float nx = x[i], ny = y[i], nz = z[i];
            boolean hit = false;
            // Contact normal of the last correction only; earlier contacts in the same call are
            // overwritten.
            float hnX = 0, hnY = 0, hnZ = 0;

            for (int s = 0; s < count; s++) {
                final int o = s * STRIDE;
                switch (kind[s]) {
                    case BOX -> {
                        // Offset from the box centre, projected onto the three axes to get the
                        // local coordinates la, lb and lc.
                        final float dx = nx - shape[o], dy = ny - shape[o + 1], dz = nz - shape[o + 2];
                        // Project onto the three local axes.
                        final float la = dx * shape[o + 3] + dy * shape[o + 4] + dz * shape[o + 5];
                        final float lb = dx * shape[o + 6] + dy * shape[o + 7] + dz * shape[o + 8];
                        final float lc = dx * shape[o + 9] + dy * shape[o + 10] + dz * shape[o + 11];
                        // Penetration along each axis; all three must be positive for the point to
                        // be inside the margin-grown box. For example, half-extent 0.5, margin
                        // 0.02 and la = 0.4 give pa = 0.12.
                        final float pa = shape[o + 12] + margin - Math.abs(la);
                        final float pb = shape[o + 13] + margin - Math.abs(lb);
                        final float pc = shape[o + 14] + margin - Math.abs(lc);
                        if (pa <= 0 || pb <= 0 || pc <= 0) break;
                        // Exits through the axis with the smallest penetration, the shortest way
                        // out; ties go to a, then b. Continuing the example, target = 0.52 and d =
                        // 0.12, which moves the point onto the grown +a face.
                        if (pa <= pb && pa <= pc) {
                            final float target = (la < 0 ? -1 : 1) * (shape[o + 12] + margin);
                            final float d = target - la;
                            nx += shape[o + 3] * d;
                            ny += shape[o + 4] * d;
                            nz += shape[o + 5] * d;
                            hnX = shape[o + 3];
                            hnY = shape[o + 4];
                            hnZ = shape[o + 5];
                        } else if (pb <= pc) {
                            final float target = (lb < 0 ? -1 : 1) * (shape[o + 13] + margin);
                            final float d = target - lb;
                            nx += shape[o + 6] * d;
                            ny += shape[o + 7] * d;
                            nz += shape[o + 8] * d;
                            hnX = shape[o + 6];
                            hnY = shape[o + 7];
                            hnZ = shape[o + 8];
                        } else {
                            final float target = (lc < 0 ? -1 : 1) * (shape[o + 14] + margin);
                            final float d = target - lc;
                            nx += shape[o + 9] * d;
                            ny += shape[o + 10] * d;
                            nz += shape[o + 11] * d;
                            hnX = shape[o + 9];
                            hnY = shape[o + 10];
                            hnZ = shape[o + 11];
                        }
                        hit = true;
                    }
                    case CAPSULE -> {
                        // Segment direction; t is the clamped projection parameter of the closest
                        // point on the segment, so the ends behave as hemispherical caps.
                        final float ax = shape[o + 3] - shape[o], ay = shape[o + 4] - shape[o + 1], az = shape[o + 5] - shape[o + 2];
                        float t = 0f;
                        final float len2 = ax * ax + ay * ay + az * az;
                        if (len2 > 0) {
                            t = ((nx - shape[o]) * ax + (ny - shape[o + 1]) * ay + (nz - shape[o + 2]) * az) / len2;
                            if (t < 0) t = 0; else if (t > 1) t = 1;
                        }
                        final float dx = nx - (shape[o] + ax * t);
                        final float dy = ny - (shape[o + 1] + ay * t);
                        final float dz = nz - (shape[o + 2] + az * t);
                        final float reach = shape[o + 6] + margin;
                        final float dist2 = dx * dx + dy * dy + dz * dz;
                        // No contact when the point lies farther than radius plus margin from the
                        // closest segment point.
                        if (dist2 >= reach * reach) break;
                        float ux, uy, uz;
                        final float dist = (float) Math.sqrt(dist2);
                        if (dist > 1e-6f) {
                            ux = dx / dist;
                            uy = dy / dist;
                            uz = dz / dist;
                        } else {
                            // On the axis: push out perpendicular to the capsule axis.
                            final float absx = Math.abs(ax), absy = Math.abs(ay), absz = Math.abs(az);
                            float sx = 0, sy = 0, sz = 0;
                            // Picks the world axis least aligned with the capsule axis, so the
                            // cross product below stays well away from zero.
                            if (absx <= absy && absx <= absz) {
                                sx = 1;
                            } else if (absy <= absz) {
                                sy = 1;
                            } else {
                                sz = 1;
                            }
                            ux = ay * sz - az * sy;
                            uy = az * sx - ax * sz;
                            uz = ax * sy - ay * sx;
                            final float nn = (float) Math.sqrt(ux * ux + uy * uy + uz * uz);
                            // Only a zero-length capsule gives a zero cross product; +X is used
                            // then.
                            if (nn < 1e-9f) {
                                ux = 1;
                                uy = 0;
                                uz = 0;
                            } else {
                                ux /= nn;
                                uy /= nn;
                                uz /= nn;
                            }
                        }
                        // Places the point exactly reach away from the closest segment point along
                        // the outward direction.
                        nx = shape[o] + ax * t + ux * reach;
                        ny = shape[o + 1] + ay * t + uy * reach;
                        nz = shape[o + 2] + az * t + uz * reach;
                        hnX = ux;
                        hnY = uy;
                        hnZ = uz;
                        hit = true;
                    }
                    case SPHERE -> {
                        final float dx = nx - shape[o], dy = ny - shape[o + 1], dz = nz - shape[o + 2];
                        final float reach = shape[o + 3] + margin;
                        final float dist2 = dx * dx + dy * dy + dz * dz;
                        // Sphere contact; a point exactly at the centre has no direction and is
                        // pushed out along +X.
                        if (dist2 >= reach * reach) break;
                        float ux, uy, uz;
                        final float dist = (float) Math.sqrt(dist2);
                        if (dist > 1e-6f) {
                            ux = dx / dist;
                            uy = dy / dist;
                            uz = dz / dist;
                        } else {
                            ux = 1;
                            uy = 0;
                            uz = 0;
                        }
                        nx = shape[o] + ux * reach;
                        ny = shape[o + 1] + uy * reach;
                        nz = shape[o + 2] + uz * reach;
                        hnX = ux;
                        hnY = uy;
                        hnZ = uz;
                        hit = true;
                    }
                    default -> { // PLANE
                        // Signed distance above the plane along the unit normal; only points
                        // closer than margin are pushed, to exactly margin. For example, d = -0.05
                        // with margin 0.02 gives push = 0.07.
                        final float d = (nx - shape[o]) * shape[o + 3] + (ny - shape[o + 1]) * shape[o + 4] + (nz - shape[o + 2]) * shape[o + 5];
                        if (d >= margin) break;
                        final float push = margin - d;
                        nx += shape[o + 3] * push;
                        ny += shape[o + 4] * push;
                        nz += shape[o + 5] * push;
                        hnX = shape[o + 3];
                        hnY = shape[o + 4];
                        hnZ = shape[o + 5];
                        hit = true;
                    }
                }
            }

            // Block pass runs after the shapes, on the already corrected position, so its
            // placement wins when both apply.
            if (blocks != null) {
                final int bx = (int) Math.floor(originX + nx);
                final int by = (int) Math.floor(originY + ny);
                final int bz = (int) Math.floor(originZ + nz);
                // Only a particle inside a solid cell is resolved; in an open cell it is left as
                // is.
                if (blocks.solid(bx, by, bz)) {
                    // Fractional position inside the cell; faceDepth[f] is the distance to face f.
                    // For example, fx = 0.1 puts the -X face 0.1 away and the +X face 0.9 away.
                    final float fx = originX + nx - bx, fy = originY + ny - by, fz = originZ + nz - bz;
                    faceDepth[0] = fx;
                    faceDepth[1] = 1 - fx;
                    faceDepth[2] = fy;
                    faceDepth[3] = 1 - fy;
                    faceDepth[4] = fz;
                    faceDepth[5] = 1 - fz;
                    // Bitmask of faces already tried, so each attempt takes the next-shallowest
                    // face.
                    int tried = 0;
                    for (int attempt = 0; attempt < 6; attempt++) { // nearest face whose neighbour is not itself solid
                        int best = -1;
                        float bestD = Float.MAX_VALUE;
                        for (int f = 0; f < 6; f++) {
                            if (((tried & (1 << f)) == 0) && faceDepth[f] < bestD) {
                                bestD = faceDepth[f];
                                best = f;
                            }
                        }
                        // best is always set here, because an untried face remains on each of the
                        // six attempts and every depth is below Float.MAX_VALUE.
                        tried |= 1 << best;
                        final int nbx = bx + FACE_DX[best], nby = by + FACE_DY[best], nbz = bz + FACE_DZ[best];
                        // A solid neighbour would only push the particle into another solid cell,
                        // so the next face is tried; if all six neighbours are solid, the particle
                        // is not moved by this pass.
                        if (blocks.solid(nbx, nby, nbz)) continue;
                        // Places the particle margin beyond the shared face, inside the open
                        // neighbour, and converts back to cloth-local. With fx = 0.1, the world x
                        // becomes bx - margin.
                        if (best == 0) nx = nbx + 1 - margin - originX;
                        else if (best == 1) nx = nbx + margin - originX;
                        else if (best == 2) ny = nby + 1 - margin - originY;
                        else if (best == 3) ny = nby + margin - originY;
                        else if (best == 4) nz = nbz + 1 - margin - originZ;
                        else nz = nbz + margin - originZ;
                        // The face direction becomes the contact normal for friction.
                        hnX = FACE_DX[best];
                        hnY = FACE_DY[best];
                        hnZ = FACE_DZ[best];
                        hit = true;
                        break;
                    }
                }
            }

            // Friction only touches particles that were corrected; particles with no hit keep both
            // positions.
            if (hit) {
                final float vx = nx - px[i], vy = ny - py[i], vz = nz - pz[i];
                // Splits the step from the previous to the corrected position into a normal part
                // vn and a tangential remainder.
                final float vn = vx * hnX + vy * hnY + vz * hnZ;
                // Moving the previous position by friction times the tangential part leaves (1 -
                // friction) of it. For example, a tangential 0.1 with friction 0.3 leaves 0.07,
                // while the normal part is untouched.
                px[i] += friction * (vx - vn * hnX);
                py[i] += friction * (vy - vn * hnY);
                pz[i] += friction * (vz - vn * hnZ);
                x[i] = nx;
                y[i] = ny;
                z[i] = nz;
            }
        }
    }

    /** Cloth-local world-block solidity query. Implementations adapt an actual block source. */
    public interface Blocks {
        /**
         * Receives world block coordinates, already offset by the origin and floored; true means
         * the cell blocks particles.
         */
        boolean solid(int bx, int by, int bz);
    }
}
