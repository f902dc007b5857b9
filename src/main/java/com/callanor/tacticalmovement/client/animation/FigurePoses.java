/*
 * Drives client-side static body poses on player models: a table of named poses, per-entity blend
 * state advanced each frame, and writing the blended joints into a jointed PlayerModel at render
 * time. start and stop register or fade entries in ACTIVE keyed by entity id. frame advances each
 * entry's weight and ends a pose once its entity walks, jumps, leaves the ground or changes
 * stance. apply poses the model and lifts it so its lowest point meets the floor, and mannequins
 * borrow the entry of the player whose profile id they carry. eyeOffset reruns the same posing on
 * saved part transforms to get a first-person camera offset, so apply must have run for the local
 * player first to cache its model and shape.
 */
package com.callanor.tacticalmovement.client.animation;

import com.mojang.blaze3d.vertex.PoseStack;
import com.callanor.tacticalmovement.client.cosmetics.physics.FigureKind;
import com.callanor.tacticalmovement.movement.MovementStance;
import com.callanor.tacticalmovement.movement.MovementStateAccess;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class FigurePoses {
    // Blend durations in seconds.
    public static float inTime = 0.6f;
    public static float outTime = 0.6f;
    public static float outMoveTime = 0.35f; // quick-out base duration when ended by moving
    public static float outMoveLying = 0.2f; // extra seconds for poses that lie down
    // Movement thresholds (blocks) that end a pose.
    public static float moveEnd = 0.2f;
    /**
     * Compared against the absolute vertical distance from the anchor, so rising or dropping past
     * it ends the pose.
     */
    public static float jumpEnd = 0.25f;
    // Head turn limits in radians.
    public static float headYaw = 1.0f;
    public static float headPitch = 0.45f;
    // Floor height and sink depth in model pixels.
    public static float ground = 24.0f;
    /**
     * Added to ground in the lift, so the lowest posed point sits this far below the floor line.
     */
    public static float sink = 0.25f;
    // Eye point relative to the head pivot, in model pixels.
    public static float eye = 3.7f;
    /**
     * Scaled by the pose weight and applied toward -z from the head pivot, so it is zero at rest.
     */
    public static float eyeForward = 3.0f;
    // Point on the torso's top face that the camera must clear.
    public static float topFront = 2.6f;
    // Eye push-back in model pixels across a full slide.
    public static float slideBack = 0.8f;
    /**
     * Added below the shin sole corners in leg, on top of a fixed 0.5 px.
     */
    public static float soleMargin = 0.4f;
    public static float debugSpreadDeg = -1.0f;

    /**
     * Row indices into Shape.parts; PARTS uses another layout, where head row 0 maps to PARTS[1]
     * and limb row r maps to PARTS[r + 2].
     */
    private static final int HEAD = 0, RARM = 1, RFORE = 2, LARM = 3, LFORE = 4, RLEG = 5, RSHIN = 6, LLEG = 7, LSHIN = 8;

    // Parts order: head, right arm, right forearm, left arm, left forearm, right leg, right shin, left leg, left shin.
    public record Shape(float tilt, float roll, float headZ, float look, float[][] parts) {
        /**
         * Each parts row is {xRot, yRot, zRot} in radians; tilt pitches the whole figure about a
         * pivot 12 px below the root (root xRot = -tilt), headZ shifts the head in z, and look
         * scales how far head yaw and pitch follow the view. This form leaves roll at zero.
         */
        public Shape(float tilt, float headZ, float look, float[][] parts) {
            this(tilt, 0f, headZ, look, parts);
        }
    }

    // Poses whose parts aren't mirror-symmetric.
    private static final Set<String> SIDED = Set.of("kneel1", "pinup", "recline", "lounge", "overshoulder");

    /**
     * Only names in this map can be started, so a pose defined only in MALE_POSES could never
     * become active.
     */
    public static final Map<String, Shape> POSES = new LinkedHashMap<>();
    // Masculine overrides keyed by pose name; shapeFor falls back to POSES when a name is absent.
    public static final Map<String, Shape> MALE_POSES = new LinkedHashMap<>();
    static {
        // The tilt's share of a right angle sets how lying a pose counts for the quick fade:
        // "back" at PI/2 gives 1, so a movement-ended fade takes 0.35 + 0.2 = 0.55 s, while
        // "stomach" gives about 0.873, so about 0.52 s.
        POSES.put("sit", new Shape(0.15f, 0f, 1.0f, new float[][]{
                {0.25f,0f,0f},{-0.70f,0f,-0.25f},{-0.35f,0f,0f},{-0.70f,0f,0.25f},{-0.35f,0f,0f},{-2.03f,0.06f,0f},{1.22f,0f,0f},{-2.03f,-0.06f,0f},{1.22f,0f,0f}}));
        POSES.put("sitopen", new Shape(0.25f, 0f, 1.0f, new float[][]{
                {0.15f,0f,0f},{-0.72f,0f,-0.1f},{-0.15f,0f,0f},{-0.72f,0f,0.1f},{-0.15f,0f,0f},{-1.55f,0.4f,0f},{0.45f,0f,0f},{-1.55f,-0.4f,0f},{0.45f,0f,0f}}));
        POSES.put("sitlean", new Shape(0.7f, 0f, 0.8f, new float[][]{
                {0.55f,0f,0.12f},{1.35f,0f,0.15f},{0f,0f,0f},{1.35f,0f,-0.15f},{0f,0f,0f},{-1.57f,0.15f,0f},{1.4f,0f,0f},{-0.95f,-0.3f,0f},{0.12f,0f,0f}}));
        POSES.put("back", new Shape((float)Math.PI/2f, -2.0f, 0.8f, new float[][]{
                {0.1f,0f,0f},{0f,0f,0.2f},{-0.15f,0f,0f},{0f,0f,-0.2f},{-0.15f,0f,0f},{-0.6f,0f,0.06f},{0.95f,0f,0f},{0f,0f,-0.08f},{0.05f,0f,0f}}));
        POSES.put("stomach", new Shape(-1.3707963f, 0f, 0.6f, new float[][]{
                {-1.2f,0f,0f},{-2.4f,0f,0f},{-2.85f,0f,2.1f},{-2.4f,0f,0f},{-2.85f,0f,-2.1f},{0.2f,0f,0.06f},{0.7f,0f,0f},{0.2f,0f,-0.06f},{0.2f,0f,0f}}));
        POSES.put("kneel", new Shape(0f, 0f, 1.0f, new float[][]{
                {0.1f,0f,0f},{-0.25f,0f,-0.12f},{-0.35f,0f,0f},{-0.25f,0f,0.12f},{-0.35f,0f,0f},{-1.0f,0f,0.04f},{2.57f,0f,0f},{-1.0f,0f,-0.04f},{2.57f,0f,0f}}));
        POSES.put("kneel1", new Shape(-0.08f, 0f, 1.0f, new float[][]{
                {0.10f,0f,0f},{-0.05f,0f,0.08f},{-0.20f,0f,0f},{-0.30f,0f,0.20f},{-0.70f,0f,0f},{0.18f,0f,0.03f},{1.25f,0f,0f},{-1.50f,0f,-0.05f},{1.50f,0f,0f}}));
        // The five-argument form supplies a roll, which place negates for mirrored poses.
        POSES.put("pinup", new Shape(0f, -0.06f, 0f, 0.7f, new float[][]{
                {0.08f, -0.25f, -0.12f},
                {0.83f, -1.09f, -0.14f},
                {-1.21f, 0f, 0f},
                {2.60f, -0.98f, 0.85f},
                {-0.92f, 0.04f, 0.03f},
                {-0.45f, -0.47f, 0.05f},
                {0.66f, 0f, 0f},
                {0f, 0f, 0.1f},
                {0f, 0f, 0.02f}}));
        POSES.put("recline", new Shape(0f, 1.0f, 0f, 0.6f, new float[][]{
                {0.05f,-0.1f,-0.7f},{0.39f,-0.74f,-0.02f},{-0.8f,0f,0f},{-0.83f,-0.09f,-0.6f},{-0.81f,0f,0f},{-0.78f,-0.28f,0.3f},{1.33f,0f,0f},{-0.05f,0.03f,0.57f},{0f,0f,0f}}));
        POSES.put("lounge", new Shape(1.2f, 0f, 0.6f, new float[][]{
                {0.62f,0f,0.18f},{1.4f,0.05f,0.03f},{-1.79f,0f,0f},{1.4f,-0.05f,-0.03f},{-1.79f,0f,0f},{-1.28f,0.06f,0.08f},{1.86f,0f,0f},{-0.4f,0.12f,0.11f},{0.09f,0f,0f}}));
        POSES.put("kneelarch", new Shape(0.12f, -0.80f, 0.6f, new float[][]{
                {-0.12f,0.25f,0.15f},{2.58f,0.98f,-0.83f},{-0.90f,-0.03f,-0.03f},{2.58f,-0.98f,0.83f},{-0.90f,0.03f,0.03f},{-0.01f,0.02f,0.11f},{1.62f,0f,0f},{-0.01f,-0.02f,-0.11f},{1.62f,0f,0f}}));
        POSES.put("overshoulder", new Shape(0f, 0.06f, 0f, 0.3f, new float[][]{
                {0.10f,1.15f,-0.12f},{0.89f,-0.87f,-0.19f},{-1.19f,-0.01f,0f},{0.19f,0.42f,-0.13f},{-0.36f,0f,-0.01f},{0f,0f,-0.10f},{0f,0f,-0.02f},{-0.23f,0.45f,0.08f},{0.69f,0f,0f}}));
        POSES.put("shake", new Shape(-0.85f, 0f, 0f, 0.6f, new float[][]{
                {-0.75f,0f,0f},{0.21f,-0.94f,0.39f},{-1.61f,0f,0f},{0.21f,0.94f,-0.39f},{-1.61f,0f,0f},{-1.9f,0.5f,0f},{1.2f,0f,0f},{-1.9f,-0.5f,0f},{1.2f,0f,0f}}));

        MALE_POSES.put("sit", new Shape(-0.20f, 0f, 1.0f, new float[][]{
                {-0.15f,0f,0f},{-0.95f,0f,-0.14f},{-0.50f,0f,0f},{-0.95f,0f,0.14f},{-0.50f,0f,0f},{-2.47f,0.45f,0f},{1.44f,0f,0f},{-2.47f,-0.45f,0f},{1.44f,0f,0f}}));
        MALE_POSES.put("sitopen", new Shape(0.35f, 0f, 1.0f, new float[][]{
                {0.2f,0.25f,0f},{0.7f,0f,0.25f},{-0.1f,0f,0f},{-0.7f,0f,0f},{-0.9f,0f,0f},{-1.45f,0.5f,0f},{0.35f,0f,0f},{-2.2f,-0.45f,0f},{1.75f,0f,0f}}));
        MALE_POSES.put("sitlean", new Shape(0.55f, 0f, 0.9f, new float[][]{
                {0.3f,0f,0f},{1.0f,0f,0.3f},{0f,0f,0f},{1.0f,0f,-0.3f},{0f,0f,0f},{-1.85f,0.3f,0f},{1.55f,0f,0f},{-1.2f,-0.35f,0f},{0.18f,0f,0f}}));
        MALE_POSES.put("back", new Shape((float)Math.PI/2f, -4.5f, 0.6f, new float[][]{
                {0.3f,0f,0f},{-3.0f,0f,-0.7f},{0f,0f,-1.9f},{-3.0f,0f,0.7f},{0f,0f,1.9f},{-0.65f,0.12f,0.06f},{1.0f,0f,0f},{0f,0f,-0.12f},{0.05f,0f,0f}}));
        MALE_POSES.put("stomach", new Shape(-1.3707963f, 0f, 0.6f, new float[][]{
                {-1.2f,0f,0f},{-1.38f,0.7f,1.18f},{-1.66f,0f,0.15f},{-1.4f,-0.71f,-1.11f},{-1.78f,0.07f,-0.2f},{0.2f,0f,0.1f},{0.12f,0f,0f},{0.2f,0f,-0.1f},{0.12f,0f,0f}}));
        MALE_POSES.put("kneel", new Shape(0f, 0f, 1.0f, new float[][]{
                        {0.05f,0f,0f},{0.05f,-0.08f,0.24f},{-0.82f,-0.44f,-0.50f},{0.05f,0.08f,-0.24f},{-0.82f,0.44f,0.50f},{-1.00f,0.28f,0.14f},{2.57f,0f,0f},{-1.00f,-0.28f,-0.14f},{2.57f,0f,0f}}));
        MALE_POSES.put("kneel1", new Shape(-0.32f, 0f, 1.0f, new float[][]{
                {-0.2f,0f,0f},{-0.25f,0f,0.1f},{-0.3f,0f,0f},{-0.79f,-0.33f,0.44f},{-0.37f,-0.36f,0.81f},{0.1f,0f,0.06f},{1.35f,0f,0f},{-1.85f,-0.15f,-0.06f},{1.72f,0f,0f}}));
        MALE_POSES.put("pinup", new Shape(0f, -0.03f, 0f, 0.9f, new float[][]{
                {-0.10f,-0.15f,0f},{0.08f,-0.80f,0.17f},{-0.91f,-0.10f,-0.08f},{0.08f,0.80f,-0.17f},{-0.91f,0.10f,0.08f},{-0.15f,0.03f,0.18f},{0f,0f,-0.03f},{0f,0f,-0.08f},{0f,0f,0.03f}}));
        MALE_POSES.put("recline", new Shape(0f, 1.0f, 0f, 0.6f, new float[][]{
                {0f,0f,-0.65f},{-0.38f,-0.82f,0.75f},{-0.21f,-0.04f,-0.2f},{-0.8f,-0.1f,-0.48f},{-0.81f,0f,0f},{-1.73f,1.04f,-0.66f},{1.53f,0.02f,0f},{0f,0f,0.57f},{0f,0f,0f}}));
        MALE_POSES.put("lounge", new Shape(1.2f, 0f, 0.8f, new float[][]{
                {0.95f,0f,0f},{1.21f,0f,0.08f},{-1.57f,0f,0f},{1.21f,0f,-0.08f},{-1.57f,0f,0f},{-1.26f,0.29f,0.26f},{1.82f,0f,0f},{-0.38f,-0.25f,-0.09f},{0.04f,0f,0.03f}}));
        MALE_POSES.put("kneelarch", new Shape(0.08f, -0.8f, 0.8f, new float[][]{
                {-0.05f,0f,0f},{2.7f,0.94f,-0.97f},{-1.25f,-0.07f,-0.02f},{2.7f,-0.94f,0.97f},{-1.25f,0.07f,0.02f},{-0.01f,0.04f,0.26f},{1.6f,0f,0f},{-0.01f,-0.04f,-0.26f},{1.6f,0f,0f}}));
        MALE_POSES.put("overshoulder", new Shape(0f, 0.03f, 0f, 0.3f, new float[][]{
                {0.05f,1.10f,0f},{0.12f,0.12f,0.16f},{-0.11f,0f,-0.04f},{0.15f,0.54f,-0.04f},{-0.53f,0.06f,0.11f},{0f,0f,0.05f},{0f,0f,-0.01f},{-0.10f,0.04f,-0.14f},{0.03f,0f,-0.01f}}));
        MALE_POSES.put("shake", new Shape(-0.9f, 0f, 0f, 0.6f, new float[][]{
                {-0.80f,0f,0f},{0.37f,-0.98f,0.21f},{-1.57f,0f,0f},{0.37f,0.98f,-0.21f},{-1.57f,0f,0f},{-1.95f,0.55f,0f},{1.25f,0f,0f},{-1.95f,-0.55f,0f},{1.25f,0f,0f}}));
    }

    /**
     * Blend state for one entity: p is progress 0..1 through the current fade-in or fade-out, w
     * the resulting weight, outFrom the weight when ending began, last the nanoTime of the last
     * update (0 before the first), and x, y, z the anchor position captured on the first update.
     */
    private static final class Entry {
        final String name;
        final boolean mirror;
        float p, w = 0f, outFrom = 1f;
        boolean quick, anchored, ending;
        long last;
        double x, y, z;
        // Cached for the first-person eye offset, set while applying to the local player.
        PlayerModel model;
        Shape shape;

        Entry(String name, boolean mirror) {
            this.name = name;
            this.mirror = mirror;
        }
    }

    /**
     * Keyed by entity id; mannequins have no entry of their own and are resolved through
     * reflectionOf.
     */
    private static final Map<Integer, Entry> ACTIVE = new HashMap<>();
    /**
     * Compared by identity, so any change of level, including to null, drops every pose.
     */
    private static Object lastLevel;
    public static boolean extractingWorld;

    private FigurePoses() {}

    /**
     * Replaces any existing entry outright, so switching poses restarts the new one from weight 0
     * instead of blending from the old one.
     */
    public static boolean start(int id, String name, boolean mirror) {
        if (!POSES.containsKey(name)) return false;
        ACTIVE.put(id, new Entry(name, mirror));
        return true;
    }

    /**
     * Uses the slower smooth fade; calling it again while already ending changes nothing but still
     * returns true.
     */
    public static boolean stop(int id) {
        Entry e = ACTIVE.get(id);
        if (e == null) return false;
        if (!e.ending) end(e, false);
        return true;
    }

    public static boolean isActive(int entityId) {
        return ACTIVE.containsKey(entityId);
    }

    public static boolean isSided(String name) {
        return SIDED.contains(name);
    }

    public static boolean isMirrored(int entityId) {
        Entry e = ACTIVE.get(entityId);
        return e != null && e.mirror;
    }

    public static boolean isPosed(int entityId, String name) {
        Entry e = ACTIVE.get(entityId);
        // Returns false once the pose is fading out, although weightOf still reports its weight
        // until it is removed.
        return e != null && !e.ending && e.name.equals(name);
    }

    // Blend of the named pose on this entity; mannequins take the pose of the player they portray.
    public static boolean lastFlipped;
    /**
     * Also sets lastFlipped as a side result; when ACTIVE is empty it returns before that reset,
     * so the flag keeps its previous value.
     */
    public static float weightOf(AvatarRenderState state, String name) {
        if (ACTIVE.isEmpty()) return 0f;
        Entry e = ACTIVE.get(state.id);
        lastFlipped = false;
        if (e == null) {
            e = reflectionOf(state.id);
            lastFlipped = reflFlip;
        }
        return e != null && e.name.equals(name) ? e.w : 0f;
    }

    /**
     * Resetting p makes the fade-out count from zero, and outFrom keeps it starting from the
     * current weight, so ending halfway through a fade-in does not jump.
     */
    private static void end(Entry e, boolean quick) {
        e.ending = true;
        e.quick = quick;
        e.outFrom = e.w;
        e.p = 0f;
    }

    public static void frame() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != lastLevel) {
            // Entries hold entity ids, which mean nothing in another level.
            ACTIVE.clear();
            lastLevel = mc.level;
        }
        if (ACTIVE.isEmpty() || mc.level == null) return;

        long now = System.nanoTime();
        Iterator<Map.Entry<Integer, Entry>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Entry> en = it.next();
            Entry e = en.getValue();
            Entity ent = mc.level.getEntity(en.getKey());
            // The entity has left the level, so its pose is dropped without a fade.
            if (ent == null) { it.remove(); continue; }

            // Per-entity clock, clamped to 0.1 s.
            float dt = e.last == 0L ? 0f : (float) Math.min(0.1, Math.max(0.0, (now - e.last) / 1e9));
            // Updates under 2 ms apart are skipped without touching last, so their time carries
            // into the next update rather than being lost.
            if (e.last != 0L && dt < 0.002f) continue;
            e.last = now;

            // The anchor is taken on the first update, not in start, and all movement checks in
            // ends are measured from it.
            if (!e.anchored) {
                e.anchored = true;
                e.x = ent.getX();
                e.y = ent.getY();
                e.z = ent.getZ();
            }

            if (!e.ending && ends(mc, ent, e)) end(e, true);

            if (e.ending) {
                // Quick out when ended by movement, slower for lying poses; otherwise a smooth fade.
                Shape s = e.shape != null ? e.shape : POSES.get(e.name);
                float lying = s == null ? 0f : Math.min(1f, Math.abs(s.tilt) / ((float) Math.PI / 2f));
                float duration = e.quick ? outMoveTime + outMoveLying * lying : outTime;
                // The 0.05 s floor avoids dividing by zero if a duration is set to 0.
                e.p = Math.min(1f, e.p + dt / Math.max(0.05f, duration));
                // The quick curve (1-p)^2(1+p) starts falling at full slope and eases into 0: at p
                // = 0.5 it gives 0.375 of outFrom, against 0.5 for the smooth fade.
                e.w = e.outFrom * (e.quick ? (1f - e.p) * (1f - e.p) * (1f + e.p) : 1f - smooth(e.p));
                if (e.p >= 1f) it.remove();
            } else {
                e.p = Math.min(1f, e.p + dt / Math.max(0.05f, inTime));
                e.w = smooth(e.p);
            }
        }
    }

    private static boolean ends(Minecraft mc, Entity ent, Entry e) {
        // Any movement or jump key ends the local player's pose at once, before it has moved;
        // other entities are ended only by the checks below.
        if (ent == mc.player && mc.player.input != null) {
            Input in = mc.player.input.keyPresses;
            if (in.forward() || in.backward() || in.left() || in.right() || in.jump()) return true;
        }
        double dx = ent.getX() - e.x, dz = ent.getZ() - e.z;
        // For example, a drift of 0.15 blocks on both x and z gives 0.045 against 0.04 and ends
        // the pose.
        if (dx * dx + dz * dz > moveEnd * moveEnd
                || Math.abs(ent.getY() - e.y) > jumpEnd || !ent.onGround()) return true;
        if (ent.isPassenger() || ent.isVisuallySwimming()
                || (ent.getPose() != Pose.STANDING && ent.getPose() != Pose.CROUCHING)) return true;
        if (ent instanceof LivingEntity le && (le.isFallFlying() || le.isAutoSpinAttack()
                || le.deathTime > 0 || le.isDeadOrDying())) return true;
        return ent instanceof MovementStateAccess m && m.tacticalMovement$getStance() != MovementStance.STANDING;
    }

    /**
     * Leaves the model untouched when the weight is negligible or the model lacks the forearm and
     * shin children.
     */
    public static void apply(AvatarRenderState state, PlayerModel m) {
        if (ACTIVE.isEmpty()) return;
        Entry e = ACTIVE.get(state.id);
        boolean flip = false;
        if (e == null) {
            e = reflectionOf(state.id);
            flip = reflFlip;
        }
        if (e == null || e.w <= 0.0005f || !parts(m)) return;
        Shape s = shapeFor(state, e.name);
        // Shape and model are cached only when drawing the entity's own entry, not a mannequin
        // reflecting it, so eyeOffset uses the player's own shape.
        if (!flip && ACTIVE.get(state.id) == e) {
            e.shape = s;
            if (state instanceof TacticalRenderStateAccess t && t.tacticalMovement$isLocalPlayer()) e.model = m;
        }
        // The mannequin flip toggles the entry's mirror flag rather than replacing it.
        pose(state, m, s, e.mirror != flip, e.w);
    }

    // Set by reflectionOf: the mannequin's main arm differs from its player's.
    private static boolean reflFlip;
    /**
     * Looks the player up by the id in the mannequin's profile; returns null when the entity is
     * not a mannequin, has no id or that player is absent.
     */
    private static Entry reflectionOf(int mannequinId) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !(mc.level.getEntity(mannequinId) instanceof Mannequin man)) return null;
        UUID uuid = man.getProfile().partialProfile().id();
        Player p = uuid == null ? null : mc.level.getPlayerByUUID(uuid);
        if (p == null) return null;
        reflFlip = man.getMainArm() != p.getMainArm();
        return ACTIVE.get(p.getId());
    }

    // PARTS: root, head, body, right arm, right forearm, left arm, left forearm, right leg, right shin, left leg, left shin.
    private static final ModelPart[] PARTS = new ModelPart[11];
    /**
     * Six values (position then rotation) for each of the 11 PARTS, used by reference to restore
     * the model.
     */
    private static final float[] SAVED = new float[66];

    /**
     * Refills the shared PARTS array from this model on every call, so later helpers always work
     * on the model last passed here.
     */
    private static boolean parts(PlayerModel m) {
        // Poses need the jointed model; without the child bones they are skipped.
        if (!(m.rightLeg.hasChild("right_shin") && m.leftLeg.hasChild("left_shin")
                && m.rightArm.hasChild("right_forearm") && m.leftArm.hasChild("left_forearm"))) return false;
        PARTS[0] = m.root();
        PARTS[1] = m.head;
        PARTS[2] = m.body;
        PARTS[3] = m.rightArm;
        PARTS[4] = m.rightArm.getChild("right_forearm");
        PARTS[5] = m.leftArm;
        PARTS[6] = m.leftArm.getChild("left_forearm");
        PARTS[7] = m.rightLeg;
        PARTS[8] = m.rightLeg.getChild("right_shin");
        PARTS[9] = m.leftLeg;
        PARTS[10] = m.leftLeg.getChild("left_shin");
        return true;
    }

    /**
     * The lift is found on a scratch pose with zero head turn, so head yaw and pitch do not move
     * the figure up or down; it is added after place because place rewrites the root.
     */
    private static void pose(AvatarRenderState state, PlayerModel m, Shape s, boolean flip, float w) {
        float lift = reference(m, s, flip, w, 0f, 0f, null);
        float yaw = Math.clamp(state.yRot * Mth.DEG_TO_RAD, -headYaw, headYaw) * s.look;
        float pitch = Math.clamp(state.xRot * Mth.DEG_TO_RAD, -headPitch, headPitch) * s.look;
        place(s, flip, w, yaw, pitch);
        PARTS[0].y += lift;
    }

    /**
     * A mirrored pose swaps left and right rows and negates their yaw and roll, so the figure
     * becomes its own reflection.
     */
    private static void place(Shape s, boolean flip, float w, float yaw, float pitch) {
        float[][] p = s.parts;
        float[] h = p[HEAD];
        set(PARTS[1], w, h[0] + pitch, (flip ? -h[1] : h[1]) + yaw, flip ? -h[2] : h[2]);
        PARTS[1].z += s.headZ * w;
        set(PARTS[2], w, 0f, 0f, 0f);
        limb(PARTS[3], PARTS[4], p[flip ? LARM : RARM], p[flip ? LFORE : RFORE], flip, w);
        limb(PARTS[5], PARTS[6], p[flip ? RARM : LARM], p[flip ? RFORE : LFORE], flip, w);
        limb(PARTS[7], PARTS[8], p[flip ? LLEG : RLEG], p[flip ? LSHIN : RSHIN], flip, w);
        limb(PARTS[9], PARTS[10], p[flip ? RLEG : LLEG], p[flip ? RSHIN : LSHIN], flip, w);

        // Tilt and roll the whole model about a pivot 12 px below the root.
        ModelPart root = PARTS[0];
        // The root is not blended through set; instead its tilt and roll are scaled by w and it is
        // placed from the default pose.
        root.resetPose();
        float t = s.tilt * w;
        float r = (flip ? -s.roll : s.roll) * w;
        root.xRot = -t;
        root.zRot = r;
        // Offsets the root so the point 12 px below it stays fixed: with no tilt or roll all three
        // are 0, and at tilt PI/2 with no roll y and z are both 12.
        root.x = 12f * Mth.cos(t) * Mth.sin(r);
        root.y = 12f - 12f * Mth.cos(t) * Mth.cos(r);
        root.z = 12f * Mth.sin(t);
    }

    // Poses a scratch copy to find the lift that keeps the lowest point on the ground, optionally
    // writing the eye offset from rest; the parts' previous transforms are restored afterwards.
    private static float reference(PlayerModel m, Shape s, boolean flip, float w,
                                   float yaw, float pitch, Vector3f eyeOut) {
        // Every part is saved and reset so the rest baseline below is measured on the default
        // pose, not on whatever animation set before.
        for (int i = 0; i < PARTS.length; i++) {
            ModelPart part = PARTS[i];
            int k = i * 6;
            SAVED[k] = part.x; SAVED[k + 1] = part.y; SAVED[k + 2] = part.z;
            SAVED[k + 3] = part.xRot; SAVED[k + 4] = part.yRot; SAVED[k + 5] = part.zRot;
            part.resetPose();
        }
        float restLow = lowest(m);
        float restEyeX = PARTS[1].x;
        // Model y grows downward, so the eye lies eye px above the head pivot.
        float restEyeY = PARTS[1].y - eye;
        float restEyeZ = PARTS[1].z;
        place(s, flip, w, yaw, pitch);
        // Blends from no lift to full grounding: at w = 0 the pose equals rest and lift is 0; at w
        // = 0.5 with a posed low of 18 and a rest low of 24 it gives 6.25 - 0.5 * 0.25 = 6.125.
        float lift = ground + sink - lowest(m) - (1f - w) * (ground + sink - restLow);
        if (eyeOut != null) {
            ModelPart root = PARTS[0];
            // ROOT now includes the lift, and clearOfTorsoTop reads this same matrix.
            ROOT.identity().translate(root.x, root.y + lift, root.z)
                    .rotateZYX(root.zRot, root.yRot, root.xRot);
            local(PARTS[1], ROOT, PART);
            PART.transformPosition(0f, -eye, -eyeForward * w, eyeOut);
            clearOfTorsoTop(eyeOut, w);
            // Subtracting the rest eye turns the posed eye point into an offset from the normal
            // eye.
            eyeOut.sub(restEyeX, restEyeY, restEyeZ);
        }
        // Restores the saved transforms so the scratch pose leaves no trace on the model.
        for (int i = 0; i < PARTS.length; i++) {
            ModelPart part = PARTS[i];
            int k = i * 6;
            part.x = SAVED[k]; part.y = SAVED[k + 1]; part.z = SAVED[k + 2];
            part.xRot = SAVED[k + 3]; part.yRot = SAVED[k + 4]; part.zRot = SAVED[k + 5];
        }
        return lift;
    }

    // For upright poses, pulls the eye forward so the view over the torso's top face isn't blocked.
    private static void clearOfTorsoTop(Vector3f e, float w) {
        ROOT.transformDirection(0f, -1f, 0f, V);
        float upright = smooth((-V.y - 0.3f) / 0.4f) * w;
        if (upright <= 0f) return;
        ROOT.transformPosition(0f, 0f, -topFront, V);
        // Positive means the eye is above that torso point, since y grows downward.
        float below = V.y - e.y;
        if (below <= 0f) return;
        float half = 0.5f * Minecraft.getInstance().options.fov().get() * Mth.DEG_TO_RAD;
        // The limit puts the torso point on the ray dropping at half the field of view; with the
        // eye 2 px above it and a 70 degree view it is about 1.4 px forward of the point.
        float z = V.z - below * (float) Math.tan(half);
        if (e.z > z) e.z = Mth.lerp(upright, e.z, z);
    }

    /**
     * Male figures use their override when one exists; otherwise, and for other figures, the
     * shared table.
     */
    private static Shape shapeFor(AvatarRenderState state, String name) {
        if (FigureKind.of(state).male()) {
            Shape male = MALE_POSES.get(name);
            if (male != null) return male;
        }
        return POSES.get(name);
    }

    private static void limb(ModelPart upper, ModelPart lower, float[] a, float[] b, boolean flip, float w) {
        float k = flip ? -1f : 1f;
        set(upper, w, a[0], a[1] * k, a[2] * k);
        set(lower, w, b[0], b[1] * k, b[2] * k);
    }

    /**
     * Rotations lerp from the part's current values to the targets, while positions lerp to the
     * part's default offsets; at w = 1 the part is exactly its default position with the target
     * rotation.
     */
    private static void set(ModelPart part, float w, float x, float y, float z) {
        float px = part.x, py = part.y, pz = part.z, rx = part.xRot, ry = part.yRot, rz = part.zRot;
        part.resetPose();
        part.x = Mth.lerp(w, px, part.x);
        part.y = Mth.lerp(w, py, part.y);
        part.z = Mth.lerp(w, pz, part.z);
        part.xRot = Mth.lerp(w, rx, x);
        part.yRot = Mth.lerp(w, ry, y);
        part.zRot = Mth.lerp(w, rz, z);
    }

    // Lowest model-space point (largest y) over the torso box corners and the limb chains.
    private static float lowest(PlayerModel m) {
        ModelPart root = PARTS[0];
        ROOT.identity().translate(root.x, root.y, root.z).rotateZYX(root.zRot, root.yRot, root.xRot);
        local(m.body, ROOT, PART);
        float low = -1e9f;
        for (int i = 0; i < 8; i++) {
            low = Math.max(low, y(PART, (i & 1) == 0 ? -3f : 3f, (i & 2) == 0 ? 0f : 12f, (i & 4) == 0 ? -1.4f : 1.4f));
        }
        low = Math.max(low, chain(PARTS[3], PARTS[4], -0.75f, -1f, 4f, 1.75f));
        low = Math.max(low, chain(PARTS[5], PARTS[6], 0.75f, -1f, 4f, 1.75f));
        low = Math.max(low, Math.min(chain(PARTS[7], PARTS[8], 0f, 1f, 6f, 2f), leg(PARTS[7], PARTS[8])));
        low = Math.max(low, Math.min(chain(PARTS[9], PARTS[10], 0f, 1f, 6f, 2f), leg(PARTS[9], PARTS[10])));
        return low;
    }

    /**
     * Takes the deeper of two thigh-axis points and the knee, adds 2 px thickness, then compares
     * with the lowest sole corner plus 0.5 px and soleMargin.
     */
    private static float leg(ModelPart upper, ModelPart lower) {
        local(upper, ROOT, PART);
        float a = Math.max(y(PART, 0f, 1f, 0f), y(PART, 0f, 6f, 0f));
        local(lower, PART, CHILD);
        float sole = -1e9f;
        for (int i = 0; i < 4; i++) {
            sole = Math.max(sole, y(CHILD, (i & 1) == 0 ? -1.5f : 1.5f, 5.5f, (i & 2) == 0 ? -1.5f : 1.5f));
        }
        return Math.max(Math.max(a, y(CHILD, 0f, 0f, 0f)) + 2f, sole + 0.5f + soleMargin);
    }

    /**
     * Samples two axis points on each segment at x offset cx and adds r as the limb's half
     * thickness.
     */
    private static float chain(ModelPart upper, ModelPart lower, float cx, float top, float upperEnd, float r) {
        local(upper, ROOT, PART);
        float a = Math.max(y(PART, cx, top, 0f), y(PART, cx, upperEnd, 0f));
        local(lower, PART, CHILD);
        float b = Math.max(y(CHILD, cx, 0f, 0f), y(CHILD, cx, 5.7f, 0f));
        return Math.max(a, b) + r;
    }

    /**
     * Shared scratch matrices: lowest, leg and chain overwrite them in turn, and reference leaves
     * ROOT set for clearOfTorsoTop.
     */
    private static final Matrix4f ROOT = new Matrix4f(), PART = new Matrix4f(), CHILD = new Matrix4f();
    private static final Vector3f V = new Vector3f();
    private static final Vector3f EYE = new Vector3f();

    private static void local(ModelPart part, Matrix4f parent, Matrix4f out) {
        out.set(parent).translate(part.x, part.y, part.z).rotateZYX(part.zRot, part.yRot, part.xRot);
    }

    /**
     * Writes into the shared V, so any V value a caller still needs must be read before calling
     * this.
     */
    private static float y(Matrix4f mat, float x, float y, float z) {
        return mat.transformPosition(x, y, z, V).y;
    }

    /**
     * Smoothstep on a clamped input: 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    private static float smooth(float x) {
        float e = Math.clamp(x, 0f, 1f);
        return e * e * (3f - 2f * e);
    }

    // Pose weight of the local player while viewing in first person, otherwise 0.
    public static float firstPersonWeight() {
        Minecraft mc = Minecraft.getInstance();
        if (ACTIVE.isEmpty() || mc.player == null || mc.getCameraEntity() != mc.player
                || !mc.options.getCameraType().isFirstPerson()) return 0f;
        Entry e = ACTIVE.get(mc.player.getId());
        return e == null ? 0f : e.w;
    }

    public static boolean showsOwnBody() {
        return firstPersonWeight() > 0.01f;
    }

    // World-space camera offset from the rest eye for the posed player, or null when not posed.
    public static Vec3 eyeOffset(Player player, float partialTicks) {
        Entry e = ACTIVE.get(player.getId());
        if (e == null || e.w <= 0.0005f || e.model == null || e.shape == null || !parts(e.model)) return null;
        float bodyRot = Mth.rotLerp(partialTicks, player.yBodyRotO, player.yBodyRot);
        float headRot = Mth.rotLerp(partialTicks, player.yHeadRotO, player.yHeadRot);
        // Head yaw is taken relative to the body and wrapped, so a head 30 degrees right of the
        // body gives about 0.52 rad before the clamp and the look scale.
        float yaw = Math.clamp(Mth.wrapDegrees(headRot - bodyRot) * Mth.DEG_TO_RAD, -headYaw, headYaw) * e.shape.look;
        float pitch = Math.clamp(player.getXRot(partialTicks) * Mth.DEG_TO_RAD, -headPitch, headPitch) * e.shape.look;
        reference(e.model, e.shape, e.mirror, e.w, yaw, pitch, EYE);
        // Converts model pixels (16 per block) to blocks with the player's scale; x and y are
        // negated and the vector is turned by 180 minus body yaw to go from model axes to world
        // axes.
        float k = 0.9375f * player.getScale() / 16f;
        Vector3f v = new Vector3f(-EYE.x * k, -EYE.y * k, EYE.z * k).rotateY((180f - bodyRot) * Mth.DEG_TO_RAD);
        return new Vec3(v.x, v.y, v.z);
    }

    public static final RenderStateDataKey<Boolean> HIDE_HEAD =
            RenderStateDataKey.create(() -> "tacticalmovement:pose_hide_head");

    /**
     * Acts only on states flagged with HIDE_HEAD; the shift is slideBack * (1 - weight)^2, so 0.8
     * px unposed, 0.2 px at weight 0.5 and none at full pose.
     */
    public static void firstPersonSlide(AvatarRenderState state, PoseStack poseStack) {
        if (!Boolean.TRUE.equals(state.getData(HIDE_HEAD))) return;
        float k = 1f - firstPersonWeight();
        if (k > 0f) poseStack.translate(0f, 0f, slideBack * k * k);
    }

    /**
     * Drops every pose at once, with no fade-out.
     */
    public static void clear() {
        ACTIVE.clear();
    }
}
