/*
 * Turns the simulated particle grid into a textured double-sided slab and submits it as custom
 * geometry. submit only registers a callback; when the renderer invokes it, draw copies its
 * arguments into the static Ctx and walks each grid cell. For each cell it emits an inner and an
 * outer quad, offset by HALF each way along the particle normal, plus one-texel edge strips on the
 * side columns and the bottom row. emit interpolates each particle between its previous and
 * current position and transforms it through the pose. The static context and scratch arrays are
 * overwritten by every draw, so draws must not overlap.
 */
package com.callanor.tacticalmovement.client.cosmetics.physics;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

import org.joml.Vector3f;

/**
 * Builds the quads of the wing pair and submits them per frame.
 *
 * <p>Per frame nothing is re-uploaded to the atlas: positions and normals are taken from
 * the simulated particles and emitted as quads over the texture's own UV regions. Each
 * quad's four corners are pushed out along the particle normal by a fixed half-thickness,
 * one face to each side, which gives the cloth volume without offsetting the simulated
 * lattice itself. Edge strips close the open sides between the two faces.</p>
 */
public final class ClothMesh {

    // 64x32 wing-pair atlas and the UV regions of the outer and inner faces.
    private static final int TEX_W = 64, TEX_H = 32;
    /**
     * Texel columns of the outer and inner face regions; U runs from U0 at a wing's outer edge to
     * U1 where the wings meet.
     */
    private static final float OUTER_U0 = 36, OUTER_U1 = 46, INNER_U0 = 24, INNER_U1 = 34;
    /**
     * Texel rows spanned from the top to the bottom grid row.
     */
    private static final float FACE_V0 = 2, FACE_V1 = 22;

    /** Mirror flag for the right wing's UVs; not read by this builder. */
    private static final boolean MIRROR_RIGHT_UV = true;
    /** When true, the offset direction of each side follows that side's normal sign. */
    private static final boolean FLIP_NORMALS = false;
    /** Vertex tint ARGB. White leaves the texture untouched. */
    private static final int COLOR = 0xFFFFFFFF;

    private ClothMesh() {
    }

    private static final Vector3f SCRATCH_POS = new Vector3f();
    private static final Vector3f SCRATCH_NOR = new Vector3f();
    private static final float[] SCRATCH_NORMAL = new float[3];

    /**
     * Submit the wing pair. {@code prevX}/{@code prevY}/{@code prevZ} hold the previous
     * particle positions and are interpolated toward {@code cloth.x}/{@code y}/{@code z}
     * by {@code partial}; {@code offsetX}/{@code offsetY}/{@code offsetZ} is added to
     * each particle before it enters the pose.
     */
    public static void submit(ClothSim cloth,
                              float[] prevX, float[] prevY, float[] prevZ, float partial,
                              float offsetX, float offsetY, float offsetZ,
                              PoseStack pose, SubmitNodeCollector collector,
                              Identifier texture, int light, int overlay) {
        // Geometry is drawn later through the collector with a cutout, back-face-culled entity
        // render type; the culling is why faces and strips are emitted with opposite windings.
        collector.submitCustomGeometry(pose, RenderTypes.entityCutoutCull(texture),
            (p, vc) -> draw(cloth, prevX, prevY, prevZ, partial, offsetX, offsetY, offsetZ, p, vc, light, overlay));
    }

    private static void draw(ClothSim cloth, float[] px0, float[] py0, float[] pz0, float partial,
                             float ox, float oy, float oz, PoseStack.Pose pose, VertexConsumer vc,
                             int light, int overlay) {
        final int cols = cloth.cols, rows = cloth.rows;
        // Grid step as a 0..1 fraction; a single column or row gives 0, and its cells are never
        // visited anyway.
        final float invC = cols > 1 ? 1f / (cols - 1) : 0f, invR = rows > 1 ? 1f / (rows - 1) : 0f;
        // Everything the per-vertex code needs goes into the shared CTX, replacing the previous
        // draw's values.
        CTX.cloth = cloth;
        CTX.prevX = px0;
        CTX.prevY = py0;
        CTX.prevZ = pz0;
        CTX.partial = partial;
        CTX.ox = ox;
        CTX.oy = oy;
        CTX.oz = oz;
        CTX.pose = pose;
        CTX.vc = vc;
        CTX.light = light;
        CTX.overlay = overlay;

        for (int r = 0; r + 1 < rows; r++) {
            // Row r maps linearly into FACE_V0..FACE_V1; with 11 rows invR = 0.1, so row 0 spans v
            // from 2/32 to 4/32.
            final float v0 = (FACE_V0 + (FACE_V1 - FACE_V0) * (r * invR)) / TEX_H;
            final float v1 = (FACE_V0 + (FACE_V1 - FACE_V0) * ((r + 1) * invR)) / TEX_H;
            for (int c = 0; c + 1 < cols; c++) {
                // Cell corners: i00 is top-left and i01 top-right, with i10 and i11 one row lower.
                final int i00 = r * cols + c, i01 = i00 + 1, i10 = i00 + cols, i11 = i10 + 1;

                // 0 at the outer grid edges, 1 where the two wings meet in the middle.
                final boolean right = (c + 0.5f) * invC > 0.5f;
                // The cell centre decides the wing, so both corners of a cell use the same side.
                // For example, with 5 columns (invC = 0.25), column 1 is left, with t0 = 0.5 and
                // t1 = 1.0.
                final float t0 = wingT(c * invC, right), t1 = wingT((c + 1) * invC, right);
                final float uO0 = (OUTER_U0 + t0 * (OUTER_U1 - OUTER_U0)) / TEX_W;
                final float uO1 = (OUTER_U0 + t1 * (OUTER_U1 - OUTER_U0)) / TEX_W;
                final float uI0 = (INNER_U0 + t0 * (INNER_U1 - INNER_U0)) / TEX_W;
                final float uI1 = (INNER_U0 + t1 * (INNER_U1 - INNER_U0)) / TEX_W;

                // Both faces, offset along the simulated normal.
                face(CTX, i00, uI0, v0, +HALF, +1f);
                face(CTX, i01, uI1, v0, +HALF, +1f);
                face(CTX, i11, uI1, v1, +HALF, +1f);
                face(CTX, i10, uI0, v1, +HALF, +1f);
                // Outer face: it uses the -HALF offset, a negated normal and the reversed corner
                // order, so it shows from the opposite side to the inner face under culling.
                face(CTX, i00, uO0, v0, -HALF, -1f);
                face(CTX, i10, uO0, v1, -HALF, -1f);
                face(CTX, i11, uO1, v1, -HALF, -1f);
                face(CTX, i01, uO1, v0, -HALF, -1f);

                // Edge strips on the side columns and the bottom row, spanning the cloth thickness.
                if (c == 0) edge(CTX, i00, i10, i01, uO0, v0, uO0 + (t0 < 0.5f ? TEX_U : -TEX_U), v1);
                // The right-most cell column gets a strip along its right edge, facing away from
                // i00; U steps one texel toward the wing centre.
                if (c + 2 == cols) edge(CTX, i01, i11, i00, uO1, v0, uO1 + (t1 < 0.5f ? TEX_U : -TEX_U), v1);
                // The bottom strip uses the last texel row of the face region across the cell's
                // outer-face U range.
                if (r + 2 == rows) edge(CTX, i10, i11, i00, uO0, (FACE_V1 - 1) / TEX_H, uO1, FACE_V1 / TEX_H);
            }
        }
    }

    /**
     * Maps a column's grid fraction to the wing's U fraction: 0 at the outer edge of
     * each wing, rising to 1 at the centre where the two wings meet.
     */
    private static float wingT(float s, boolean right) {
        // The left wing scales s in 0..0.5 to 0..1, while the right wing scales 0.5..1 and mirrors
        // it, so s = 0.75 gives 0.5 and s = 1 gives 0.
        float t = right ? 2f * (s - 0.5f) : 2f * s;
        t = Math.max(0f, Math.min(1f, t));
        return right ? 1f - t : t;
    }

    /**
     * Holds draw's arguments, so face, edge and emit need no long parameter lists.
     */
    private static final class Ctx {

        ClothSim cloth;
        float[] prevX, prevY, prevZ;
        float partial;
        float ox, oy, oz;
        PoseStack.Pose pose;
        VertexConsumer vc;
        int light, overlay;
    }

    private static final Ctx CTX = new Ctx();

    /** One vertex of a face, offset {@code sx} along the particle normal. */
    private static void face(Ctx k, int i, float u, float v, float sx, float side) {
        k.cloth.normal(i, SCRATCH_NORMAL);
        // With FLIP_NORMALS false, the offset follows the raw normal and only the emitted normal
        // is multiplied by side.
        final float s = FLIP_NORMALS ? side : 1f;
        final float nx = SCRATCH_NORMAL[0] * s, ny = SCRATCH_NORMAL[1] * s, nz = SCRATCH_NORMAL[2] * s;
        emit(k, i, nx * sx, ny * sx, nz * sx, u, v, nx * side, ny * side, nz * side);
    }

    private static final float[] EDGE_DIR = new float[3];

    private static void edge(Ctx k, int a, int b, int inward, float uA, float vA, float uB, float vB) {
        final ClothSim c = k.cloth;
        // The strip normal points from the interior neighbour toward the edge particle, outward
        // across the edge.
        final float dx = c.x[a] - c.x[inward], dy = c.y[a] - c.y[inward], dz = c.z[a] - c.z[inward];
        final float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Coincident particles give no direction, so the strip is skipped.
        if (len < 1e-6f) return;
        EDGE_DIR[0] = dx / len;
        EDGE_DIR[1] = dy / len;
        EDGE_DIR[2] = dz / len;
        final float nx = EDGE_DIR[0], ny = EDGE_DIR[1], nz = EDGE_DIR[2];
        // Corners at -HALF and +HALF along the surface normal, wound both ways so the
        // strip is visible from either side.
        edgeCorner(k, a, -HALF, uA, vA, nx, ny, nz);
        edgeCorner(k, b, -HALF, uB, vB, nx, ny, nz);
        edgeCorner(k, b, +HALF, uB, vB, nx, ny, nz);
        edgeCorner(k, a, +HALF, uA, vA, nx, ny, nz);
        // The same four corners in reverse order form the back side of the strip.
        edgeCorner(k, a, +HALF, uA, vA, nx, ny, nz);
        edgeCorner(k, b, +HALF, uB, vB, nx, ny, nz);
        edgeCorner(k, b, -HALF, uB, vB, nx, ny, nz);
        edgeCorner(k, a, -HALF, uA, vA, nx, ny, nz);
    }

    private static void edgeCorner(Ctx k, int i, float sx, float u, float v, float nx, float ny, float nz) {
        k.cloth.normal(i, SCRATCH_NORMAL);
        // The offset spans the slab thickness along the particle normal, while the emitted normal
        // is the strip's outward direction.
        final float s = FLIP_NORMALS ? -1f : 1f;
        emit(k, i, SCRATCH_NORMAL[0] * s * sx, SCRATCH_NORMAL[1] * s * sx, SCRATCH_NORMAL[2] * s * sx, u, v, nx, ny, nz);
    }

    private static void emit(Ctx k, int i, float sx, float sy, float sz,
                             float u, float v, float nx, float ny, float nz) {
        final ClothSim c = k.cloth;
        // Linear interpolation prev + (cur - prev) * partial, then the model offset and the
        // thickness offset; the prev arrays must cover every particle index.
        final float px = k.prevX[i] + (c.x[i] - k.prevX[i]) * k.partial + k.ox + sx;
        final float py = k.prevY[i] + (c.y[i] - k.prevY[i]) * k.partial + k.oy + sy;
        final float pz = k.prevZ[i] + (c.z[i] - k.prevZ[i]) * k.partial + k.oz + sz;
        // The position goes through the pose matrix and the normal through the pose's normal
        // transform, into the reused scratch vectors.
        final Vector3f pv = k.pose.pose().transformPosition(px, py, pz, SCRATCH_POS);
        final Vector3f nv = k.pose.transformNormal(nx, ny, nz, SCRATCH_NOR);
        k.vc.addVertex(pv.x, pv.y, pv.z, COLOR, u, v, k.overlay, k.light, nv.x, nv.y, nv.z);
    }

    /** Half the cloth thickness; the two faces sit one model pixel (1/16 block) apart. */
    private static final float HALF = 0.5f / 16f;
    /** One texel along u, the width of the side edge strips. */
    private static final float TEX_U = 1f / TEX_W;
}
