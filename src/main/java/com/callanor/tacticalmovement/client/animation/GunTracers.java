/*
 * Client-side gun fire effects and held-trigger sync. Incoming tracer payloads are turned into
 * timestamped entries in a shared list. Each frame, that list is pruned by lifetime, then copied
 * together with the bounding boxes of shocked entities into a deferred geometry callback. The
 * callback draws everything as camera-facing quads. A separate client-tick hook polls the attack
 * key and reports trigger state to the server. Nothing happens until register() has wired these
 * hooks.
 */
package com.callanor.tacticalmovement.client.animation;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.callanor.tacticalmovement.client.GunItems;
import com.callanor.tacticalmovement.client.zombie.ZombieShock;
import com.callanor.tacticalmovement.network.TracerPayload;
import com.callanor.tacticalmovement.network.TriggerPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelSubmitContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Gun fire visuals. Kind 0 = ballistic tracer, kind 1/2 = jagged lightning bolt,
 * kind 3 = energy ray with impact flash; any other kind falls back to 0. Shocked
 * entities get crackling arcs across their bodies. Everything is drawn with
 * RenderTypes.lightning(). */
public final class GunTracers {

    /**
     * Used both to move the streak head (age * SPEED) and to size the ballistic lifetime, e.g. a
     * 44-block shot takes 0.2 s to arrive.
     */
    private static final double SPEED = 220.0;   // tracer speed, blocks / second
    private static final double STREAK = 3.5;    // visible streak length along the shot
    private static final double GLOW = 0.07;     // lingering glow duration along the shot
    private static final double BOLT = 0.28;     // lightning bolt fade duration
    private static final long FLICKER_MS = 45;   // flicker frame time
    private static final double RAY_SPEED = 70.0;// energy ray travel, blocks / second
    private static final double IMPACT = 0.3;    // energy ray impact flash duration

    /**
     * born is a System.nanoTime() reading, r/g/b are 0..1 channels, and kind is 0..3 after add()
     * clamps it.
     */
    private record Tracer(Vec3 from, Vec3 to, float r, float g, float b, long born, int kind) {}

    /**
     * Filled by add() and pruned in the render hook, oldest entry first; the size check in add()
     * keeps it at no more than 201 entries.
     */
    private static final List<Tracer> TRACERS = new ArrayList<>();

    private GunTracers() {}

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(TracerPayload.TYPE,
                (payload, context) -> add(context.client(), payload));
        ClientTickEvents.END_CLIENT_TICK.register(GunTracers::tickTrigger);
        LevelRenderEvents.COLLECT_SUBMITS.register((LevelSubmitContext ctx) -> {
            Set<Integer> shocked = ZombieShock.shocked();
            // Skips all work on frames with no tracers and no shocked entities.
            if (TRACERS.isEmpty() && shocked.isEmpty()) return;
            long now = System.nanoTime();
            // Ages are converted from nanoseconds to seconds before comparing with life().
            TRACERS.removeIf(t -> (now - t.born) / 1e9 > life(t));
            // Checked again because pruning may have emptied the list.
            if (TRACERS.isEmpty() && shocked.isEmpty()) return;
            Minecraft mc = Minecraft.getInstance();
            Vec3 cam = mc.gameRenderer.mainCamera().position();
            PoseStack ps = ctx.poseStack();
            // Copy the state used by the deferred geometry callback.
            List<Tracer> snapshot = new ArrayList<>(TRACERS);
            // bodies and ids are parallel lists; shocked ids whose entity is not found in the
            // level are skipped in both, so the indices stay aligned.
            List<AABB> bodies = new ArrayList<>();
            List<Integer> ids = new ArrayList<>();
            if (mc.level != null) {
                for (int id : shocked) {
                    Entity e = mc.level.getEntity(id);
                    if (e != null) {
                        bodies.add(e.getBoundingBox());
                        ids.add(id);
                    }
                }
            }
            // The callback reuses the same now as the pruning step, so no entry is drawn past the
            // lifetime it was kept for.
            ctx.submitNodeCollector().submitCustomGeometry(ps, RenderTypes.lightning(),
                    (pose, vc) -> {
                        for (Tracer t : snapshot) draw(t, now, cam, pose, vc);
                        for (int i = 0; i < bodies.size(); i++)
                            crackle(ids.get(i), bodies.get(i), now, cam, pose, vc);
                    });
        });
    }

    private static void add(Minecraft mc, TracerPayload payload) {
        if (mc.level == null) return;
        // The top byte of the color carries the kind and the low 24 bits the RGB. For example,
        // 0x03FF8800 gives kind 3 in orange, while a top byte of 0xFF (255) is above 3 and becomes
        // kind 0.
        int kind = (payload.color() >>> 24) & 0xFF;
        if (kind > 3) kind = 0;
        Vec3 from = new Vec3(payload.fx(), payload.fy(), payload.fz());
        Vec3 to = new Vec3(payload.tx(), payload.ty(), payload.tz());
        // May be null when the shooter is not loaded; the checks below then give mine = false and
        // side = 1.
        Entity shooter = mc.level.getEntity(payload.shooter());
        if (kind == 2) { // drawn straight between the given points, no muzzle offset
            if (TRACERS.size() > 200) TRACERS.remove(0);
            int c = payload.color();
            TRACERS.add(new Tracer(from, to, ((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f,
                    (c & 0xFF) / 255f, System.nanoTime(), 2));
            return;
        }
        // Other shots start at an approximate muzzle point in front of the shooter.
        Vec3 look = to.subtract(from);
        // Zero-length shots are dropped because the direction could not be normalized.
        if (look.lengthSqr() < 1.0e-6) return;
        look = look.normalize();
        Vec3 right = look.cross(new Vec3(0, 1, 0));
        // When the shot is vertical the cross with world up is zero, so the x axis is used
        // instead.
        right = right.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : right.normalize();
        Vec3 up = right.cross(look).normalize();
        // In first person the muzzle follows the hip / aim-down-sights blend.
        boolean mine = shooter == mc.player
                && mc.options.getCameraType() == net.minecraft.client.CameraType.FIRST_PERSON;
        // Left-handed living shooters mirror the sideways muzzle offset.
        int side = shooter instanceof net.minecraft.world.entity.LivingEntity le
                && le.getMainArm() == net.minecraft.world.entity.HumanoidArm.LEFT ? -1 : 1;
        Vec3 muzzle;
        if (mine) {
            // Assuming aim runs from 0 at the hip to 1 aiming down sights, aim 0.5 gives a
            // sideways offset of side * 0.11 and a downward offset of 0.08 + 0.025 = 0.105.
            float aim = com.callanor.tacticalmovement.client.animation.GunFirstPerson.aim();
            muzzle = from.add(look)
                    .add(right.scale(side * 0.22 * (1 - aim)))                     // 0.22 hip, 0 ADS
                    .add(up.scale(-0.16 * (1 - aim) - 0.05 * aim));                // low hip, on-axis ADS
        } else {
            muzzle = from.add(look.scale(0.9)).add(right.scale(side * 0.30))
                    .add(up.scale(-0.20));
        }
        // Very close targets, such as point-blank shots, get no tracer at all.
        if (muzzle.distanceTo(to) < 0.5) return;
        int c = payload.color();
        float r = ((c >> 16) & 0xFF) / 255f;
        float g = ((c >> 8) & 0xFF) / 255f;
        float b = (c & 0xFF) / 255f;
        // Dark ballistic tints fall back to a warm default so the tracer stays visible.
        if (kind == 0 && r + g + b < 1.2f) { r = 1f; g = 0.82f; b = 0.45f; }
        if (TRACERS.size() > 200) TRACERS.remove(0); // cap the number of live tracers
        TRACERS.add(new Tracer(muzzle, to, r, g, b, System.nanoTime(), kind));
    }

    /** Lifetime in seconds. Ray: travel + impact flash. Bolts: fade duration.
     * Ballistic: travel + glow + a short grace period. */
    private static double life(Tracer t) {
        // For example, a 35-block ray lives 0.5 + 0.3 = 0.8 s, while a 22-block ballistic tracer
        // lives 0.1 + 0.07 + 0.05 = 0.22 s.
        return switch (t.kind) {
            case 3 -> t.from.distanceTo(t.to) / RAY_SPEED + IMPACT;
            case 1, 2 -> BOLT;
            default -> t.from.distanceTo(t.to) / SPEED + GLOW + (1.0 / 20.0);
        };
    }

    /**
     * Dispatch: kind 3 is a ray, kinds 1 and 2 are bolts, and kind 0 falls through to the
     * ballistic streak.
     */
    private static void draw(Tracer t, long now, Vec3 cam, PoseStack.Pose pose, VertexConsumer vc) {
        if (t.kind == 3) { // energy ray: travelling projectile + target flash
            ray(t, now, cam, pose, vc);
            return;
        }
        if (t.kind > 0) { // lightning bolt
            bolt(t, now, cam, pose, vc);
            return;
        }
        double age = (now - t.born) / 1e9;
        double len = t.from.distanceTo(t.to);
        Vec3 dir = t.to.subtract(t.from).normalize();
        // Flying streak segment, bright core + hot white center.
        double head = Math.min(len, age * SPEED);
        double tail = Math.max(0.0, head - STREAK);
        if (tail < len) {
            Vec3 a = t.from.add(dir.scale(tail));
            Vec3 b = t.from.add(dir.scale(head));
            // A wide translucent tinted ribbon is drawn under a narrow, nearly opaque near-white
            // one.
            ribbon(vc, pose, cam, a, b, 0.045f, t.r, t.g, t.b, 0.55f);
            ribbon(vc, pose, cam, a, b, 0.015f, 1f, 0.97f, 0.9f, 0.95f);
        }
        // Brief fading glow along the whole shot line.
        if (age < GLOW) {
            // Fades linearly from 1 to 0 over the GLOW window.
            float fade = (float) (1.0 - age / GLOW);
            ribbon(vc, pose, cam, t.from, t.to, 0.02f, t.r, t.g, t.b, 0.25f * fade);
        }
    }

    /** Jagged lightning polyline from muzzle to target with a few short forks,
     * re-randomized every flicker frame while it fades out. */
    private static void bolt(Tracer t, long now, Vec3 cam, PoseStack.Pose pose, VertexConsumer vc) {
        double age = (now - t.born) / 1e9;
        float fade = (float) Math.max(0.0, 1.0 - age / BOLT);
        // Flicker frame index, e.g. 100 ms of age is frame 2. Seeding with born and frame keeps
        // the shape stable within a frame and changes it on the next.
        long frame = (now - t.born) / (FLICKER_MS * 1_000_000L);
        Random rnd = new Random(t.born * 31 + frame);
        // About 20% of frames are drawn at 0.45 alpha, which produces the flicker.
        float alpha = fade * (rnd.nextFloat() < 0.20f ? 0.45f : 1f);
        double len = t.from.distanceTo(t.to);
        if (len < 0.05) return;
        Vec3 dir = t.to.subtract(t.from).normalize();
        // Perpendicular basis for the zigzag offsets.
        Vec3 a = dir.cross(new Vec3(0, 1, 0));
        a = a.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : a.normalize();
        Vec3 b = a.cross(dir).normalize();
        // Segments of about 0.6 blocks (at least 4); the sine envelope keeps both ends
        // fixed, and the jag amplitude grows with range up to 0.6.
        int n = Math.max(4, (int) (len / 0.6));
        Vec3[] pts = new Vec3[n + 1];
        // For example, a 12-block bolt gets n = 20 and jag = min(0.6, 0.72) = 0.6, while a 3-block
        // bolt gets n = 5 and jag = 0.27.
        double jag = Math.min(0.6, 0.12 + len * 0.05);
        for (int i = 0; i <= n; i++) {
            double f = (double) i / n;
            // Zero offset at both ends keeps the bolt pinned to the muzzle and the target.
            double off = (i == 0 || i == n) ? 0.0 : Math.sin(f * Math.PI) * jag;
            pts[i] = t.from.add(dir.scale(len * f))
                    .add(a.scale((rnd.nextDouble() * 2 - 1) * off))
                    .add(b.scale((rnd.nextDouble() * 2 - 1) * off));
        }
        for (int i = 0; i < n; i++) {
            ribbon(vc, pose, cam, pts[i], pts[i + 1], 0.11f, t.r, t.g, t.b, 0.35f * alpha);
            ribbon(vc, pose, cam, pts[i], pts[i + 1], 0.035f, 0.95f, 0.97f, 1f, 0.95f * alpha);
        }
        // Forks: short jagged side branches off random points on the main path.
        int forks = 1 + rnd.nextInt(2);
        for (int k = 0; k < forks && n > 2; k++) {
            Vec3 prev = pts[1 + rnd.nextInt(n - 1)];
            // Half of dir plus random sideways components, so forks lean toward the target.
            Vec3 way = dir.scale(0.5).add(a.scale(rnd.nextDouble() * 2 - 1))
                    .add(b.scale(rnd.nextDouble() * 2 - 1)).normalize();
            // Three segments, each 0.3 to 0.6 blocks long, with a small extra sideways wiggle.
            for (int j = 0; j < 3; j++) {
                Vec3 next = prev.add(way.scale(0.30 + rnd.nextDouble() * 0.30))
                        .add(a.scale((rnd.nextDouble() - 0.5) * 0.2));
                ribbon(vc, pose, cam, prev, next, 0.06f, t.r, t.g, t.b, 0.3f * alpha);
                ribbon(vc, pose, cam, prev, next, 0.018f, 0.95f, 0.97f, 1f, 0.8f * alpha);
                prev = next;
            }
        }
    }

    /** Energy ray: travelling projectile with spinning rings, then an impact flash. */
    private static void ray(Tracer t, long now, Vec3 cam, PoseStack.Pose pose, VertexConsumer vc) {
        double age = (now - t.born) / 1e9;
        double len = t.from.distanceTo(t.to);
        Vec3 dir = t.to.subtract(t.from).normalize();
        // Travel in blocks, plus the ring rotation angle at 25 radians per second.
        double travel = age * RAY_SPEED;
        float spin = (float) (age * 25.0);
        // Flight phase: a 1.6-block trail with a bright 0.36-block head, then the return skips the
        // impact flash.
        if (travel < len) {
            Vec3 head = t.from.add(dir.scale(travel));
            Vec3 tail = t.from.add(dir.scale(Math.max(0.0, travel - 1.6)));
            ribbon(vc, pose, cam, tail, head, 0.07f, t.r, t.g, t.b, 0.30f);
            Vec3 a = head.subtract(dir.scale(0.18));
            Vec3 b = head.add(dir.scale(0.18));
            ribbon(vc, pose, cam, a, b, 0.17f, t.r, t.g, t.b, 0.55f);
            // The core color is pushed toward white by 0.9 + 0.1 * channel.
            ribbon(vc, pose, cam, a, b, 0.07f, 0.9f + 0.1f * t.r, 0.9f + 0.1f * t.g, 0.9f + 0.1f * t.b, 0.95f);
            // rolling rings at the head and trailing behind it
            ring(vc, pose, cam, head, dir, 0.24f, spin, 0.035f, t.r, t.g, t.b, 0.90f);
            // Trailing rings sit 0.45 and 0.9 blocks behind the head with radii 0.19 and 0.14 and
            // alpha 0.6 and 0.3. Each appears only once it would lie past the muzzle.
            for (int i = 1; i <= 2; i++) {
                double back = travel - i * 0.45;
                if (back > 0.0)
                    ring(vc, pose, cam, t.from.add(dir.scale(back)), dir, 0.24f - 0.05f * i,
                            spin + i, 0.025f, t.r, t.g, t.b, 0.6f / i);
            }
            return;
        }
        // Impact flash at the target.
        float k = (float) Math.min(1.0, (age - len / RAY_SPEED) / IMPACT);
        ring(vc, pose, cam, t.to, dir, 0.25f + 1.10f * k, spin, 0.06f * (1 - k) + 0.01f,
                t.r, t.g, t.b, 0.80f * (1 - k));
        // The vertical flash bar starts 0.4 blocks tall and collapses to nothing as k reaches 1.
        Vec3 a = t.to.subtract(0, 0.2 * (1 - k), 0);
        Vec3 b = t.to.add(0, 0.2 * (1 - k), 0);
        ribbon(vc, pose, cam, a, b, 0.35f * (1 - k) + 0.02f, t.r, t.g, t.b, 0.5f * (1 - k));
    }

    /** A flat ring perpendicular to `axis`, as camera-facing ribbon segments. */
    private static void ring(VertexConsumer vc, PoseStack.Pose pose, Vec3 cam, Vec3 c, Vec3 axis,
                             float radius, float phase, float width,
                             float r, float g, float b, float a) {
        // Builds an orthonormal basis perpendicular to axis, with the same vertical fallback as
        // the shot basis.
        Vec3 u = axis.cross(new Vec3(0, 1, 0));
        u = u.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : u.normalize();
        Vec3 v = u.cross(axis).normalize();
        // 17 points give 16 segments and close the loop; phase rotates the starting angle so the
        // ring appears to spin.
        int n = 16;
        Vec3 prev = null;
        for (int i = 0; i <= n; i++) {
            double ang = phase + i * Math.PI * 2 / n;
            Vec3 p = c.add(u.scale(Math.cos(ang) * radius)).add(v.scale(Math.sin(ang) * radius));
            if (prev != null) ribbon(vc, pose, cam, prev, p, width, r, g, b, a);
            prev = p;
        }
    }

    /** Three short zigzag arcs across a shocked entity's body. */
    private static void crackle(int id, net.minecraft.world.phys.AABB box, long now, Vec3 cam,
                                 PoseStack.Pose pose, VertexConsumer vc) {
        // The frame comes from absolute time rather than an age. Seeding with the entity id gives
        // each shocked entity its own arcs.
        long frame = now / (FLICKER_MS * 1_000_000L); // re-randomize every flicker frame
        Random rnd = new Random(id * 7919L + frame);
        for (int k = 0; k < 3; k++) {
            // The start point lies inside the box but above its lowest 15%.
            Vec3 a = new Vec3(
                    net.minecraft.util.Mth.lerp(rnd.nextDouble(), box.minX, box.maxX),
                    net.minecraft.util.Mth.lerp(0.15 + rnd.nextDouble() * 0.85, box.minY, box.maxY),
                    net.minecraft.util.Mth.lerp(rnd.nextDouble(), box.minZ, box.maxZ));
            // The end point is offset up to ±0.45 horizontally and ±0.5 vertically, so arcs may
            // leave the box.
            Vec3 b = a.add((rnd.nextDouble() - 0.5) * 0.9, rnd.nextDouble() - 0.5,
                    (rnd.nextDouble() - 0.5) * 0.9);
            int n = 5;
            Vec3 prev = a;
            for (int i = 1; i <= n; i++) {
                double f = (double) i / n;
                Vec3 p = a.add(b.subtract(a).scale(f));
                if (i < n) { // zigzag off the straight line
                    p = p.add((rnd.nextDouble() - 0.5) * 0.18, (rnd.nextDouble() - 0.5) * 0.18,
                            (rnd.nextDouble() - 0.5) * 0.18);
                }
                ribbon(vc, pose, cam, prev, p, 0.05f, 0.45f, 0.75f, 1f, 0.4f); // blue halo
                ribbon(vc, pose, cam, prev, p, 0.014f, 0.92f, 0.96f, 1f, 0.95f); // hot white core
                prev = p;
            }
        }
    }

    /** Camera-facing quad for one segment, in camera-relative space. */
    private static void ribbon(VertexConsumer vc, PoseStack.Pose pose, Vec3 cam, Vec3 a, Vec3 b,
                               float width, float r, float g, float bl, float alpha) {
        // Subtracting the camera in doubles before narrowing to float keeps precision far from the
        // world origin.
        Vector3f pa = new Vector3f((float) (a.x - cam.x), (float) (a.y - cam.y), (float) (a.z - cam.z));
        Vector3f pb = new Vector3f((float) (b.x - cam.x), (float) (b.y - cam.y), (float) (b.z - cam.z));
        Vector3f along = new Vector3f(pb).sub(pa);
        Vector3f mid = new Vector3f(pa).add(pb).mul(0.5f);
        // mid is the vector from the camera to the segment center, so the cross product is
        // perpendicular to both the segment and the view ray, which makes the quad face the
        // camera.
        Vector3f side = along.cross(mid, new Vector3f());
        // Segments of zero length, or those pointing straight at the camera, have no usable side
        // vector and are skipped.
        if (side.lengthSquared() < 1e-10f) return;
        side.normalize().mul(width);
        quad(vc, pose, pa, pb, side, r, g, bl, alpha);
    }

    private static void quad(VertexConsumer vc, PoseStack.Pose pose, Vector3f a, Vector3f b, Vector3f s,
                             float r, float g, float bl, float alpha) {
        Vector3f a1 = new Vector3f(a).add(s), a2 = new Vector3f(a).sub(s);
        Vector3f b1 = new Vector3f(b).add(s), b2 = new Vector3f(b).sub(s);
        // The same quad is emitted twice with opposite winding, so one copy faces the viewer from
        // either side.
        Vector3f[] order = {a1, a2, b2, b1, b1, b2, a2, a1};
        for (Vector3f v : order) vc.addVertex(pose, v.x, v.y, v.z).setColor(r, g, bl, alpha);
    }

    // ---- held trigger ----
    // Sends the trigger state to the server on press and release, and re-sends it every
    // 5 ticks while a gun is held with the attack key down and no screen open.
    private static boolean triggerDown;
    private static int triggerTicks;

    private static void tickTrigger(Minecraft mc) {
        boolean down = mc.player != null && mc.gui.screen() == null && mc.options.keyAttack.isDown()
                && GunItems.isGun(mc.player.getMainHandItem());
        // Without a player the stored state resets silently, so the next press is sent as a
        // change.
        if (mc.player == null) { triggerDown = false; return; }
        // While held, ticks 1 to 4 return early and the fifth increment falls through to resend.
        // Any change of state sends immediately.
        if (down == triggerDown && (!down || ++triggerTicks < 5)) return; // keepalive every 5t while held
        triggerTicks = 0;
        triggerDown = down;
        // State is updated before sending, so a send that throws is not retried until the next
        // change or keepalive.
        try {
            ClientPlayNetworking.send(new TriggerPayload(down));
        } catch (RuntimeException ignored) {}
    }
}
