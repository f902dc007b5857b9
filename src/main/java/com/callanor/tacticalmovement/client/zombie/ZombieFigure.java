/*
 * Draws nearby vanilla zombies as a posed mesh body in place of their boxes. submit picks a detail
 * level from the camera distance and reuses a per-zombie Slot whose Frame is wiped. It queues a
 * Job for that frame and hands the renderer one lambda per layer: skin, gore, weather, char,
 * wounds, eyes and debug lines. The first lambda to call replay or wire triggers flush, which
 * builds every queued body, in parallel once there are enough of them, each thread with its own
 * ZombieBody. Skin readings are cached per texture, and a single build failure sets a static flag
 * that keeps every zombie on boxes until reset.
 */
package com.callanor.tacticalmovement.client.zombie;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.callanor.tacticalmovement.TacticalMovement;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Vanilla zombies, drawn with the mesh body that {@link ZombieBody} builds from a
 * {@link BbModel} and its posed bones, instead of their boxes. Zombies too far
 * away keep their boxes, and so does every zombie once a build has failed.
 * Looks come from a table of known skins plus an analysis of the skin itself.
 */
public final class ZombieFigure {
    private static final Logger LOG = LoggerFactory.getLogger("tacticalmovement");

    private static final Identifier GORE = TacticalMovement.id("textures/entity/zombie_gore.png");
    private static final Identifier EYES = TacticalMovement.id("textures/entity/zombie_eyes.png");
    /** Weather overlays, in the order {@link ZombieFx#strength} counts them. */
    private static final Identifier[] FX = {TacticalMovement.id("textures/entity/zombie_fx_snow.png"),
            TacticalMovement.id("textures/entity/zombie_fx_wet.png"),
            TacticalMovement.id("textures/entity/zombie_fx_dust.png")};

    /**
     * When false, submit returns false at once, so every zombie keeps its boxes; the command's
     * on/off switches set it.
     */
    public static boolean enabled = true;
    public static boolean showBones;
    public static boolean showWire;
    /** NaN: every zombie's female weight comes from its skin. */
    public static float forceFemale = Float.NaN;
    /** Negative: detail by distance. */
    public static int forceDetail = -1;

    private ZombieFigure() {
    }

    /**
     * Distance bands in blocks, compared against the squared camera distance: under 4 is detail 0,
     * under 10 is detail 1, up to 48 is detail 2, and beyond that boxes.
     */
    static final double HIGH_BLOCKS = 4.0;
    static final double MEDIUM_BLOCKS = 10.0;
    static final double MESH_BLOCKS = 48.0;

    /** One body builder per thread, since builds may run in parallel. */
    private static final ThreadLocal<ZombieBody> BODY = ThreadLocal.withInitial(ZombieBody::new);

    /** A queued body build. */
    private record Job(ZombieBody.Frame frame, BbModel model, Matrix4f[] bones, ZombieBody.Look look) {
    }

    /**
     * Filled by submit and drained by flush, which copies it to an array and clears it before any
     * build runs.
     */
    private static final List<Job> PENDING = new ArrayList<>();

    /** One body buffer per zombie; live zombies and corpses are keyed apart. */
    private static final class Slot {
        final ZombieBody.Frame frame = new ZombieBody.Frame();
        /**
         * System.nanoTime of the last submit that used this slot; the eviction in submit compares
         * it against a cutoff three seconds back.
         */
        long used;
    }

    /**
     * Keyed by the entity id for a live zombie and its bitwise complement for a corpse: id 5 is
     * key 5, and its corpse is key -6.
     */
    private static final Map<Long, Slot> FRAMES = new HashMap<>();

    /** Everything a skin tells about the body worn over it, read once per skin. */
    private record SkinInfo(float female, float hatRows) {
    }

    /** Read once per skin. */
    private static final Map<Identifier, SkinInfo> SKINS = new HashMap<>();

    /** A failed build should happen once, not sixty times a second. */
    private static boolean failed;

    /** Debug-overlay counters: cost of the mesh body, in CPU time. */
    private static long statStart, buildNs, drawNs, drawn, vertices;
    /**
     * Rebuilt by stat about once a second and read by stats.
     */
    private static String lastStats = "no data yet";

    /** Drop every cached buffer and skin reading. */
    public static void clear() {
        FRAMES.clear();
        SKINS.clear();
        ZombieMouth.clear();
    }

    /**
     * Put the mesh body on this zombie instead of its boxes. The build is
     * queued and runs at the first draw; submit returns whether the body will be drawn.
     *
     * @param wounds wound overlay texture, or null
     * @param live   false for corpses: no moving jaw, and a slot of their own
     */
    static boolean submit(BbModel model, Matrix4f[] bones, LivingEntityRenderState state, int id, Identifier skin,
                          Identifier wounds, boolean live, PoseStack ps, SubmitNodeCollector nodes) {
        if (!enabled || failed || !ZombieBody.usable(model)) {
            return false;
        }
        var mc = Minecraft.getInstance();
        // a zombie far away keeps its boxes
        int detail = forceDetail;
        if (detail < 0) {
            var cam = mc.gameRenderer.mainCamera().position();
            double dx = state.x - cam.x, dy = state.y - cam.y, dz = state.z - cam.z;
            double d2 = dx * dx + dy * dy + dz * dz;
            // a zombie whose position is not yet a number keeps its boxes too
            if (!Double.isFinite(d2) || d2 > MESH_BLOCKS * MESH_BLOCKS) {
                return false;
            }
            // Worked example: a zombie 7 blocks away gives d2 = 49, which is not under 16 but is
            // under 100, so it gets detail 1.
            detail = d2 < HIGH_BLOCKS * HIGH_BLOCKS ? ZombieBody.HIGH : d2 < MEDIUM_BLOCKS * MEDIUM_BLOCKS ? ZombieBody.MEDIUM : ZombieBody.LOW;
        }
        long t0 = System.nanoTime();
        // The complement puts corpse slots apart from live ones that share the same id.
        long key = live ? id : ~(long) id;
        // A slot is created on a zombie's first submit and then reused on later ones, so its Frame
        // buffers are not reallocated every frame.
        Slot slot = FRAMES.computeIfAbsent(key, kk -> new Slot());
        slot.used = t0;
        var look = new ZombieBody.Look();
        look.detail = detail;
        var info = skinInfo(skin);
        // A forced weight from the command wins; otherwise the cached skin reading decides.
        look.female = Float.isNaN(forceFemale) ? info.female : forceFemale;
        // what the skin says it wears on top of its head
        look.hatRows = info.hatRows;
        // the open jaw belongs to a living zombie: corpses keep a closed mouth
        look.jaw = live ? ZombieMouth.degrees(id, state) : 0;
        slot.frame.wounds = wounds != null;
        // wipe before the build, so nothing of the last frame is drawn
        slot.frame.clear();
        // Nothing is built yet: the job waits in PENDING until the first replay or wire call
        // flushes it.
        PENDING.add(new Job(slot.frame, model, bones, look));
        // the lambdas below run later, so they hold the frame and never the slot
        ZombieBody.Frame f = slot.frame;
        // once there are many slots, drop the ones unused for three seconds
        if (FRAMES.size() > 256) {
            long stale = t0 - 3_000_000_000L;
            // A removed slot's frame can still be in a queued job or a pending lambda, which is
            // why the lambdas capture f.
            FRAMES.values().removeIf(s -> s.used < stale);
        }
        // The v coordinate carries the red hurt flash from the render state; u is fixed at 0.
        var overlay = OverlayTexture.pack(OverlayTexture.u(0), OverlayTexture.v(state.hasRedOverlay));
        int light = state.lightCoords;

        ps.pushPose();
        // the geometry is in pixels: scale by 1/16
        ps.scale(0.0625F, 0.0625F, 0.0625F);

        // Layer 0 of the frame is replayed with UVs divided by 64, then ZombieModel.draw adds its
        // part 0 on the same skin. This pass alone adds to drawNs, which stats reports as skin
        // vertices.
        nodes.submitCustomGeometry(ps, RenderTypes.entityCutout(skin), (pose, vc) -> {
            flush();
            long a = System.nanoTime();
            replay(f, ZombieBody.SKIN, pose, vc, light, overlay, -1, 64, false);
            ZombieModel.draw(model, bones, pose, vc, 0, false, light, overlay, -1, true);
            drawNs += System.nanoTime() - a;
        });
        // Layer 1 is replayed against the gore texture with a UV scale of 16.
        nodes.submitCustomGeometry(ps, RenderTypes.entityCutout(GORE), (pose, vc) -> {
            replay(f, ZombieBody.MOUTH, pose, vc, light, overlay, -1, 16, false);
            ZombieModel.draw(model, bones, pose, vc, 2, false, light, overlay, -1, true);
        });
        // snow, wet and dust: translucent overlays, their alpha set by strength
        for (int k = 0; k < ZombieFx.KINDS; k++) {
            float strength = ZombieFx.strength(id, k);
            if (strength > 0.02F) {
                // Strength sets only the alpha, and the colour stays white. For example, strength
                // 0.5 gives (int)127.5 = 127, so the tint is 0x7FFFFFFF.
                int tint = (int) (strength * 255) << 24 | 0xFFFFFF;
                // order 1: after the opaque skin
                nodes.order(1).submitCustomGeometry(ps, RenderTypes.entityTranslucent(FX[k]), (pose, vc) -> {
                    replay(f, ZombieBody.SKIN, pose, vc, light, overlay, tint, 64, false);
                    ZombieModel.draw(model, bones, pose, vc, 0, false, light, overlay, tint, true);
                });
            }
        }
        float charred = ZombieBurn.charred(id);
        if (charred > 0.02F) {
            // The skin is drawn again, multiplied toward a dark brown, with an alpha that grows
            // with how charred the zombie is.
            int tint = (int) (charred * 255) << 24 | 0x1C1510;
            nodes.order(1).submitCustomGeometry(ps, RenderTypes.entityTranslucent(skin), (pose, vc) -> {
                replay(f, ZombieBody.SKIN, pose, vc, light, overlay, tint, 64, false);
                ZombieModel.draw(model, bones, pose, vc, 0, false, light, overlay, tint, true);
            });
        }
        if (wounds != null) {
            // only quads that carry wound UVs are replayed
            nodes.order(2).submitCustomGeometry(ps, RenderTypes.entityTranslucent(wounds), (pose, vc) -> {
                // The wound UVs are scaled by 128, and the quads' normal skin UVs are not used.
                replay(f, ZombieBody.SKIN, pose, vc, light, overlay, -1, BbModel.WOUND_ATLAS, true);
                ZombieModel.drawWounds(model, bones, pose, vc, light, overlay, true);
            });
        }
        // eyes glow at full brightness
        nodes.order(3).submitCustomGeometry(ps, RenderTypes.entityTranslucentEmissive(EYES), (pose, vc) ->
                ZombieModel.draw(model, bones, pose, vc, 1, true, 15728880,
                        OverlayTexture.NO_OVERLAY, -1, true));

        if (showBones || showWire) {
            // Order 4 draws the debug lines after the eyes at order 3.
            nodes.order(4).submitCustomGeometry(ps, RenderTypes.lines(), (pose, vc) -> {
                if (showWire) {
                    wire(f, ZombieBody.SKIN, pose, vc, 0xFFFFE060);
                    wire(f, ZombieBody.MOUTH, pose, vc, 0xFFFF4040);
                }
                if (showBones) {
                    bones(model, bones, pose, vc);
                }
            });
        }
        ps.popPose();
        return true;
    }

    // ---- building ----

    /** Below this many zombies in the frame the workers cost more than they save. */
    private static final int PARALLEL_FROM = 4;

    /**
     * Build every zombie queued since the last flush. Each build only writes its
     * own frame, so they can run in parallel.
     */
    static void flush() {
        if (PENDING.isEmpty()) {
            return;
        }
        long t0 = System.nanoTime();
        // The queue is copied out and cleared first, so any job added from here on waits for the
        // next flush instead of being lost or built twice.
        Job[] jobs = PENDING.toArray(new Job[0]);
        PENDING.clear();
        Consumer<Job> run = job -> {
            try {
                // A build that returns false has its frame cleared, so that zombie draws no mesh
                // quads this frame instead of stale ones.
                if (!BODY.get().build(job.model, job.bones, job.look, job.frame)) {
                    job.frame.clear();
                }
            } catch (Throwable t) {
                job.frame.clear();
                // Only the first failure is logged. After that, failed makes every later submit
                // return false.
                if (!failed) {
                    failed = true;
                    LOG.error("[ZombieFigure] the mesh body failed; zombies are drawn with their boxes from now on", t);
                }
            }
        };
        // With four or more jobs they go to a parallel stream; each build writes only its own
        // frame and uses its thread's ZombieBody.
        if (jobs.length >= PARALLEL_FROM) {
            Arrays.stream(jobs).parallel().forEach(run);
        } else {
            for (var job : jobs) {
                run.accept(job);
            }
        }
        long verts = 0;
        for (var job : jobs) {
            // Both recorded layers count toward the vertex total the stats report.
            verts += job.frame.count[ZombieBody.SKIN] + job.frame.count[ZombieBody.MOUTH];
        }
        stat(System.nanoTime() - t0, jobs.length, verts);
    }

    // ---- replay ----

    /**
     * Put a recorded quad stream on the current pose, tinted unless the tint is
     * white. With {@code wound}, the wound UVs are used and quads without them
     * (any vertex with a NaN wound u) are skipped.
     */
    private static void replay(ZombieBody.Frame f, int layer, PoseStack.Pose pose, VertexConsumer vc,
                               int light, int overlay, int tint, float size, boolean wound) {
        // The first replay or wire of a frame builds everything queued; later calls find PENDING
        // empty and return at once.
        flush();
        float[] d = f.data[layer];
        int[] col = f.color[layer];
        int n = f.count[layer];
        var pm = pose.pose();
        var v = SCRATCH;
        var nr = SCRATCH_N;
        // The tint is split into channels once per call. A tint of -1 (opaque white) skips the
        // multiply entirely.
        int ta = tint >>> 24, tr = tint >> 16 & 0xFF, tg = tint >> 8 & 0xFF, tb = tint & 0xFF;
        boolean white = tint == -1;
        // Vertices come in quads of four with ten floats each: position 0–2, normal 3–5, skin UV
        // 6–7 and wound UV 8–9. Any trailing partial quad is ignored.
        for (int q = 0; q + 3 < n; q += 4) {
            if (wound) {
                boolean all = true;
                for (int i = 0; i < 4 && all; i++) {
                    if (Float.isNaN(d[(q + i) * ZombieBody.STRIDE + 8])) {
                        all = false;
                    }
                }
                if (!all) {
                    continue;
                }
            }
            for (int i = q; i < q + 4; i++) {
                int o = i * ZombieBody.STRIDE;
                pm.transformPosition(d[o], d[o + 1], d[o + 2], v);
                pose.transformNormal(d[o + 3], d[o + 4], d[o + 5], nr);
                int c = col[i];
                if (!white) {
                    // Each channel is multiplied by the tint and the alpha is replaced by the
                    // tint's. For example, skin red 200 under tint red 0x1C (28) gives 200*28/255
                    // = 21.
                    c = ta << 24 | (c >> 16 & 0xFF) * tr / 255 << 16
                            | (c >> 8 & 0xFF) * tg / 255 << 8 | (c & 0xFF) * tb / 255;
                }
                // UVs are stored in texture pixels, and dividing by size maps them to 0..1: u 32
                // on a 64-wide skin becomes 0.5.
                vc.addVertex(v.x, v.y, v.z, c, wound ? d[o + 8] / size : d[o + 6] / size,
                        wound ? d[o + 9] / size : d[o + 7] / size,
                        overlay, light, nr.x, nr.y, nr.z);
            }
        }
    }

    private static final Vector3f SCRATCH = new Vector3f();
    private static final Vector3f SCRATCH_N = new Vector3f();

    /** The outline of a recorded layer, for eyeballing it against the model. */
    private static void wire(ZombieBody.Frame f, int layer, PoseStack.Pose pose, VertexConsumer vc, int color) {
        flush();
        float[] d = f.data[layer];
        int n = f.count[layer];
        // The edges run 0→1→2→3→0, and the modulo closes each quad's outline.
        for (int q = 0; q + 3 < n; q += 4) {
            for (int i = 0; i < 4; i++) {
                int a = (q + i) * ZombieBody.STRIDE;
                int b = (q + (i + 1) % 4) * ZombieBody.STRIDE;
                line(pose, vc, d[a], d[a + 1], d[a + 2], d[b], d[b + 1], d[b + 2], color);
            }
        }
    }

    /** The Blockbench rig itself: where every visible pivot sits. */
    private static void bones(BbModel m, Matrix4f[] bones, PoseStack.Pose pose, VertexConsumer vc) {
        var o = new Vector3f();
        var e = new Vector3f();
        for (int i = 0; i < bones.length; i++) {
            // Hidden bones are skipped, so only the visible pivots get axes.
            if (ZombieBody.hidden(bones[i])) {
                continue;
            }
            var b = m.bones.get(i);
            bones[i].transformPosition(b.px, b.py, b.pz, o);
            // three short axes, so the eye finds the joint instead of a dot
            for (int ax = 0; ax < 3; ax++) {
                // Each axis is 2 model pixels long in the bone's own space and is coloured red for
                // x, green for y and blue for z.
                bones[i].transformPosition(b.px + (ax == 0 ? 2 : 0), b.py + (ax == 1 ? 2 : 0),
                        b.pz + (ax == 2 ? 2 : 0), e);
                line(pose, vc, o.x, o.y, o.z, e.x, e.y, e.z, ax == 0 ? 0xFFFF3030 : ax == 1 ? 0xFF30FF30 : 0xFF3060FF);
            }
        }
    }

    private static void line(PoseStack.Pose pose, VertexConsumer vc, float x0, float y0, float z0,
                             float x1, float y1, float z1, int color) {
        float dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
        float l = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A near-zero segment is dropped, because normalising it would divide by almost nothing.
        if (l < 1.0e-5F) {
            return;
        }
        dx /= l;
        dy /= l;
        dz /= l;
        // The line's normal is its own direction, which the line render type uses to orient the
        // line.
        vc.addVertex(pose, x0, y0, z0).setColor(color).setNormal(pose, dx, dy, dz).setLineWidth(1.5F);
        vc.addVertex(pose, x1, y1, z1).setColor(color).setNormal(pose, dx, dy, dz).setLineWidth(1.5F);
    }

    // ---- skin analysis ----

    /** Read the skin once: female weight (table for known names, skin read for the rest) and the hat. */
    static SkinInfo skinInfo(Identifier skin) {
        // A cache hit returns here. Failed reads are cached as well, so a broken skin is tried
        // only once.
        var info = SKINS.get(skin);
        if (info != null) {
            return info;
        }
        // A NaN from the table means the name is unknown, and the pixels decide further down.
        float female = ZombieLooks.tableWeight(skin.getPath());
        float hat = 8.0F;
        try (InputStream in = Minecraft.getInstance().getResourceManager().getResourceOrThrow(skin).open();
             NativeImage image = NativeImage.read(in)) {
            int wd = image.getWidth(), ht = image.getHeight();
            int[] px = new int[wd * ht];
            for (int y = 0; y < ht; y++) {
                for (int x = 0; x < wd; x++) {
                    // The pixels are copied row-major into a flat array, so the ZombieLooks
                    // helpers index them as y * width + x.
                    px[y * wd + x] = image.getPixel(x, y);
                }
            }
            hat = ZombieLooks.hatRows(px, wd, ht);
            if (Float.isNaN(female)) {
                female = ZombieLooks.guessWeight(px, wd, ht);
                LOG.info("[ZombieFigure] {}: guessed female score {} -> weight {}", skin, ZombieLooks.femaleScore(px, wd, ht), female);
            }
        } catch (Exception e) {
            // On failure, hat stays at 8 rows, and female keeps the table value or becomes 0
            // below.
            LOG.warn("[ZombieFigure] could not read {} to look at its pixels", skin);
        }
        // A weight that is still NaN, because the name is unknown and the skin is unread, becomes
        // 0.
        info = new SkinInfo(Float.isNaN(female) ? 0 : female, hat);
        SKINS.put(skin, info);
        return info;
    }

    // ---- statistics for the debug screen ----

    private static void stat(long ns, int zombies, long verts) {
        long now = System.nanoTime();
        // The first sample after startup opens the window, since statStart begins at 0.
        if (statStart == 0) {
            statStart = now;
        }
        buildNs += ns;
        drawn += zombies;
        vertices += verts;
        // Once more than a second has passed, the totals are averaged per frame and the window
        // restarts. For example, 300 zombies in 1.0 s at 60 fps gives 5.0 zombies per frame.
        if (now - statStart > 1_000_000_000L) {
            // Clamping to at least 1 keeps the per-frame division defined when the fps counter
            // reads 0.
            int fps = Math.max(1, Minecraft.getInstance().getFps());
            double secs = (now - statStart) / 1e9;
            lastStats = String.format("%.1f zombies/frame, build %.3f ms/frame (parallel), skin vertices %.3f ms/frame, %.0f vertices/zombie, %d fps",
                    drawn / secs / fps, buildNs / 1e6 / secs / fps, drawNs / 1e6 / secs / fps,
                    (double) vertices / Math.max(1, drawn), fps);
            statStart = now;
            vertices = 0;
            drawn = 0;
            drawNs = 0;
            buildNs = 0;
        }
    }

    /** The last second of mesh-body work. */
    public static String stats() {
        return (enabled ? "mesh body on" : "mesh body OFF") + (failed ? " (FAILED, see log)" : "")
                + ", now " + Minecraft.getInstance().getFps() + " fps; last second of mesh drawing: " + lastStats;
    }

    /** Try the mesh body again, with every cache dropped. */
    public static void reset() {
        // Clears the failure flag and every cache but does not touch enabled, so the on command
        // sets that itself.
        failed = false;
        clear();
    }
}
