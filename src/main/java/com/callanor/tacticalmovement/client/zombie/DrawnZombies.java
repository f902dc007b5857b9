/*
 * Keeps, per entity id, a rolling second of snapshots of each zombie's bone matrices taken while
 * it renders, and traces rays or impact points against those snapshots. The renderer feeds record,
 * and at picks the snapshot nearest a clock reading. ray, surface and nearest turn a snapshot into
 * a Meet that names the body part and the wound pixel on the struck face. Geometry is worked in
 * each bone's own space by undoing the root yaw-and-scale transform and then the bone matrix. A
 * per-model, per-skin cache of cubes with painted skin pixels limits hits to visible cubes.
 */
package com.callanor.tacticalmovement.client.zombie;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The zombie as <em>drawn</em>, over the last second, part by part.
 *
 * <p>Each zombie's bone transforms are recorded as it is rendered, and rays are then traced
 * against that record rather than against a posture guessed elsewhere.
 */
public final class DrawnZombies {
    // Body part classes a hit is reported as.
    public static final int HEAD = 0, BODY = 1, ARM = 2, LEG = 3;

    /** How long recorded frames are kept; minimum spacing between two recorded frames. */
    private static final long KEEP = 1_000_000_000L, APART = 12_000_000L;

    /** Within this, either side of the round, a record answers for it. */
    private static final long NEAR = 350_000_000L;

    /** One zombie, drawn. Everything a ray needs to be traced against it. */
    public record Frame(
            long at,
            BbModel model,
            Identifier skin,
            /** The bone transforms as drawn. */
            Matrix4f[] bones,
            double x,
            double y,
            double z,
            float bodyRot,
            float size) {}

    /**
     * A ray's answer. {@code part} is {@link #HEAD}, {@link #BODY}, {@link #ARM} or {@link #LEG};
     * {@code face} is the struck face's wound UV rectangle {u, v, width, height}, or null.
     */
    public record Meet(double distance, int part, int u, int v, int[] face) {}

    // Recorded frames per entity id.
    private static final Map<Integer, ArrayDeque<Frame>> HISTORY = new HashMap<>();

    /** Which cubes the skin paints, computed from the pixels once per model and skin. */
    private static final Map<BbModel, Map<Identifier, Set<BbModel.Cube>>> SOLID = new IdentityHashMap<>();

    private DrawnZombies() {}

    public static void register() {
        // Forget a zombie a moment after it stopped being drawn, and forget everything when the
        // world goes.
        ClientTickEvents.END_CLIENT_TICK
                .register(mc -> {
                    // A null level means no world is loaded, so every history and the painted-cube
                    // cache are dropped.
                    if (mc.level == null) {
                        HISTORY.clear();
                        SOLID.clear();
                        return;
                    }
                    // record only trims a history when that zombie is drawn again, so a zombie no
                    // longer drawn keeps its last frames until this sweep, run every 40 game
                    // ticks, finds its newest frame more than 2 s old.
                    if ((mc.level.getGameTime() % 40L) != 0) return;
                    long old = System.nanoTime() - 2_000_000_000L;
                    HISTORY.values().removeIf(d -> d.isEmpty() || d.peekLast().at() < old);
                });
    }

    /** Record a zombie as it is being drawn. */
    static void record(
            int id,
            BbModel model,
            Identifier skin,
            Matrix4f[] bones,
            double x,
            double y,
            double z,
            float bodyRot,
            float size) {
        // Frames are stamped with System.nanoTime, the same clock that at and surface compare
        // against.
        long now = System.nanoTime();
        ArrayDeque<Frame> d = HISTORY.computeIfAbsent(id, k -> new ArrayDeque<>());
        Frame last = d.peekLast();
        // Render frames can be far closer together than anything worth answering; keep the shape
        // of the motion, not every frame it was drawn in.
        if (last != null && now - last.at() < APART) return;
        // The frame keeps the bones array reference, so a later change to that array changes this
        // frame too. The trim loop below always finds a first element, because the frame just
        // added is never older than KEEP.
        d.addLast(new Frame(now, model, skin, bones, x, y, z, bodyRot, size));
        while (d.peekFirst().at() < now - KEEP) d.removeFirst();
    }

    /** What was drawn for {@code id} closest to the clock reading {@code nanos}. */
    public static Frame at(int id, long nanos) {
        // Returns null when the id has no history or when no frame lies within NEAR (350 ms) of
        // nanos.
        ArrayDeque<Frame> d = HISTORY.get(id);
        if (d == null) return null;
        Frame best = null;
        long off = NEAR;
        for (Frame f : d) {
            long o = Math.abs(f.at() - nanos);
            // Frames run oldest to newest and a tie is not skipped, so the newer of two equally
            // near frames wins. For example, frames at 0, 100 and 200 ms queried at 130 ms give
            // offsets 130, 30 and 70, and the 100 ms frame wins.
            if (o > off) continue;
            best = f;
            off = o;
        }
        return best;
    }

    /**
     * Trace {@code o + t·d} against one recorded zombie, nearest part only; nothing beyond
     * {@code max} is considered.
     */
    public static Meet ray(Frame f, Vec3 o, Vec3 d, double max) {
        // The ray is taken into model pixel space: the origin is made relative to the recorded
        // entity position, then origin and direction both go through the inverse root transform.
        Matrix4f rootInv = toWorld(f).invert();
        Vector3f ro = new Vector3f(
                        (float) (o.x - f.x()), (float) (o.y - f.y()), (float) (o.z - f.z()))
                .mulPosition(rootInv);
        // Mapping origin and direction through the same affine inverses keeps the ray parameter t
        // unchanged. So a t found in any bone's space is the distance along d (in blocks when d is
        // unit length) and can be compared with max and across bones.
        Vector3f rd = rootInv.transformDirection(new Vector3f((float) d.x, (float) d.y, (float) d.z));
        // Nearest wins, and only over a cube that paints a face.
        Set<BbModel.Cube> solid = solid(f.model(), f.skin());
        // best starts at max, so only hits nearer than max are kept.
        double best = max;
        BbModel.Cube hit = null;
        int hitBone = -1, hitFace = -1;
        Vector3f at = new Vector3f();
        // Scratch reused across bones and cubes.
        Vector3f origin = new Vector3f(), dir = new Vector3f();
        Matrix4f inverse = new Matrix4f();
        // entry receives enter's output: the entry t and the entered face index.
        float[] entry = new float[2];
        for (int b = 0; b < f.bones().length; b++) {
            List<BbModel.Cube> cubes = f.model().bones.get(b).cubes;
            // Bones with no cubes, or whose 3x3 part is near singular, are skipped.
            if (cubes.isEmpty() || Math.abs(f.bones()[b].determinant3x3()) < 1e-6f) continue;
            // Singular bones were skipped above, so this inverse exists.
            f.bones()[b].invert(inverse);
            inverse.transformPosition(ro, origin);
            inverse.transformDirection(rd, dir); // ray origin / direction in bone space
            for (BbModel.Cube c : cubes) {
                if (!solid.contains(c)) continue;
                // Only a strictly nearer entry replaces the current hit, so on equal t the earlier
                // bone and cube win.
                if (!enter(origin, dir, c, entry) || entry[0] >= best) continue;
                best = entry[0];
                hit = c;
                hitBone = b;
                // Face numbering follows enter: 0 z0, 1 x1, 2 z1, 3 x0, 4 y1, 5 y0.
                hitFace = (int) entry[1];
                // at is the hit point in the bone's cube coordinates, which meet needs to place
                // the wound pixel.
                at.set(dir).mul(entry[0]).add(origin);
            }
        }
        if (hit == null) return null;
        return meet(best, f.model().bones.get(hitBone).name, hit, hitFace, at);
    }

    /**
     * The surface a projectile that arrived at {@code at} moving along {@code dir} struck in one
     * recorded zombie. Traces a short ray through the impact point against each recorded frame,
     * newest first, and falls back to the nearest surface of the newest frame.
     */
    public static Meet surface(int id, Vec3 at, Vec3 dir) {
        // Returns null when no frames are recorded for this id.
        ArrayDeque<Frame> d = HISTORY.get(id);
        if (d == null || d.isEmpty()) return null;
        // A near-zero direction cannot be normalised, so it goes straight to the nearest-surface
        // fallback.
        if (dir.lengthSqr() > 1e-6) {
            Vec3 u = dir.normalize();
            Meet best = null;
            double off = 0.25; // metres
            // Newest first: prefer where the zombie is now.
            for (Frame f : (Iterable<Frame>) d::descendingIterator) {
                // Start 1.2 m back along the flight; a surface about 1.2 m in is at the impact point.
                Meet m = ray(f, at.subtract(u.scale(1.2)), u, 2.4);
                // A hit counts only within 0.25 m of the impact point along the flight, and the
                // closest such hit across frames is kept. For example, 1.15 gives an offset of
                // 0.05; a later frame at 1.205 (0.005) replaces it and ends the search, since that
                // is under 0.01.
                if (m != null && Math.abs(m.distance() - 1.2) < off) {
                    best = m;
                    off = Math.abs(m.distance() - 1.2);
                    if (off < 0.01) break;
                }
            }
            // nearest returns null when no painted cube lies within 0.6 blocks of the point, so
            // this method may still answer null.
            if (best != null) return best;
        }
        // No ray matched the impact point: take the nearest surface of the latest pose.
        return nearest(d.peekLast(), at);
    }

    /** Nearest point on a painted cube of one recorded zombie. */
    private static Meet nearest(Frame f, Vec3 at) {
        // Unlike ray, this maps points through the full root-times-bone matrix and back, so
        // distances are in blocks; best starts as a 0.6 block cutoff.
        Matrix4f world = toWorld(f);
        Set<BbModel.Cube> solid = solid(f.model(), f.skin());
        Vector3f p0 = new Vector3f(
                (float) (at.x - f.x()), (float) (at.y - f.y()), (float) (at.z - f.z()));
        double best = 0.6;
        Meet found = null;
        Matrix4f m = new Matrix4f(), inv = new Matrix4f();
        Vector3f p = new Vector3f(), q = new Vector3f();
        for (int b = 0; b < f.bones().length; b++) {
            List<BbModel.Cube> cubes = f.model().bones.get(b).cubes;
            if (cubes.isEmpty() || Math.abs(f.bones()[b].determinant3x3()) < 1e-6f) continue;
            // Root transform followed by the bone's own.
            world.mul(f.bones()[b], m);
            // m is the root transform times the bone matrix, so its inverse takes the impact point
            // into the cube's own coordinates.
            m.invert(inv);
            inv.transformPosition(p0, p);
            for (BbModel.Cube c : cubes) {
                if (!solid.contains(c)) continue;
                // Clamping to the box gives the cube's closest point to p. When p is inside, that
                // is p itself, which is why it is snapped to a face below.
                q.set(
                        Math.max(c.x0, Math.min(c.x1, p.x)),
                        Math.max(c.y0, Math.min(c.y1, p.y)),
                        Math.max(c.z0, Math.min(c.z1, p.z)));
                // Snap the clamped point onto the cube face it is closest to.
                float[] edge = {q.z - c.z0, c.x1 - q.x, c.z1 - q.z, q.x - c.x0, c.y1 - q.y, q.y - c.y0};
                int face = 0;
                // edge holds the distance to each face in enter's face numbering; on a tie the
                // lower index wins.
                for (int e = 1; e < 6; e++) if (edge[e] < edge[face]) face = e;
                switch (face) {
                    case 0 -> q.z = c.z0;
                    case 1 -> q.x = c.x1;
                    case 2 -> q.z = c.z1;
                    case 3 -> q.x = c.x0;
                    case 4 -> q.y = c.y1;
                    default -> q.y = c.y0;
                }
                // The snapped point is mapped back by m, so the distance is measured in world
                // units against the original point.
                Vector3f back = m.transformPosition(q, new Vector3f());
                double d = back.distance(p0);
                if (d < best) {
                    best = d;
                    // The Meet distance here is how far the impact point lies from the surface,
                    // not a distance along a ray.
                    found = meet(d, f.model().bones.get(b).name, c, face, q);
                }
            }
        }
        return found;
    }

    /** The transform above the bones: body yaw and the 1/16 of pixel space. */
    private static Matrix4f toWorld(Frame f) {
        // JOML applies the scale before the yaw. A cube 16 units wide on a size 1 zombie therefore
        // spans one block, and a body rotation of 180 gives no rotation.
        return new Matrix4f().rotationY((float) Math.toRadians(180 - f.bodyRot())).scale(f.size() / 16f);
    }

    /** Slab test; {@code out} = {t, entered face}. */
    private static boolean enter(Vector3f o, Vector3f d, BbModel.Cube c, float[] out) {
        float[] from = {c.x0, c.y0, c.z0}, to = {c.x1, c.y1, c.z1};
        // The face the ray enters each axis on: moving +x enters -x side (3), etc.
        int[][] face = {{3, 1}, {5, 4}, {0, 2}};
        // t0 starts at 0, so a cube wholly behind the origin fails, and one around the origin
        // gives t 0.
        double t0 = 0, t1 = Double.MAX_VALUE;
        int entered = -1;
        for (int a = 0; a < 3; a++) {
            float dd = d.get(a);
            float oo = o.get(a);
            // A ray parallel to an axis misses unless its origin lies inside that slab.
            if (Math.abs(dd) < 1e-9f) {
                if (oo < from[a] || oo > to[a]) return false;
                continue;
            }
            // Example: an origin at x -2 moving +1 into a cube spanning x 0 to 4 gives s0 2 and s1
            // 6, so entry is at t 2 on face 3 and exit is at most 6.
            double s0 = (from[a] - oo) / dd, s1 = (to[a] - oo) / dd;
            // Only a later entry changes the entered face, so the face reported is on the axis the
            // ray enters last.
            if (Math.min(s0, s1) > t0) {
                t0 = Math.min(s0, s1);
                entered = face[a][dd > 0 ? 0 : 1];
            }
            t1 = Math.min(t1, Math.max(s0, s1));
            if (t0 > t1) return false;
        }
        // A ray starting inside the cube meets it at t = 0.
        out[0] = (float) t0;
        // A start inside the cube leaves entered at -1, which is reported as face 0.
        out[1] = entered < 0 ? 0 : entered;
        return true;
    }

    /**
     * Checks run in order: hi_head or jaw is HEAD before any suffix test, and a name ending in arm
     * is ARM before the leg suffixes.
     */
    private static Meet meet(double distance, String bone, BbModel.Cube c, int face, Vector3f at) {
        int part =
                bone.equals("hi_head") || bone.equals("jaw")
                    ? HEAD
                    : bone.endsWith("arm") || bone.endsWith("_hand")
                                    ? ARM
                                    : bone.endsWith("_leg")
                                            || bone.endsWith("_shin")
                                            || bone.endsWith("_foot")
                                            || bone.endsWith("_wound")
                                    ? LEG
                                    : BODY;
        // Without a wound rectangle on this face, the hit still reports its part but no pixel.
        float[] r = c.woundUv[face];
        if (r == null) return new Meet(distance, part, 0, 0, null);
        // Where on the face the point lies: ZombieModel.CORNERS gives the face's corners in UV
        // order, so corner 0 to corner 1 runs along u and corner 0 to corner 3 runs down v.
        int[][] corner = ZombieModel.CORNERS[face];
        float[][] span = {{c.x0, c.x1}, {c.y0, c.y1}, {c.z0, c.z1}};
        double fx = 0, fy = 0;
        for (int a = 0; a < 3; a++) {
            float u0 = span[a][corner[0][a]], u1 = span[a][corner[1][a]], v1 = span[a][corner[3][a]];
            // fx and fy are the point's fractions along the face's u and v edges, taken on the
            // axis where those corners differ.
            if (u1 != u0) fx = (at.get(a) - u0) / (u1 - u0);
            if (v1 != u0) fy = (at.get(a) - u0) / (v1 - u0);
        }
        // Example: a rectangle from 16,8 to 24,16 gives w 8. fx 0.5 maps to u 20, and fx 1.0
        // clamps to the last column, 23.
        int w = Math.round(r[2] - r[0]), h = Math.round(r[3] - r[1]);
        int u = (int) r[0] + Math.max(0, Math.min(w - 1, (int) Math.floor(fx * w)));
        int v = (int) r[1] + Math.max(0, Math.min(h - 1, (int) Math.floor(fy * h)));
        // face is returned as {u, v, width, height}, not as the stored corners.
        return new Meet(distance, part, u, v, new int[] {(int) r[0], (int) r[1], w, h});
    }

    /**
     * Sets are cached by model identity and skin, including the fallback set when the skin cannot
     * be read. A failed read is therefore not retried until the level goes and SOLID is cleared.
     */
    private static Set<BbModel.Cube> solid(BbModel model, Identifier skin) {
        return SOLID.computeIfAbsent(model, m -> new HashMap<>())
                .computeIfAbsent(skin, s -> {
                    Set<BbModel.Cube> out = Collections.newSetFromMap(new IdentityHashMap<>());
                    NativeImage img = null;
                    try (InputStream in = Minecraft.getInstance().getResourceManager().getResourceOrThrow(s).open()) {
                        img = NativeImage.read(in);
                    } catch (Exception ignored) {}
                    // If the skin cannot be read, every non-glowing cube counts as solid.
                    float k = img == null || model.uvSize.length == 0
                            ? 1f
                            : img.getWidth() / model.uvSize[0];
                    // k converts UV units to texture pixels: a uvSize[0] of 64 on a 128-pixel-wide
                    // skin gives 2. Glowing cubes are never solid.
                    for (BbModel.Bone b : model.bones)
                        for (BbModel.Cube c : b.cubes)
                            if (!c.glowing && (img == null || painted(c, img, k))) out.add(c);
                    // The image is closed once scanned; only the cube set is kept.
                    if (img != null) img.close();
                    return out;
                });
    }

    /** Does any face of this cube have paint on it. */
    private static boolean painted(BbModel.Cube c, NativeImage img, float k) {
        // A face is painted if any pixel in its scaled rectangle, within the image bounds, has
        // alpha of at least 25 out of 255. The rectangle runs from the floor of its low corner to
        // the ceiling of its high one, so uv 0 to 4 with k 2 scans pixels 0 to 7.
        for (int f = 0; f < 6; f++) {
            float[] u = c.uv[f];
            if (u == null) continue;
            if (c.texture[f] != 0) return true; // another texture: trust it is painted
            // The UV rectangle, whichever way round its corners are given.
            for (int py = (int) (Math.min(u[1], u[3]) * k); py < Math.ceil(Math.max(u[1], u[3]) * k); py++)
                for (int px = (int) (Math.min(u[0], u[2]) * k); px < Math.ceil(Math.max(u[0], u[2]) * k); px++)
                    if (px >= 0 && py >= 0 && px < img.getWidth() && py < img.getHeight()
                            && img.getPixel(px, py) >>> 24 >= 25)
                        return true;
        }
        // Reached only when every face is either absent or below the alpha threshold throughout
        // its rectangle.
        return false;
    }

}
