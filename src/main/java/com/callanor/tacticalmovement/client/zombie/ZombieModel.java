/*
 * Loads a skeletal zombie rig from a resource file for each zombie kind, keeps it (or the failure)
 * in static caches, and draws zombies as posed cubes in place of the vanilla model. For a live
 * zombie, submit calls pose, which picks and crossfades animation clips using per-entity Anim
 * state; it then calls matrices (ZombieBody) to turn the pose into bone matrices and emit to draw
 * layered passes through draw. Corpses skip animation and lay the bones along recorded world
 * points, while the dying denizen samples a death clip by its death ticks. The ANIMS map is keyed
 * by entity id; it is emptied when there is no level and pruned every 100 game ticks. A missing
 * rig makes the submit methods return false so vanilla draws the zombie instead.
 */
package com.callanor.tacticalmovement.client.zombie;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.callanor.tacticalmovement.TacticalMovement;
import com.callanor.tacticalmovement.client.wounds.Corpses;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Skeletal loading, pose blending and all rendering for animated zombies. */
public final class ZombieModel {
    /**
     * Clip counts per family. Clip names are built as "idle_1".."idle_5", "walk_1".."walk_11" and
     * so on, because variant and stepStyle return a number from 1 to count.
     */
    static final int IDLES = 5, WALKS = 11, SPRINTS = 11, CRAWLS = 5;
    private static final Identifier MODEL = TacticalMovement.id("models/mz_zombie.bbmodel");
    private static final Identifier EYES = TacticalMovement.id("textures/entity/zombie_eyes.png");
    private static final Identifier GORE = TacticalMovement.id("textures/entity/zombie_gore.png");
    /**
     * Index k in emit's loop picks both the texture here and ZombieFx.strength(id, k), so this
     * order must match the order ZombieFx uses.
     */
    private static final Identifier[] FX = {
            TacticalMovement.id("textures/entity/zombie_fx_snow.png"),
            TacticalMovement.id("textures/entity/zombie_fx_wet.png"),
            TacticalMovement.id("textures/entity/zombie_fx_dust.png")
    };
    private static final int LOOKS = 16;
    /**
     * Filled lazily by skin(); slot i holds the texture for look i + 1.
     */
    private static final Identifier[] SKINS = new Identifier[LOOKS];
    private static final Logger LOG = LoggerFactory.getLogger("tacticalmovement");

    /** Blend time between animations, in seconds. */
    private static final float FADE = 0.25f;
    /** Scale that marks a ducking zombie. */
    private static final float DUCK_SCALE = 0.49f;
    /** Floats per bone in a pose array. */
    private static final int B = 9;
    /** the texture slot for wound textures -- not a real texture index */
    private static final int WOUNDS = -1;

    /**
     * Loaded once by model(). After a failure, failed stays true and model() returns null without
     * reading the file again.
     */
    private static BbModel model;
    private static boolean failed;

    /** Per-KIND rigs and skins, built lazily the first time a kind appears. */
    private static final Map<String, BbModel> KIND_MODELS = new HashMap<>();
    /**
     * Kinds whose rig file failed to load. skinFor also sends these kinds back to the common
     * variant skins, so a kind whose rig fell back never wears its own skin.
     */
    private static final Set<String> KIND_FAILED = new HashSet<>();
    private static final Map<String, Identifier> KIND_SKINS = new HashMap<>();

    private ZombieModel() {}

    /**
     * Playback state for one entity. current/time/rate describe the clip now playing.
     * previous/previousTime/previousRate keep the clip being faded out so it keeps moving during
     * the blend. fade runs from 0 to 1. lastNanos is the wall-clock time of the last pose, used
     * for dt and for pruning.
     */
    private static final class Anim {
        String current = "", previous;
        float time, previousTime, previousRate = 1, fade = 1, rate = 1;
        long lastNanos;
    }

    private static final Map<Integer, Anim> ANIMS = new HashMap<>();
    // Test overrides: 0 picks per zombie, N pins every zombie to look N / walk, sprint and crawl N.
    public static int debugLook = 0, debugWalk = 0;

    /**
     * Runs at the end of every client tick. Leaving a world clears all per-entity caches. Inside a
     * world, only ticks whose game time is a multiple of 100 prune Anim entries not posed in the
     * last 5 seconds of wall time, so entities that are no longer rendered do not pile up.
     */
    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            if (mc.level == null) {
                ANIMS.clear();
                ZombieKinds.clear();
                ZombieBurn.clear();
                ZombieFigure.clear();
                return;
            }
            // Drop animation states that the zombie stopped using for a few seconds.
            if (mc.level.getGameTime() % 100 != 0) return;
            // 5_000_000_000 ns is 5 seconds. Any Anim whose last pose is older than this is
            // removed.
            long stale = System.nanoTime() - 5_000_000_000L;
            ANIMS.values().removeIf(a -> a.lastNanos < stale);
        });
    }

    /**
     * Lazy default rig. A null result tells callers to fall back to vanilla drawing.
     */
    static BbModel model() {
        if (model == null && !failed) {
            try (InputStream in = Minecraft.getInstance().getResourceManager().getResourceOrThrow(MODEL).open()) {
                model = BbModel.read(new InputStreamReader(in, StandardCharsets.UTF_8));
                LOG.info("[ZombieModel] loaded {}: {} bones, {} animations",
                        MODEL, model.bones.size(), model.animations.size());
            } catch (Exception e) {
                failed = true;
                LOG.error("[ZombieModel] could not load {}; zombies are drawn the old way", MODEL, e);
            }
        }
        return model;
    }

    /** The rig for this zombie's KIND; an unknown kind (or a failed file) falls back to the default zombie. */
    static BbModel model(String kind) {
        // A null kind means an ordinary zombie, which uses the default rig.
        if (kind == null) return model();
        BbModel m = KIND_MODELS.get(kind);
        // Each kind's file is read at most once. A success is cached in KIND_MODELS and a failure
        // in KIND_FAILED.
        if (m == null && !KIND_FAILED.contains(kind)) {
            Identifier id = TacticalMovement.id("models/mz_" + kind + ".bbmodel");
            try (InputStream in = Minecraft.getInstance().getResourceManager().getResourceOrThrow(id).open()) {
                m = BbModel.read(new InputStreamReader(in, StandardCharsets.UTF_8));
                KIND_MODELS.put(kind, m);
                LOG.info("[ZombieModel] loaded {}: {} bones, {} animations",
                        id, m.bones.size(), m.animations.size());
            } catch (Exception e) {
                KIND_FAILED.add(kind); // do not retry a missing file every frame
                LOG.error("[ZombieModel] could not load {}; that zombie is drawn as an ordinary one", id, e);
            }
        }
        // A kind that failed falls back to the default rig, which may itself be null if that load
        // failed too.
        return m != null ? m : model();
    }

    /** The skin for this zombie: its KIND's own if it has one, otherwise a variant of the common shambler. */
    static Identifier skinFor(int entityId, String kind) {
        if (kind == null || KIND_FAILED.contains(kind)) return skin(entityId);
        return KIND_SKINS.computeIfAbsent(kind,
                k -> TacticalMovement.id("textures/entity/zombie_" + k + ".png"));
    }

    public static Identifier skinOf(int entityId) { return skinFor(entityId, ZombieKinds.of(entityId)); }
    public static BbModel modelOf(int entityId) { return model(ZombieKinds.of(entityId)); }

    /**
     * debugLook pins the look only when it is in 1..16; otherwise the look comes from variant with
     * salt 7. For entity 10: 10*31 + 7*17 = 429, and floorMod(429, 16) = 13, so the look is 14 and
     * the texture is zombie_14.png.
     */
    public static Identifier skin(int entityId) {
        int v = (debugLook > 0 && debugLook <= LOOKS) ? debugLook : variant(entityId, LOOKS, 7);
        int i = v - 1;
        if (SKINS[i] == null) SKINS[i] = TacticalMovement.id("textures/entity/zombie_" + v + ".png");
        return SKINS[i];
    }

    /** stable per-zombie pick in 1..count, spread over the group with a prime */
    static int variant(int entityId, int count, int salt) {
        return Math.floorMod(entityId * 31 + salt * 17, count) + 1;
    }

    /** which animation index to use: the test override if set, otherwise per-zombie random */
    private static int stepStyle(int entityId, int count, int salt) {
        return debugWalk > 0 ? (debugWalk - 1) % count + 1 : variant(entityId, count, salt);
    }

    /** True while the body is shortened by the crouch pose. Babies never count as ducking. */
    public static boolean isDucking(float scale, boolean baby) {
        return !baby && Math.abs(scale - DUCK_SCALE) < 0.001f;
    }

    /**
     * Samples and blends this frame's animations into one pose array (nine values per bone, scale last).
     * {@code riseTime}, when set, plays the rise clip instead.
     */
    private static float[] pose(BbModel m, int id, LivingEntityRenderState state, Float riseTime) {
        int n = m.bones.size();
        float[] out = new float[n * B];
        if (riseTime != null) {
            sampleAll(m, m.animations.get("rise"), riseTime, out);
            return out;
        }
        Anim a = ANIMS.computeIfAbsent(id, k -> new Anim());
        long now = System.nanoTime();
        // The first pose of a new Anim gets dt 0. dt is capped at 0.1 s so that after a long gap
        // between frames a clip does not jump far ahead.
        float dt = a.lastNanos == 0 ? 0 : Math.min(0.1f, (now - a.lastNanos) / 1e9f);
        a.lastNanos = now;

        float spd = state.walkAnimationSpeed;
        // A negative value is treated as not crawling. A value of zero or more is the time since
        // the fall and also drives the crawl_fall clip.
        float crawlTime = ZombieCrawlers.secondsSince(id);
        // the denizen crawls permanently, it can never stand again, so it always uses the crawl set
        boolean crawler = crawlTime >= 0 || "denizen".equals(ZombieKinds.of(id));
        // ducking only when the rig has a duck_walk animation
        boolean ducking = !crawler && isDucking(state.scale, state.isBaby) && m.animations.containsKey("duck_walk");
        BbModel.Animation fall = m.animations.get("crawl_fall");
        // shock reactions, not for crawlers
        int shock = crawler ? 0 : ZombieShock.variant(id);
        ZombieKinds.Playing leap = ZombieKinds.act(id);
        BbModel.Animation leapAnim = leap != null && leap.name().equals("latch_leap")
                ? m.animations.get("latch_leap") : null;
        // Once the leap's clock passes the clip length, ZombieKinds.done is called and the leap no
        // longer wins the priority chain this frame.
        if (leapAnim != null && leap.seconds() > leapAnim.length) {
            ZombieKinds.done(id);
            leapAnim = null;
        }
        // boarding: any gesture carries the pose for its own length (bus_*/barrier_*; a crawling
        // denizen breaks out with its ordinary moves instead)
        BbModel.Animation busAct = leap != null
                && (leap.name().startsWith("bus_") || leap.name().startsWith("barrier_"))
                ? m.animations.get(leap.name()) : null;
        // Boarding gestures end the same way as the leap: they play their own clip until their
        // clock passes its length.
        if (busAct != null && leap.seconds() > busAct.length) {
            ZombieKinds.done(id);
            busAct = null;
        }
        String bus = ZombieKinds.bus(id);
        int burn = ZombieBurn.variant(id);
        // Crawlers have one burn clip; standing zombies use burn_<variant>. If the rig lacks that
        // clip, the chain below falls through to the next case.
        String burnAnim = burn == 0 ? null : crawler ? "crawl_burn" : "burn_" + burn;
        // Cases are tried in priority order: burn, leap, latch, boarding gesture, bus hang, bus
        // walk, bus idle, shock, crawl fall, crawl, duck, then idle, walk or sprint by walk speed.
        // For example, speed 0.5 gives walk at rate 0.5 / 0.45 ≈ 1.11, speed 0.9 gives sprint at
        // rate 1.0, and speed 0.05 gives idle.
        String wanted;
        float rate;
        if (burnAnim != null && m.animations.containsKey(burnAnim)) {
            // burning trumps everything: the fire is not waiting for the hanging to be over
            wanted = burnAnim;
            rate = 1f;
        } else if (leapAnim != null) {
            wanted = "latch_leap";
            rate = 1f;
        } else if (ZombieKinds.latchedTo(id) != null && m.animations.containsKey("latch")) {
            wanted = "latch";
            rate = 1f;
        } else if (busAct != null && !crawler) {
            wanted = leap.name(); // the boarding gesture itself
            rate = 1f;
        } else if ("hang".equals(bus) && !crawler && m.animations.containsKey("bus_hang")) {
            wanted = "bus_hang"; // held on the bus, hanging
            rate = 1f;
        } else if ("walk".equals(bus) && !crawler) {
            wanted = "walk_" + stepStyle(id, WALKS, 2);
            rate = 0.8f; // a slow boarding trudge, not the city walk
        } else if ("idle".equals(bus) && !crawler) {
            wanted = "idle_" + variant(id, IDLES, 1); // standing in the bus
            rate = 1f;
        } else if (shock > 0 && m.animations.containsKey("shock_" + shock)) {
            // a gunshot or blow rocks the zombie for the animation's length. Without the asset, nothing changes.
            wanted = "shock_" + shock;
            rate = 1f;
        } else if (crawler && fall != null && crawlTime >= 0 && crawlTime < fall.length) {
            wanted = "crawl_fall"; // one-shot, timed from the moment of the fall
            rate = 1f;
        } else if (crawler) {
            if (spd < 0.06f) {
                wanted = "crawl_idle_" + variant(id, 2, 4); // two takes
                rate = 1f;
            } else if (spd < 0.20f) {
                wanted = "crawl_" + stepStyle(id, CRAWLS, 5);
                // Crawl tempo follows the walk speed. For example, speed 0.1 gives 0.1 / 0.14 ≈
                // 0.71, inside the 0.4..2.0 clamp.
                rate = clamp(spd / 0.14f, 0.4f, 2.0f);         // crawl tempo follows the walk speed
            } else {
                wanted = "crawl_fast_" + stepStyle(id, CRAWLS, 6);
                rate = clamp(spd / 0.28f, 0.6f, 2.0f);
            }
        } else if (ducking) {
            wanted = spd < 0.06f ? "duck_idle" : "duck_walk";
            rate = spd < 0.06f ? 1f : clamp(spd / 0.28f, 0.5f, 2.0f);
        } else if (spd < 0.10f) {
            wanted = "idle_" + variant(id, IDLES, 1);
            rate = 1f;
        } else if (spd < 0.67f) {
            wanted = "walk_" + stepStyle(id, WALKS, 2);
            rate = clamp(spd / 0.45f, 0.4f, 2.0f);
        } else {
            wanted = "sprint_" + stepStyle(id, SPRINTS, 3);
            rate = clamp(spd / 0.90f, 0.6f, 2.0f);
        }
        BbModel.Animation next = m.animations.get(wanted);
        // A wanted clip that this rig does not have returns here, leaving the Anim's current clip,
        // time and fade exactly as they were.
        if (next == null) {
            sampleAll(m, null, 0, out); // rest pose with unit scale
            return out;
        }

        // When the clip changes, the old clip becomes the blend source. Between two looping gaits
        // the phase is carried over: walk at 0.6 s of a 1.2 s clip switching to a 0.8 s sprint
        // starts the sprint at 0.6 / 1.2 * 0.8 = 0.4 s. If either clip is an idle, or either does
        // not loop, the new clip starts at 0.
        if (!wanted.equals(a.current)) {
            // a new animation has started, so remember what we were doing before it as the blend source 
            BbModel.Animation old = m.animations.get(a.current);
            a.previous = a.current.isEmpty() ? null : a.current;
            a.previousTime = a.time;
            a.previousRate = a.rate;
            // keep the stride phase when switching between looping gaits
            a.time = old != null && old.loops() && next.loops()
                    && !wanted.contains("idle") && !a.current.contains("idle")
                    ? a.time / old.length * next.length : 0;
            // The very first clip has nothing to blend from, so it starts fully shown. Otherwise
            // fade climbs over FADE; at 60 fps, dt ≈ 0.0167, so the blend takes about 15 frames.
            a.fade = a.previous == null ? 1 : 0;
            a.current = wanted;
        }
        // The blend source keeps advancing at its own last rate while it fades out, so it does not
        // freeze mid-stride.
        a.rate = rate;
        a.time += dt * rate;
        a.previousTime += dt * a.previousRate;
        a.fade = Math.min(1, a.fade + dt / FADE);
        // the fall follows the time since the zombie went down
        if (wanted.equals("crawl_fall")) a.time = crawlTime;
        if (wanted.equals("latch_leap") || busAct != null && wanted.equals(leap.name()))
            a.time = leap.seconds(); // leap and boarding gestures run on their own clock
        // latching, burning and boarding poses take no attack, act or head layers
        boolean latching = wanted.startsWith("latch") || wanted.contains("burn")
                || wanted.startsWith("bus_");

        sampleAll(m, next, a.time, out);
        BbModel.Animation prev = a.previous == null ? null : m.animations.get(a.previous);
        // The blend weight is smoothstep of fade: fade 0.5 gives k = 0.5, and fade 0.25 gives
        // 0.0625 * 2.5 = 0.156.
        if (prev != null && a.fade < 1f) {
            float[] from = new float[n * B];
            sampleAll(m, prev, a.previousTime, from);
            float k = smooth(a.fade);
            for (int i = 0; i < out.length; i++) {
                // blend the first six values; scale is not blended
                if (i % B < 6) out[i] = from[i] + (out[i] - from[i]) * k;
            }
        }

        // the attack swing, layered over the base motion
        float swing = state instanceof HumanoidRenderState h ? h.swingAnimation : 0;
        BbModel.Animation attack = m.animations.get(crawler ? "crawl_attack" : "attack");
        if (swing > 0 && attack != null && !wanted.equals("crawl_fall") && !ducking && !latching) {
            float w = Math.min(1f, (float) Math.sin(swing * Math.PI) * 3f);
            float[] tmp = new float[B];
            for (int b = 0; b < n; b++) {
                if (!attack.keys(b)) continue;
                attack.sample(b, swing * attack.length, tmp, 0);
                for (int i = 0; i < 6; i++) out[b * B + i] += (tmp[i] - out[b * B + i]) * w;
            }
        }

        // a one-shot act layered on the cycle, eased in and out so the blend does not pop
        ZombieKinds.Playing act = crawler || ducking || latching ? null : ZombieKinds.act(id);
        BbModel.Animation actAnim = act == null ? null : m.animations.get(act.name());
        // Calling done for an absent clip keeps an act this rig cannot play from being retried
        // every frame.
        if (act != null && (actAnim == null || act.seconds() > actAnim.length)) {
            ZombieKinds.done(id); // finished (or its asset is absent) -- on to the base cycle
            actAnim = null;
        }
        if (actAnim != null) {
            // The act fades in over its first 0.12 s and out over its last 0.20 s. For a 1.0 s act
            // at 0.06 s: min(0.5, 4.7) = 0.5, which smoothstep leaves at 0.5.
            float w = Math.min(1f, Math.min(act.seconds() / 0.12f, (actAnim.length - act.seconds()) / 0.20f));
            w = smooth(w);
            float[] tmp = new float[B];
            for (int b = 0; b < n; b++) {
                if (!actAnim.keys(b)) continue;
                actAnim.sample(b, act.seconds(), tmp, 0);
                for (int i = 0; i < B; i++) out[b * B + i] += (tmp[i] - out[b * B + i]) * w;
            }
        }

        // the head follows the look direction; crawlers and duckers turn half as far
        Integer head = m.boneIndex.get("hi_head");
        if (head != null && !wanted.equals("crawl_fall") && !latching) {
            float k = crawler || ducking ? 0.5f : 1f;
            out[head * B] += -state.xRot * k;
            out[head * B + 1] += -clamp(state.yRot, -70f, 70f) * k;
        }
        return out;
    }

    /**
     * With no clip, only the scale values are set to 1. The first six values stay as they are,
     * which is zeros in a fresh array, so the result is the rest pose.
     */
    private static void sampleAll(BbModel m, BbModel.Animation anim, float t, float[] out) {
        for (int b = 0; b < m.bones.size(); b++) {
            if (anim != null) anim.sample(b, t, out, b * B);
            else { out[b * B + 6] = out[b * B + 7] = out[b * B + 8] = 1; } // no anim: unit scale
        }
    }

    /**
     * Submits the blended-animation zombie. {@code riseTime} non-null = corpse standing up,
     * which is never drawn as latched.
     */
    public static boolean submit(LivingEntityRenderState state, int id, Identifier skin, Identifier wounds,
                                 Float riseTime, PoseStack poseStack, SubmitNodeCollector collector) {
        // the zombie's own rig and skin, by its kind
        String kind = ZombieKinds.of(id);
        BbModel m = model(kind);
        if (m == null) return false; // asset failed: let vanilla draw the zombie
        float bodyRot = state.bodyRot;

        // Latchers ride on the survivor's head instead of walking around on their own.
        Player on = riseTime == null ? ZombieKinds.latchedTo(id) : null;
        Minecraft mc = Minecraft.getInstance();
        // Returning true here still stops vanilla from drawing the zombie over the player's own
        // first-person view.
        if (on != null && on == mc.getCameraEntity()
                && mc.options.getCameraType() == CameraType.FIRST_PERSON) {
            return true; // on your own head in first person: draw nothing
        }

        float[] pose = pose(m, id, state, riseTime);
        Matrix4f[] bones = matrices(m, pose);

        poseStack.pushPose();
        if (on != null) {
            // place the latcher on top of the player's interpolated position, facing the player's body
            float pt =mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
            Vec3 top = on.getPosition(pt);
            poseStack.translate(top.x - state.x, top.y + on.getBbHeight() - state.y, top.z - state.z);
            bodyRot = Mth.rotLerp(pt, on.yBodyRotO, on.yBodyRot);
        }
        // Turns the model to face the body direction, using the player's interpolated body yaw
        // when latched.
        poseStack.mulPose(new Matrix4f().rotationY((float) Math.toRadians(180.0f - bodyRot)));
        // a ducking zombie keeps full size; the kind's own scale multiplies in
        float size = (isDucking(state.scale, state.isBaby) ? 1f : state.scale) * ZombieKinds.scale(kind);
        poseStack.scale(size, size, size);

        // record zombies drawn close to their own entity, never latchers
        ClientLevel level = Minecraft.getInstance().level;
        // Records only when the rendered position is within 2 blocks (4 squared) of the real
        // entity, and only when the zombie is not latched.
        if (on == null && level != null && level.getEntity(id) instanceof Zombie z
                && z.distanceToSqr(state.x, state.y, state.z) < 4.0) {
            DrawnZombies.record(id, m, skinFor(id, kind), bones, state.x, state.y, state.z, state.bodyRot, size);
        }

        // live is true only on this path. Corpses and the dying crawl pass false.
        emit(m, bones, state, id, skinFor(id, kind), wounds, true, poseStack, collector);
        poseStack.popPose();
        return true;
    }

    /**
     * A corpse, drawn the same way and wearing the wounds that killed it. Returns false to let
     * vanilla draw the zombie where the pose model is unavailable.
     */
    public static boolean submitCorpse(LivingEntityRenderState state, Corpses.Pose corpse, Identifier wounds,
                                       PoseStack poseStack, SubmitNodeCollector collector) {
        // the SAME rig this zombie walked around with, by its kind
        String kind = ZombieKinds.of(corpse.source());
        BbModel m = model(kind);
        if (m == null || corpse.points() == null) return false; // no rig or no recorded pose
        Matrix4f[] bones = corpseMatrices(m, corpse);
        poseStack.pushPose();
        // not rotated: the pose points are already in world axes
        emit(m, bones, state, corpse.source(), skinFor(corpse.source(), kind), wounds, false, poseStack, collector);
        poseStack.popPose();
        return true;
    }

    /** Bone matrices for an animation at a given time. */
    public static Matrix4f[] sampledBones(BbModel m, String animation, float seconds) {
        if (m == null) return null;
        float[] pose = new float[m.bones.size() * B];
        sampleAll(m, m.animations.get(animation), seconds, pose);
        return matrices(m, pose);
    }

    /**
     * The denizen's death crawl. Returns false (and draws nothing of its own) for any other kind
     * or a rig with no crawl_death animation, so it is safe to call unconditionally.
     */
    public static boolean submitDying(LivingEntityRenderState state, int id, Identifier wounds,
                                      PoseStack poseStack, SubmitNodeCollector collector) {
        String kind = ZombieKinds.of(id);
        if (!"denizen".equals(kind)) return false;
        BbModel m = model(kind);
        BbModel.Animation anim = m == null ? null : m.animations.get("crawl_death");
        if (anim == null) return false;
        float[] pose = new float[m.bones.size() * B];
        // deathTime counts ticks; past the animation's end its last frame holds
        sampleAll(m, anim, Math.min(state.deathTime / 20f, anim.length), pose);
        Matrix4f[] bones = matrices(m, pose);
        poseStack.pushPose();
        poseStack.mulPose(new Matrix4f().rotationY((float) Math.toRadians(180.0f - state.bodyRot)));
        emit(m, bones, state, id, skinFor(id, kind), wounds, false, poseStack, collector);
        poseStack.popPose();
        return true;
    }

    /** Draws a posed zombie, live or dead -- the layers are the same ones it walked around with. */
    private static void emit(BbModel m, Matrix4f[] bones, LivingEntityRenderState state, int id, Identifier skin,
                             Identifier wounds, boolean live, PoseStack poseStack, SubmitNodeCollector collector) {
        if (ZombieFigure.submit(m, bones, state, id, skin, wounds, live, poseStack, collector)) return;

        // the same red-tint overlay vanilla applies, so a hit zombie reddens instead of losing its lighting
        int overlay = OverlayTexture.pack(OverlayTexture.u(0), OverlayTexture.v(state.hasRedOverlay));
        int light = state.lightCoords;
        // Cube coordinates are in model pixels, 16 per block, so this brings them to block units.
        poseStack.scale(1 / 16f, 1 / 16f, 1 / 16f);

        collector.submitCustomGeometry(poseStack, RenderTypes.entityCutout(skin),
            (p, vc) -> draw(m, bones, p, vc, 0, false, light, overlay));

        // the gore overlay, from texture slot 2
        collector.submitCustomGeometry(poseStack, RenderTypes.entityCutout(GORE),
            (p, vc) -> draw(m, bones, p, vc, 2, false, light, overlay));

        // snow, wet and dust layers over the whole body, faded in by their strength
        for (int k = 0; k < ZombieFx.KINDS; k++) {
            float a = ZombieFx.strength(id, k);
            if (a <= 0.02F) continue;
            // Strength becomes the alpha byte over white RGB. For example, 0.5 gives 127 in the
            // top byte. Layers at or below 0.02 are skipped.
            int color = ((int) (a * 255f) << 24) | 0xffffff;
            collector.order(1).submitCustomGeometry(poseStack, RenderTypes.entityTranslucent(FX[k]),
                (p, vc) -> draw(m, bones, p, vc, 0, false, light, overlay, color));
        }

        // a scorched tint over the skin
        float charred = ZombieBurn.charred(id);
        if (charred > 0.02F) {
            // Alpha comes from charred in the same way as the weather layers, over a fixed RGB.
            int color = ((int) (charred * 255f) << 24) | 0x1c1510;
            collector.order(1).submitCustomGeometry(poseStack, RenderTypes.entityTranslucent(skin),
                (p, vc) -> draw(m, bones, p, vc, 0, false, light, overlay, color));
        }

        // the wounds -- only faces that carry a wound rectangle are drawn.
        // Without a texture there is nothing to draw.
        if (wounds != null) {
            collector.order(2).submitCustomGeometry(poseStack, RenderTypes.entityTranslucent(wounds),
                (p, vc) -> draw(m, bones, p, vc, WOUNDS, false, light, overlay));
        }

        // the eyes glow at full brightness
        collector.order(3).submitCustomGeometry(poseStack, RenderTypes.entityTranslucentEmissive(EYES),
            (p, vc) -> draw(m, bones, p, vc, 1, true, 0xf000f0, OverlayTexture.NO_OVERLAY));
    }

    /** Collapses a bone to nothing, for parts a corpse has lost. */
    private static final Matrix4f HIDDEN = new Matrix4f().scaling(0.0F);
    /** How far a dead jaw hangs open, in degrees. */
    private static final float DEAD_JAW = 28.0F;

    /** Bone matrices that lay the rig along a corpse's recorded points. */
    private static Matrix4f[] corpseMatrices(BbModel m, Corpses.Pose c) {
        double[][] pts = c.points();
        double[][] f = Corpses.frame(pts);
        double[] up = f[0];
        double[] right = f[1];
        double[] neck = pts[1];
        double[] hips = pts[0];
        Matrix4f[] out = new Matrix4f[m.bones.size()];
        for (int i = 0; i < out.length; i++) {
            BbModel.Bone b = m.bones.get(i);
            out[i] = corpseBone(b, c, pts, f, neck, hips, right, up);
        }
        return out;
    }

    /**
     * side is +1 for "right_" bones and -1 for every other bone. The joint offsets are in blocks
     * and match the pivots used below: 0.3125 * 16 = 5 pixels for the shoulder, and 0.119 * 16 ≈
     * 1.9 for the hip.
     */
    private static Matrix4f corpseBone(BbModel.Bone b, Corpses.Pose c, double[][] pts, double[][] f, double[] neck,
                                       double[] hips, double[] right, double[] up) {
        boolean r = b.name.startsWith("right_");
        double side = r ? 1.0 : -1.0;
        double[] shoulder = Corpses.joint(neck, right, up, side * 0.3125, -0.125);
        double[] hip = Corpses.joint(hips, right, up, side * 0.119, 0.0);
        // point indices of this side's limbs
        int elbow = r ? 8 : 9;
        int hand = r ? 4 : 5;
        int knee = r ? 10 : 11;
        int foot = r ? 6 : 7;
        // The side prefix is stripped so both sides share the cases below. For example,
        // "right_arm" becomes "arm" and "left_shin" becomes "shin".
        String part = b.name.startsWith("right_") ? b.name.substring(6)
                : b.name.startsWith("left_") ? b.name.substring(5) : b.name;
        double[] upperDir = dir(shoulder, pts[elbow]);
        double[] thighDir = dir(hip, pts[knee]);
        // elbow and knee sit at fixed limb lengths from the shoulder and hip
        double[] elbowAt = {shoulder[0] + upperDir[0] * 0.25, shoulder[1] + upperDir[1] * 0.25,
                shoulder[2] + upperDir[2] * 0.25};
        double[] kneeAt = {hip[0] + thighDir[0] * 0.375, hip[1] + thighDir[1] * 0.375, hip[2] + thighDir[2] * 0.375};
        Matrix4f matrix;
        switch (part) {
            case "root":
            case "torso":
            case "chest":
                matrix = place(b, hips, f[1], f[0], 0.0, 12.0, 0.0);
                break;
            case "hi_head":
                // The head's up axis points from the neck toward pts[3].
                matrix = c.headless() ? HIDDEN : place(b, neck, right, dir(neck, pts[3]), 0.0, 24.0, 0.0);
                break;
            case "jaw":
                // the head's placement, with the jaw hanging open about its pivot
                matrix = c.headless() ? HIDDEN
                        : place(b, neck, right, dir(neck, pts[3]), 0.0, 24.0, 0.0).translate(b.px, b.py, b.pz)
                        .rotateX((float) Math.toRadians(-DEAD_JAW)).translate(-b.px, -b.py, -b.pz);
                break;
            case "arm":
                // The up axis is reversed so the bone's down direction runs from the shoulder
                // toward the elbow.
                matrix = place(b, shoulder, right, neg(upperDir), side * 5.0, 22.0, 0.0);
                break;
            case "forearm":
            case "hand":
                matrix = place(b, elbowAt, right, dir(pts[hand], elbowAt), side * 5.0, 18.0, 0.0);
                break;
            case "leg":
                matrix = place(b, hip, right, neg(thighDir), side * 1.9, 12.0, 0.0);
                break;
            case "wound":
                // the stump shows only when the leg is gone
                matrix = c.legless() ? place(b, hip, right, neg(thighDir), side * 1.9, 12.0, 0.0) : HIDDEN;
                break;
            case "shin":
            case "foot":
                matrix = c.legless() ? HIDDEN : place(b, kneeAt, right, dir(pts[foot], kneeAt), side * 1.9, 6.0, 0.0);
                break;
            // Any bone with an unrecognised part name follows the torso.
            default:
                matrix = place(b, hips, f[1], f[0], 0.0, 12.0, 0.0);
                break;
        }
        return matrix;
    }

    private static double[] neg(double[] v) {
        return new double[]{-v[0], -v[1], -v[2]};
    }

    /** Unit direction from a to b; straight up when the points coincide. */
    private static double[] dir(double[] a, double[] b) {
        double x = b[0] - a[0];
        double y = b[1] - a[1];
        double z = b[2] - a[2];
        double l = Math.sqrt(x * x + y * y + z * z);
        return l < 1e-06 ? new double[]{0.0, 1.0, 0.0} : new double[]{x / l, y / l, z / l};
    }

    /**
     * Places a bone at a world point (in blocks) with its up axis along {@code upDir}, the right axis
     * taken from {@code rightHint}, and the bone's pivot (in model pixels) moved onto the point.
     */
    private static Matrix4f place(BbModel.Bone b, double[] at, double[] rightHint, double[] upDir, double px,
                                  double py, double pz) {
        double[] y = upDir;
        double k = rightHint[0] * y[0] + rightHint[1] * y[1] + rightHint[2] * y[2];
        double[] x = {rightHint[0] - y[0] * k, rightHint[1] - y[1] * k, rightHint[2] - y[2] * k};
        double l = Math.sqrt(x[0] * x[0] + x[1] * x[1] + x[2] * x[2]);
        if (l < 0.0001) {
            // the hint runs along the up axis: pick any perpendicular
            x = Math.abs(y[1]) < 0.9 ? new double[]{y[2], 0.0, -y[0]} : new double[]{1.0, 0.0, 0.0};
            l = Math.sqrt(x[0] * x[0] + x[1] * x[1] + x[2] * x[2]);
        }
        x = new double[]{x[0] / l, x[1] / l, x[2] / l};
        double[] z = {x[1] * y[2] - x[2] * y[1], x[2] * y[0] - x[0] * y[2], x[0] * y[1] - x[1] * y[0]};
        Matrix4f rot = new Matrix4f((float) x[0], (float) x[1], (float) x[2], 0.0F, (float) y[0], (float) y[1],
                (float) y[2], 0.0F, (float) z[0], (float) z[1], (float) z[2], 0.0F, 0.0F, 0.0F, 0.0F, 1.0F);
        return new Matrix4f().translate((float) (at[0] * 16.0), (float) (at[1] * 16.0), (float) (at[2] * 16.0))
                .mul(rot).translate((float) -px, (float) -py, (float) -pz);
    }

    private static Matrix4f[] matrices(BbModel m, float[] pose) {
        return ZombieBody.matrices(m, pose);
    }

    /**
     * For each face, the four corners are given as 0/1 picks of min/max along x, y and z. Face
     * index f is shared with NORMALS and with each cube's uv, woundUv and texture arrays.
     */
    static final int[][][] CORNERS = {
        {{1, 1, 0}, {0, 1, 0}, {0, 0, 0}, {1, 0, 0}},  // north
        {{1, 1, 1}, {1, 1, 0}, {1, 0, 0}, {1, 0, 1}},  // east
        {{0, 1, 1}, {1, 1, 1}, {1, 0, 1}, {0, 0, 1}},  // south
        {{0, 1, 0}, {0, 1, 1}, {0, 0, 1}, {0, 0, 0}},  // west
        {{0, 1, 0}, {1, 1, 0}, {1, 1, 1}, {0, 1, 1}},  // up
        {{0, 0, 1}, {1, 0, 1}, {1, 0, 0}, {0, 0, 0}}  // down
    };
    /**
     * Corners are emitted in the order 0, 3, 2, 1, not as listed in CORNERS.
     */
    private static final int[] CCW = {0, 3, 2, 1};
    private static final float[][] NORMALS = {
        {0, 0, -1}, {1, 0, 0}, {0, 0, 1},
        {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}
    };

    /**
     * A color of -1 has every bit set, which is opaque white, so the texture is drawn unchanged.
     */
    private static void draw(BbModel m, Matrix4f[] bones, PoseStack.Pose pose, VertexConsumer vc,
                             int texture, boolean glowing, int light, int overlay) {
        draw(m, bones, pose, vc, texture, glowing, light, overlay, -1);
    }

    private static void draw(BbModel m, Matrix4f[] bones, PoseStack.Pose pose, VertexConsumer vc,
                             int texture, boolean glowing, int light, int overlay, int color) {
        draw(m, bones, pose, vc, texture, glowing, light, overlay, color, false);
    }

    // the wound layer only; skipReplaced leaves out cubes marked as replaced
    static void drawWounds(BbModel m, Matrix4f[] bones, PoseStack.Pose pose, VertexConsumer vc, int light, int overlay,
                           boolean skipReplaced) {
        draw(m, bones, pose, vc, WOUNDS, false, light, overlay, -1, skipReplaced);
    }

    static void draw(BbModel m, Matrix4f[] bones, PoseStack.Pose pose, VertexConsumer vc,
                             int texture, boolean glowing, int light, int overlay, int color, boolean skipReplaced) {
        // The uv size converts pixel rectangles to 0..1 coordinates. A slot beyond the rig's
        // uvSize array falls back to 64.
        float size = texture == WOUNDS ? BbModel.WOUND_ATLAS : (texture < m.uvSize.length ? m.uvSize[texture] : 64f);
        Vector3f v = new Vector3f(), nrm = new Vector3f();
        for (int i = 0; i < bones.length; i++) {
            Matrix4f bm = bones[i];
            // Bones collapsed to zero scale, such as HIDDEN for lost corpse parts, are skipped
            // entirely.
            if (Math.abs(bm.determinant3x3()) < 1e-6f) continue; // a hidden (flattened) bone draws nothing
            for (BbModel.Cube c : m.bones.get(i).cubes) {
                // The glowing flag splits cubes between the eye pass and every other pass, so no
                // cube is drawn in both.
                if (c.glowing != glowing) continue; // glowing cubes belong to the eye pass only
                if (skipReplaced && c.replaced) continue;
                float[] xs = {c.x0, c.x1}, ys = {c.y0, c.y1}, zs = {c.z0, c.z1};
                for (int f = 0; f < 6; f++) {
                    // the wound layer skips every untouched part: no rectangle, nothing drawn
                    float[] uv = texture == WOUNDS ? c.woundUv[f] : c.uv[f];
                    if (uv == null) continue;
                    // A face is drawn only in the pass whose texture slot it uses. The wound pass
                    // instead relies on the presence of a woundUv rectangle.
                    if (texture != WOUNDS && c.texture[f] != texture) continue;
                    // The face normal goes through the bone's rotation and then the pose's normal
                    // matrix, so lighting follows the posed limb.
                    bm.transformDirection(NORMALS[f][0], NORMALS[f][1], NORMALS[f][2], nrm).normalize();
                    pose.transformNormal(nrm.x, nrm.y, nrm.z, nrm);
                    for (int k : CCW) {
                        int[] cr = CORNERS[f][k];
                        v.set(xs[cr[0]], ys[cr[1]], zs[cr[2]]);
                        bm.transformPosition(v);
                        pose.pose().transformPosition(v); // apply the entity position
                        // corners 0 and 3 take the first u, corners 0 and 1 the first v
                        float u = (k == 0 || k == 3 ? uv[0] : uv[2]) / size;
                        float t = (k < 2 ? uv[1] : uv[3]) / size;
                        vc.addVertex(v.x, v.y, v.z, color, u, t, overlay, light, nrm.x, nrm.y, nrm.z);
                    }
                }
            }
        }
    }

    private static float clamp(float v, float lo, float hi) { return v < lo ? lo : Math.min(v, hi); }

    /** Smoothstep, endpoints pinned: the blend weight has no kink at 0 or 1. */
    private static float smooth(float x) {
        x = clamp(x, 0, 1);
        // For example, x = 0.25 gives 0.0625 * 2.5 = 0.156, and x = 0.5 gives exactly 0.5.
        return x * x * (3 - 2 * x);
    }

}
