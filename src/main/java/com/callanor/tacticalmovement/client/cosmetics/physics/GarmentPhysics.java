/*
 * Draws shirt and pants pieces as simulated cloth, keeping per-avatar wind and per-piece cloth
 * state in static maps. draw checks that the pose matches the avatar, then handles each shown part
 * in one of two ways. On figure meshes it goes through drawFigurePart, which hooks a FigureCloth
 * into BodyRig's mesh drawing. Otherwise it uses a SkinCloth tube: profile sets its limits on
 * rebuild, rest computes target nodes from the pose, the sim snaps or steps, and emit writes
 * quads. Positions are held relative to a floored origin near the avatar, and sweep drops state
 * left unused for 20 seconds.
 */
package com.callanor.tacticalmovement.client.cosmetics.physics;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.callanor.tacticalmovement.client.cosmetics.Clothing;
import com.callanor.tacticalmovement.client.cosmetics.ClothingModel;
import com.callanor.tacticalmovement.client.cutscene.body.BodyRig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.equipment.EquipmentAsset;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Simulated shirts (torso and two sleeves) and pants (waist and two legs).
 * Each piece is a {@link SkinCloth} tube built around the body rig and stepped
 * every frame with per-avatar wind; on figure meshes the cloth is handed to
 * {@link FigureCloth} instead.
 */
public final class GarmentPhysics {
    /** Grid spacing in texture pixels. */
    private static final float STEP_PIXELS = 1.5f;
    /** Inflate of the pants waist when a shirt is worn over it. */
    private static final float PANTS_UNDER_SHIRT_INFLATE = 0.1f;

    /** Damping of leg cloth relative to the body. */
    private static final float LEG_RELATIVE_DAMPING = 30f;
    /** Scale on the drift limits of leg cloth. */
    private static final float LEG_FIT = 0.7f;
    /** Pause after which the cloth snaps back to rest. */
    private static final long GAP_NS = 250_000_000L;
    /**
     * State not used for this long is dropped.
     */
    private static final long FORGET_NS = 20_000_000_000L;
    /**
     * Each entry gives the body part, fit piece, arm flag, box width and depth in pixels, texture
     * origin, and its index into draw's show array.
     */
    private static final Part[] SHIRT = {
            new Part(BodyRig.GarmentPart.TORSO, GarmentFit.Piece.SHIRT_TORSO, false, 8f, 4f, 16f, 16f, 1),
            new Part(BodyRig.GarmentPart.ARM_R, GarmentFit.Piece.SLEEVE, true, 4f, 4f, 40f, 16f, 2),
            new Part(BodyRig.GarmentPart.ARM_L, GarmentFit.Piece.SLEEVE, true, 4f, 4f, 40f, 16f, 3)};
    private static final Part[] PANTS = {
            new Part(BodyRig.GarmentPart.TORSO, GarmentFit.Piece.PANTS_WAIST, false, 8f, 4f, 16f, 16f, 1),
            new Part(BodyRig.GarmentPart.LEG_R, GarmentFit.Piece.PANTS_LEG, false, 4f, 4f, 0f, 16f, 4),
            new Part(BodyRig.GarmentPart.LEG_L, GarmentFit.Piece.PANTS_LEG, false, 4f, 4f, 0f, 16f, 5)};
    /**
     * Tubes keyed by avatar id, clothing piece, body part, fit, asset and width; a changed width or
     * asset makes a new key, and the old tube is left for sweep.
     */
    private static final Map<String, Tube> TUBES = new HashMap<>();
    /**
     * Wind per avatar id, shared by every piece that avatar wears.
     */
    private static final Map<Integer, Air> AIR = new HashMap<>();
    // Scratch matrices for the current pose.
    private static final Matrix4f M = new Matrix4f();
    /**
     * These statics and the arrays below are scratch shared across calls, so they hold values only
     * within one draw call.
     */
    private static final Matrix3f M3 = new Matrix3f();

    private GarmentPhysics() {
    }

    /**
     * Si este avatar lleva ropa simulable.
     */
    public static boolean wearsCloth(AvatarRenderState state, boolean shirt) {
        // Only a chest item counts for the shirt, and only a legs item for the pants, and only
        // when that item has a clothing asset.
        return ClothCloaks.enabled && !state.isSpectator
                && Clothing.asset(shirt ? state.chestEquipment : state.legsEquipment) != null;
    }

    /**
     * Draws the shirt or pants pieces as simulated cloth. {@code show[1]}=torso,
     * {@code [2]}=right arm, {@code [3]}=left arm, {@code [4]}=right leg,
     * {@code [5]}=left leg.
     *
     * @return {@code true} if the garment was drawn as cloth.
     */
    public static boolean draw(PoseStack.Pose pose, VertexConsumer vc, BodyRig.Joints j, boolean[] show,
                               ClothingModel model, int light, int overlay, int color) {
        ClothingModel.Piece piece = model.piece();
        AvatarRenderState state = model.posedFor();
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Any false return leaves the caller to draw the garment another way.
        if (!ClothCloaks.enabled || (piece != ClothingModel.Piece.SHIRT && piece != ClothingModel.Piece.PANTS)
                || state == null || level == null || state.isSpectator) {
            return false;
        }
        Vec3 cam = mc.gameRenderer.mainCamera().position();
        M.set(pose.pose());
        // The pose translation is camera-relative, so adding the camera position below gives a
        // world point to compare with the avatar's position, taken at 40% of its box height,
        // within 1.5 blocks per axis.
        M.transformPosition((float) j.pelvis.x, (float) j.pelvis.y, (float) j.pelvis.z, V);
        // Only when the pose belongs to this avatar's position.
        if (Math.abs(V.x + cam.x - state.x) > 1.5
                || Math.abs(V.y + cam.y - (state.y + state.boundingBoxHeight * 0.4)) > 1.5
                || Math.abs(V.z + cam.z - state.z) > 1.5) {
            return false;
        }
        // M and N must hold this pose before rest runs for any part.
        N.set(pose.normal());
        boolean shirt = piece == ClothingModel.Piece.SHIRT;
        ResourceKey<EquipmentAsset> asset = Clothing.asset(shirt ? state.chestEquipment : state.legsEquipment);
        GarmentCloth.Garment garment = GarmentCloth.garment(asset);
        long now = System.nanoTime();
        Air air = air(mc, level, state, now);
        boolean fig = Figure.active(state);
        for (Part part : shirt ? SHIRT : PANTS) {
            // Part.show values run 1 to 5, so show needs at least six entries.
            if (!show[part.show()]) {
                continue;
            }
            if (fig && BodyRig.meshShape != null) {
                drawFigurePart(pose, vc, j, state, piece, part, shirt, asset, garment, air, cam, now, light, overlay,
                        color);
                continue;
            }
            // Arm width comes from the joints, so slim and wide arms get different tubes.
            float gw = part.arm() ? j.armWidth : part.w();
            // Cross-sections of the body part this piece wraps, 13 floats each.
            float[] sections = BodyRig.garmentSections(j, part.body());
            int n = sections.length / GarmentSurface.STRIDE;
            int cols = GarmentSurface.cols(part.w(), part.d(), STEP_PIXELS);
            int rows = GarmentSurface.rows(sections, n, STEP_PIXELS);
            // Width is part of the key so a width change rebuilds instead of reusing a mismatched
            // grid.
            String key = state.id + ":" + piece + ":" + part.body() + ":" + garment.fit() + ":" + asset + ":" + gw;
            Tube t = TUBES.get(key);
            // New piece or changed shape: rebuild and reprofile.
            if (t == null || t.cols != cols || t.rows != rows || t.sections != n) {
                t = new Tube(cols, rows, n);
                TUBES.put(key, t);
                for (int r = 0; r < rows; r++) {
                    // Row distances are measured from row 0, so the first row is always 0 and the
                    // last is the part length used by profile.
                    t.rowPx[r] = GarmentSurface.rowPixels(sections, n, rows, r)
                            - GarmentSurface.rowPixels(sections, n, rows, 0);
                }
                profile(t, part, garment);
                // This scaling happens only when a tube is built, so each new tube gets ×0.7
                // exactly once, on top of the profile.
                if (part.body() == BodyRig.GarmentPart.LEG_R || part.body() == BodyRig.GarmentPart.LEG_L) {
                    // Legs: damp motion relative to the body and allow less drift.
                    t.sim.relativeDamping = LEG_RELATIVE_DAMPING;
                    for (int i = 0; i < t.sim.maxDist.length; i++) {
                        t.sim.maxDist[i] *= LEG_FIT;
                    }
                }
                GarmentSurface.corners(cols, part.w(), part.d(), t.corners);
            }
            // Re-anchor the local origin when first placed or far away.
            if (!t.placed || Math.abs(t.ox - state.x) > 32 || Math.abs(t.oy - state.y) > 32
                    || Math.abs(t.oz - state.z) > 32) {
                // Flooring keeps node coordinates small floats near the origin; moving more than
                // 32 blocks re-anchors and forces a snap, since old positions are relative to the
                // previous origin.
                t.ox = Math.floor(state.x);
                t.oy = Math.floor(state.y);
                t.oz = Math.floor(state.z);
                t.placed = false;
            }
            // The pants waist under a worn shirt uses a fixed 0.1 inflate instead of the piece's
            // own.
            float inflate = !shirt && part.body() == BodyRig.GarmentPart.TORSO
                    && wearsCloth(state, true)
                    ? PANTS_UNDER_SHIRT_INFLATE : piece.inflate;
            // The targets are recomputed every frame, even when the sim does not step.
            rest(t, sections, n, gw, part, inflate, cam, fig, STEP_PIXELS);
            // After a long pause, snap back to rest instead of simulating the jump.
            if (t.placed && now - t.lastStep > GAP_NS) {
                t.placed = false;
            }
            if (!t.placed) {
                t.sim.snap();
                t.placed = true;
                t.lastStep = now;
            } else if (now - t.lastStep > 1_000_000L) {
                // Steps are skipped until at least 1 ms has passed; dt is capped at 0.05 s, so a
                // 16.7 ms frame steps 0.0167 s and a 100 ms frame steps only 0.05 s.
                float dt = Math.min(0.05f, (now - t.lastStep) / 1_000_000_000f);
                t.lastStep = now;
                t.sim.step(dt, air.wind);
            }
            emit(t, sections, n, part, cam, vc, light, overlay, color);
        }
        // The method returns true once the checks pass, even when show hides every part.
        sweep(now);
        return true;
    }

    /**
     * Figure cloth state per avatar and garment piece.
     */
    private static final Map<String, FigureCloth> FIGURE = new HashMap<>();

    /**
     * Draws one part on a figure mesh; the cloth is attached through BodyRig.cloth only while the
     * mesh is drawn, and is then stepped with this frame's transforms.
     */
    private static void drawFigurePart(PoseStack.Pose pose, VertexConsumer vc, BodyRig.Joints j,
                                       AvatarRenderState state, ClothingModel.Piece piece, Part part, boolean shirt,
                                       ResourceKey<EquipmentAsset> asset,
                                       GarmentCloth.Garment garment, Air air, Vec3 cam, long now, int light,
                                       int overlay, int color) {
        boolean torso = part.body() == BodyRig.GarmentPart.TORSO;
        boolean right = part.body() == BodyRig.GarmentPart.ARM_R || part.body() == BodyRig.GarmentPart.LEG_R;
        FigureCloth fc = null;
        // Pants legs on male figures are drawn without cloth.
        boolean maleLeg = !shirt && !torso && BodyRig.meshShape instanceof Figure.Shape shape && shape.male();
        // Cloth is only used at detail 0, for shirt pieces and pants legs; the pants waist and
        // male pants legs draw as plain mesh.
        if (BodyRig.detail == 0 && (shirt || !torso) && !maleLeg) {
            float aw = j.armWidth;
            // Arm width enters the key only for arm parts, and every other part uses 0.
            String key = state.id + ":" + piece + ":" + part.body() + ":" + garment.fit() + ":" + asset + ":"
                    + (part.arm() ? aw : 0f);
            fc = FIGURE.get(key);
            if (fc == null) {
                int hem = 0;
                float stiffness = 0.5f;
                // HEM entries set the shirt torso's hem and stiffness, and any other type sets the
                // pants legs'; the last match wins, with defaults of 0 and 0.5.
                for (GarmentCloth.Part p : garment.parts()) {
                    boolean mine = p.type() == GarmentCloth.Type.HEM
                            ? part.piece() == GarmentFit.Piece.SHIRT_TORSO
                            : part.piece() == GarmentFit.Piece.PANTS_LEG;
                    if (mine) {
                        hem = p.length();
                        stiffness = p.stiffness();
                    }
                }
                // Perimeter of the wrapped box: 2·(8+4)=24 for the torso, 2·(3+4)=14 for a 3-pixel
                // arm.
                float perimeter = 2f * ((part.arm() ? aw : part.w()) + part.d());
                fc = new FigureCloth(
                        part.piece(), garment.fit(), stiffness, hem, perimeter, 12f);
                FIGURE.put(key, fc);
            }
            // Reset after a move, a re-anchor or a long pause.
            if (!fc.placed || Math.abs(fc.ox - state.x) > 32 || Math.abs(fc.oy - state.y) > 32
                    || Math.abs(fc.oz - state.z) > 32 || now - fc.lastStep > GAP_NS) {
                // The reset covers a first use, a jump of more than 32 blocks and a pause longer
                // than GAP_NS; forget clears the old state before the re-place below.
                fc.ox = Math.floor(state.x);
                fc.oy = Math.floor(state.y);
                fc.oz = Math.floor(state.z);
                fc.placed = false;
                fc.forget();
            }
            // Pose-to-world rotation, its inverse and the normal matrix, column by column.
            Matrix4f m = pose.pose();
            m.get3x3(M3);
            // All three arrays use the same nine-entry order m00, m10, m20, m01 …, so FigureCloth
            // reads them consistently.
            P2W[0] = M3.m00();
            P2W[1] = M3.m10();
            P2W[2] = M3.m20();
            P2W[3] = M3.m01();
            P2W[4] = M3.m11();
            P2W[5] = M3.m21();
            P2W[6] = M3.m02();
            P2W[7] = M3.m12();
            P2W[8] = M3.m22();
            M3.invert();
            W2P[0] = M3.m00();
            W2P[1] = M3.m10();
            W2P[2] = M3.m20();
            W2P[3] = M3.m01();
            W2P[4] = M3.m11();
            W2P[5] = M3.m21();
            W2P[6] = M3.m02();
            W2P[7] = M3.m12();
            W2P[8] = M3.m22();
            Matrix3f nm = pose.normal();
            NRM[0] = nm.m00();
            NRM[1] = nm.m10();
            NRM[2] = nm.m20();
            NRM[3] = nm.m01();
            NRM[4] = nm.m11();
            NRM[5] = nm.m21();
            NRM[6] = nm.m02();
            NRM[7] = nm.m12();
            NRM[8] = nm.m22();
            // A singular pose cannot be inverted: draw without cloth.
            for (float value : W2P) {
                if (!Float.isFinite(value)) {
                    fc = null;
                    break;
                }
            }
        }
        if (fc != null) {
            // prepare must run before the mesh draw, which reads the cloth through BodyRig.cloth.
            fc.prepare(W2P);
            BodyRig.cloth = fc;
        }
        try {
            if (torso) {
                BodyRig.drawMeshLayer(pose, vc, j, piece.torso, !shirt, light, overlay, color);
            } else if (shirt) {
                BodyRig.drawMeshSleeve(pose, vc, j, right, piece.limbs, light, overlay, color);
            } else {
                BodyRig.drawMeshLeg(pose, vc, j, right, piece.limbs, light, overlay, color);
            }
        } finally {
            // Clearing in finally keeps a failed draw from leaving this cloth attached to the next
            // mesh.
            BodyRig.cloth = null;
        }
        if (fc == null) {
            return;
        }
        Matrix4f m = pose.pose();
        // The pose translation plus the camera minus the origin gives the translation relative to
        // the cloth's own origin.
        float tx = (float) (m.m30() + (cam.x - fc.ox));
        float ty = (float) (m.m31() + (cam.y - fc.oy));
        float tz = (float) (m.m32() + (cam.z - fc.oz));
        if (!fc.placed) {
            // First frame: place the cloth at rest.
            fc.placed = true;
            fc.lastStep = now;
            // The first frame places the cloth at rest with dt 0; later frames step at most 0.05
            // s, as for tubes.
            fc.finish(P2W, tx, ty, tz, NRM, true, 0f, air.wind);
        } else if (now - fc.lastStep > 1_000_000L) {
            float dt = Math.min(0.05f, (now - fc.lastStep) / 1_000_000_000f);
            fc.lastStep = now;
            fc.finish(P2W, tx, ty, tz, NRM, false, dt, air.wind);
        }
    }

    private static final Matrix3f N = new Matrix3f();
    private static final org.joml.Vector3f V = new org.joml.Vector3f();
    private static final float[] NORMAL = new float[3];
    /**
     * W2P holds the inverse rotation, P2W the pose rotation and NRM the normal matrix.
     */
    private static final float[] W2P = new float[9];
    private static final float[] P2W = new float[9];
    private static final float[] NRM = new float[9];
    // Offset from the simulation origin to camera space (origin - cam).
    private static float offX, offY, offZ;

    /**
     * Same hem and stiffness selection as drawFigurePart, then the shared per-row profile over the
     * tube's own row distances.
     */
    private static void profile(Tube t, Part part, GarmentCloth.Garment garment) {
        int hem = 0;
        float stiffness = 0.5f;
        for (GarmentCloth.Part p : garment.parts()) {
            boolean mine = p.type() == GarmentCloth.Type.HEM
                    ? part.piece() == GarmentFit.Piece.SHIRT_TORSO
                    : part.piece() == GarmentFit.Piece.PANTS_LEG;
            if (mine) {
                hem = p.length();
                stiffness = p.stiffness();
            }
        }
        float length = t.rowPx[t.rows - 1];
        GarmentFit.profile(part.piece(), garment.fit(), stiffness, hem, length, t.cols, t.rows, t.rowPx,
                t.sim.maxDist, t.sim.spring);
    }

    /**
     * Rest position of every node of the tube in the current pose:
     * {@code model mesh → render pose → world relative to the simulation
     * origin}. Las normales son solo rotación.
     */
    private static void rest(Tube t, float[] sections, int n, float gw, Part part, float inflate, Vec3 cam,
                             boolean figure, float step) {
        t.inflate = inflate;
        // Builds the model-space nodes and normals for the current sections, then maps each one to
        // the sim frame.
        GarmentSurface.build(sections, n, gw, part.w(), part.d(), part.u0(), part.v0(), inflate, t.cols,
                t.rows, t.mx, t.my, t.mz, t.mnx, t.mny, t.mnz);
        SkinCloth s = t.sim;
        for (int i = 0; i < t.mx.length; i++) {
            M.transformPosition(t.mx[i], t.my[i], t.mz[i], V);
            // Pose output is camera-relative; adding the camera position and subtracting the
            // origin gives coordinates relative to the floored origin.
            s.tx[i] = (float) (V.x + (cam.x - t.ox));
            s.ty[i] = (float) (V.y + (cam.y - t.oy));
            s.tz[i] = (float) (V.z + (cam.z - t.oz));
            // Normals are normalized after the normal matrix, since it may scale them.
            N.transform(t.mnx[i], t.mny[i], t.mnz[i], V).normalize();
            s.nx[i] = V.x;
            s.ny[i] = V.y;
            s.nz[i] = V.z;
        }
    }

    /**
     * Emits the simulated tube as quads, then its two end caps.
     */
    private static void emit(Tube t, float[] sections, int n, Part part, Vec3 cam, VertexConsumer vc,
                             int light, int overlay, int color) {
        SkinCloth s = t.sim;
        // Set before any vertex call, which adds it to bring sim positions back to camera-relative
        // space.
        offX = (float) (t.ox - cam.x);
        offY = (float) (t.oy - cam.y);
        offZ = (float) (t.oz - cam.z);
        int cols = t.cols;
        // One quad per cell between row r and r+1; the last column wraps to column 0 through the
        // modulo, closing the tube.
        for (int r = 0; r + 1 < t.rows; r++) {
            for (int c = 0; c < cols; c++) {
                int c1 = (c + 1) % cols;
                GarmentSurface.cellUv(c, r, cols, t.rows, sections, n, part.w(), part.d(),
                        part.u0(), part.v0(), t.uv);
                vertex(s, r * cols + c, cam, t.uv[0], t.uv[1], vc, light, overlay, color);
                vertex(s, r * cols + c1, cam, t.uv[2], t.uv[3], vc, light, overlay, color);
                vertex(s, (r + 1) * cols + c1, cam, t.uv[4], t.uv[5], vc, light, overlay, color);
                vertex(s, (r + 1) * cols + c, cam, t.uv[6], t.uv[7], vc, light, overlay, color);
            }
        }
        // End caps using the box UV layout (top, then bottom).
        int[] corners = t.corners;
        float u0 = part.u0(), v0 = part.v0(), w = part.w(), d = part.d();
        // The top cap uses row-0 corners in reverse order and the bottom cap uses last-row corners
        // in forward order, so the two caps wind opposite ways.
        vertex(s, corners[3], cam, u0 + d, v0, vc, light, overlay, color);
        vertex(s, corners[2], cam, u0 + d + w, v0, vc, light, overlay, color);
        vertex(s, corners[1], cam, u0 + d + w, v0 + d, vc, light, overlay, color);
        vertex(s, corners[0], cam, u0 + d, v0 + d, vc, light, overlay, color);
        // Index of the first node in the last row, which the bottom-cap corners are offset by.
        int base = (t.rows - 1) * cols;
        vertex(s, base + corners[0], cam, u0 + d + w, v0, vc, light, overlay, color);
        vertex(s, base + corners[1], cam, u0 + d + 2 * w, v0, vc, light, overlay, color);
        vertex(s, base + corners[2], cam, u0 + d + 2 * w, v0 + d, vc, light, overlay, color);
        vertex(s, base + corners[3], cam, u0 + d + w, v0 + d, vc, light, overlay, color);
    }

    private static void vertex(SkinCloth s, int i, Vec3 cam, float u, float v, VertexConsumer vc,
                               int light, int overlay, int color) {
        s.normal(i, NORMAL);
        // It draws the sim's drawn positions, not the rest targets, and divides texel UVs by 64
        // and 32 to get 0..1 coordinates.
        vc.addVertex(s.drawX[i] + offX, s.drawY[i] + offY, s.drawZ[i] + offZ, color,
                u / 64f, v / 32f, overlay, light, NORMAL[0], NORMAL[1], NORMAL[2]);
    }

    private static Air air(Minecraft mc, ClientLevel level, AvatarRenderState state, long now) {
        // lastSeen is refreshed on every call so sweep keeps wind for avatars still being drawn.
        Air a = AIR.computeIfAbsent(state.id, id -> new Air());
        a.lastSeen = now;
        if (now - a.lastUpdate > 1_000_000L) {
            // The first update uses 0.016 s; later ones use the elapsed time capped at 0.05 s, and
            // updates within 1 ms are skipped.
            float dt = a.lastUpdate == 0 ? 0.016f : Math.min(0.05f, (now - a.lastUpdate) / 1_000_000_000f);
            a.lastUpdate = now;
            ClothCloaks.weather(mc, level, state, a.wind, a.in, dt);
        }
        return a;
    }

    private static void sweep(long now) {
        // Runs at most once every 5 seconds; lastSweep records the last run.
        if (now - lastSweep < 5_000_000_000L) {
            return;
        }
        lastSweep = now;
        Iterator<Air> ai = AIR.values().iterator();
        while (ai.hasNext()) {
            // Entries not seen or stepped for 20 seconds are removed from all three maps.
            if (now - ai.next().lastSeen > FORGET_NS) {
                ai.remove();
            }
        }
        Iterator<Map.Entry<String, Tube>> ti = TUBES.entrySet().iterator();
        while (ti.hasNext()) {
            if (now - ti.next().getValue().lastStep > FORGET_NS) {
                ti.remove();
            }
        }
        Iterator<Map.Entry<String, FigureCloth>> fi = FIGURE.entrySet().iterator();
        while (fi.hasNext()) {
            if (now - fi.next().getValue().lastStep > FORGET_NS) {
                fi.remove();
            }
        }
    }

    private static long lastSweep;

    /**
     * Drops all cloth and wind state.
     */
    public static void clear() {
        // After this, the next draw rebuilds every tube and snaps it to rest.
        TUBES.clear();
        FIGURE.clear();
        AIR.clear();
    }

    /**
     * Per-piece cloth: the sim, its grid size and section count used to detect shape changes,
     * rest-mesh buffers, and the origin and timing used for re-anchoring and snapping.
     */
    private static final class Tube {
        final SkinCloth sim;
        final int cols, rows, sections;
        // Model-space rest mesh and normals.
        final float[] mx, my, mz, mnx, mny, mnz;
        // Row distances in pixels from the first row.
        final float[] rowPx;
        // Reused emit scratch (zero garbage per frame).
        final float[] uv = new float[8];
        final int[] corners = new int[4];
        long lastStep;
        boolean placed;
        // Simulation origin (floored avatar position).
        double ox, oy, oz;
        float inflate;

        Tube(int cols, int rows, int sections) {
            this.cols = cols;
            this.rows = rows;
            this.sections = sections;
            sim = new SkinCloth(cols, rows, true);
            // Every per-node buffer holds cols*rows entries, indexed r*cols+c like the sim arrays.
            int n = cols * rows;
            mx = new float[n];
            my = new float[n];
            mz = new float[n];
            mnx = new float[n];
            mny = new float[n];
            mnz = new float[n];
            rowPx = new float[rows];
        }
    }

    /**
     * Per-avatar wind and its inputs, updated by ClothCloaks.weather; lastUpdate limits the update
     * rate and lastSeen drives sweep.
     */
    private static final class Air {
        final ClothWind wind = new ClothWind();
        final ClothWind.Inputs in = new ClothWind.Inputs();
        long lastUpdate, lastSeen;
    }

    /**
     * u0 and v0 are the box's texture origin in pixels; show indexes draw's show array.
     */
    private record Part(BodyRig.GarmentPart body, GarmentFit.Piece piece, boolean arm, float w, float d,
                        float u0, float v0, int show) {
    }

}
