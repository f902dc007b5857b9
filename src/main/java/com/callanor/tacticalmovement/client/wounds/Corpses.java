/*
 * Zombies killed by the server's report fall over and stay on the ground as corpses. spawn keys a
 * Corpse by the dying zombie's id; once that zombie leaves the level, a client-only clone with a
 * fresh negative id takes its place and carries the same corpse. pose gives each frame's Pose: the
 * body tips over along the hit direction, pivoting about its feet, and lies still once it lands.
 * The Pose holds twelve skeleton points relative to the entity in world axes, which the zombie
 * renderer lays its bones along; vanilla-drawn zombies get applyRotation and applyLimbs instead.
 * Corpses expire after a while or when too many lie about, and all go when the level changes.
 */
package com.callanor.tacticalmovement.client.wounds;

import com.mojang.blaze3d.vertex.PoseStack;
import com.callanor.tacticalmovement.network.BloodPayload;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;

import org.joml.Matrix4f;

/** Client-side zombie corpses: spawning, the fall, and the pose handed to the renderers. */
public final class Corpses {
    /** The corpse pose of a render state, or null for anything that is not a corpse. */
    public static final RenderStateDataKey<Pose> POSE = RenderStateDataKey.create(() -> "tacticalmovement:corpse");

    /**
     * One frame of a corpse. points, relative to the entity in world axes (blocks): 0 hips, 1 neck,
     * 2 chest, 3 head top, 4/5 right/left hand, 6/7 feet, 8/9 elbows, 10/11 knees. yaw is the fall
     * direction in degrees and fall the tip angle in degrees, 90 when lying flat.
     */
    public record Pose(int source, double[][] points, boolean headless, boolean legless, boolean red,
                       float yaw, float fall) {}

    /** Ticks the fall takes, ticks the red hurt tint lasts, and ticks a corpse stays. */
    public static int fallTicks = 12;
    public static int redTicks = 10;
    public static int lifeTicks = 1200;
    /** Most corpses kept at once; the oldest goes first. */
    public static int maxCorpses = 24;

    private static final class Corpse {
        final int source;
        final double x, y, z;
        final float yaw;
        final long born;
        final boolean headless, legless;
        int clone;

        Corpse(int source, double x, double y, double z, float yaw, long born, boolean headless, boolean legless) {
            this.source = source;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.born = born;
            this.headless = headless;
            this.legless = legless;
        }
    }

    /** Corpses in spawn order, each under its source id and, once cloned, its clone id too. */
    private static final Map<Integer, Corpse> BY_ID = new LinkedHashMap<>();
    /** Vanilla models whose head or legs a corpse hid, to be shown again for the living. */
    private static final Set<HumanoidModel<?>> HIDDEN = Collections.newSetFromMap(new IdentityHashMap<>());
    private static ClientLevel level;
    private static boolean ticking;
    private static int nextId = -5_000_000;

    private Corpses() {
    }

    /** Server-reported kill: the zombie with the payload's id becomes a corpse, falling along the hit. */
    public static void spawn(Minecraft mc, BloodPayload payload) {
        if (mc.level == null || BY_ID.containsKey(payload.entityId())) return;
        if (!(mc.level.getEntity(payload.entityId()) instanceof Zombie z)) return;
        if (!ticking) {
            ClientTickEvents.END_CLIENT_TICK.register(Corpses::tick);
            ticking = true;
        }
        if (level != mc.level) clear();
        level = mc.level;
        // With no horizontal hit direction the body falls backwards from where it faced.
        double dx = payload.dx(), dz = payload.dz();
        float yaw = dx * dx + dz * dz < 1e-6 ? z.getYRot() + 180f : (float) Math.toDegrees(Math.atan2(-dx, dz));
        BY_ID.put(z.getId(), new Corpse(z.getId(), z.getX(), z.getY(), z.getZ(), yaw, mc.level.getGameTime(),
                payload.kind() == BloodPayload.HEADSHOT, GoreChunks.legless(z.getId())));
        if (payload.kind() == BloodPayload.HEADSHOT) WoundFx.paintNeck(mc, z.getId(), z.getId());
    }

    /** Swaps departed zombies for clones, and retires old or surplus corpses. */
    private static void tick(Minecraft mc) {
        if (mc.level != level) {
            clear();
            level = mc.level;
            return;
        }
        if (level == null) return;
        long now = level.getGameTime();
        int count = (int) BY_ID.values().stream().distinct().count();
        for (Iterator<Map.Entry<Integer, Corpse>> it = BY_ID.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, Corpse> e = it.next();
            Corpse c = e.getValue();
            if (e.getKey() != c.source) continue;
            boolean old = now - c.born > lifeTicks || count > maxCorpses;
            if (old || (c.clone == 0 && level.getEntity(c.source) == null && !clone(c))) {
                if (c.clone != 0) level.removeEntity(c.clone, Entity.RemovalReason.DISCARDED);
                it.remove();
                count--;
            }
        }
        // Clone keys follow their source: drop any whose source is gone, add any just made.
        BY_ID.entrySet().removeIf(e -> e.getKey() != e.getValue().source && BY_ID.get(e.getValue().source) != e.getValue());
        for (Corpse c : BY_ID.values().toArray(new Corpse[0])) {
            if (c.clone != 0) BY_ID.put(c.clone, c);
        }
    }

    /** Puts a client-only zombie where the corpse lies; false when none could be made. */
    private static boolean clone(Corpse c) {
        Entity made = EntityTypes.ZOMBIE.create(level, new EntitySpawnRequest(EntitySpawnReason.LOAD, true));
        if (!(made instanceof Zombie zombie)) return false;
        zombie.setId(nextId--);
        WoundFx.transfer(c.source, zombie.getId());
        zombie.snapTo(c.x, c.y, c.z, 0f, 0f);
        zombie.setSilent(true);
        level.addEntity(zombie);
        c.clone = zombie.getId();
        return true;
    }

    private static void clear() {
        if (level != null) {
            for (Map.Entry<Integer, Corpse> e : BY_ID.entrySet()) {
                if (e.getKey() == e.getValue().clone) level.removeEntity(e.getKey(), Entity.RemovalReason.DISCARDED);
            }
        }
        BY_ID.clear();
    }

    /** True for a dying zombie that became a corpse and for a corpse clone. */
    public static boolean isCorpse(int entityId) {
        return BY_ID.containsKey(entityId);
    }

    /** This frame's pose of the entity, or null when it is no corpse. */
    public static Pose pose(int entityId, float partialTicks) {
        Corpse c = BY_ID.get(entityId);
        if (c == null || level == null) return null;
        float age = level.getGameTime() - c.born + partialTicks;
        // Falls like a toppling plank: slow at first, quicker as it goes.
        float t = Math.clamp(age / fallTicks, 0f, 1f);
        float fall = 90f * t * t;
        return new Pose(c.source, points(c.yaw, fall, c.legless), c.headless, c.legless, age < redTicks, c.yaw, fall);
    }

    /**
     * The skeleton standing up, as {side, height, forward} per point, with arms thrown out and the
     * legs apart. A legless body drops onto its hips.
     */
    private static final double[][] UPRIGHT = {
            {0, 0.75, 0}, {0, 1.5, 0}, {0, 1.15, 0}, {0, 2.0, 0},
            {0.75, 1.45, -0.1}, {-0.75, 1.45, -0.1}, {0.2, 0, 0}, {-0.2, 0, 0},
            {0.55, 1.3, -0.05}, {-0.55, 1.3, -0.05}, {0.16, 0.375, 0.05}, {-0.16, 0.375, 0.05}};

    private static double[][] points(float yaw, float fall, boolean legless) {
        double a = Math.toRadians(fall);
        double y = Math.toRadians(yaw);
        // forward is the fall direction; the body faces away from it, so its right side is
        // forward turned a quarter clockwise seen from above. Both are horizontal.
        double fx = -Math.sin(y), fz = Math.cos(y);
        double sx = fz, sz = -fx;
        double drop = legless ? 0.75 * Math.cos(a) : 0.0;
        double[][] out = new double[UPRIGHT.length][];
        for (int i = 0; i < out.length; i++) {
            double side = UPRIGHT[i][0], h = UPRIGHT[i][1], f = UPRIGHT[i][2];
            // Tipping about the feet: height turns into forward distance.
            double fwd = f * Math.cos(a) + h * Math.sin(a);
            double up = h * Math.cos(a) - f * Math.sin(a) + 0.12 * Math.sin(a) - drop;
            out[i] = new double[] {side * sx + fwd * fx, Math.max(0.05, up), side * sz + fwd * fz};
        }
        return out;
    }

    /** The body's axes from its points: {up (hips to neck), right (left knee to right knee)}. */
    public static double[][] frame(double[][] pts) {
        double[] up = unit(pts[1][0] - pts[0][0], pts[1][1] - pts[0][1], pts[1][2] - pts[0][2]);
        double[] hint = {pts[10][0] - pts[11][0], pts[10][1] - pts[11][1], pts[10][2] - pts[11][2]};
        double d = hint[0] * up[0] + hint[1] * up[1] + hint[2] * up[2];
        double[] right = unit(hint[0] - d * up[0], hint[1] - d * up[1], hint[2] - d * up[2]);
        return new double[][] {up, right};
    }

    /** base moved a along right and b along up. */
    public static double[] joint(double[] base, double[] right, double[] up, double a, double b) {
        return new double[] {base[0] + right[0] * a + up[0] * b, base[1] + right[1] * a + up[1] * b,
                base[2] + right[2] * a + up[2] * b};
    }

    private static double[] unit(double x, double y, double z) {
        double l = Math.sqrt(x * x + y * y + z * z);
        return l < 1e-6 ? new double[] {0, 1, 0} : new double[] {x / l, y / l, z / l};
    }

    /** Tips a vanilla-drawn body over along the fall direction, after the body rotation. */
    public static void applyRotation(PoseStack poseStack, Pose pose) {
        // The model faces -Z here; turning by -yaw sends +Z along the fall, so it topples onto
        // its back, tipping up toward +Z.
        poseStack.mulPose(new Matrix4f().rotationY((float) Math.toRadians(-pose.yaw())));
        poseStack.translate(0f, 0.12f * pose.fall() / 90f, 0f);
        poseStack.mulPose(new Matrix4f().rotationX((float) Math.toRadians(pose.fall())));
    }

    /** Lays a vanilla zombie model's limbs out as a corpse, hiding lost parts; others get them back. */
    public static void applyLimbs(HumanoidModel<?> model, HumanoidRenderState state) {
        Pose pose = state.getData(POSE);
        if (pose == null) {
            if (HIDDEN.remove(model)) {
                model.head.visible = true;
                model.hat.visible = true;
                model.rightLeg.visible = true;
                model.leftLeg.visible = true;
            }
            return;
        }
        float t = pose.fall() / 90f;
        model.head.xRot = 0f;
        model.head.yRot = 0f;
        model.rightArm.xRot = -2.4f * t;
        model.leftArm.xRot = -2.4f * t;
        model.rightArm.zRot = 0.9f * t;
        model.leftArm.zRot = -0.9f * t;
        model.rightLeg.xRot = 0f;
        model.leftLeg.xRot = 0f;
        model.rightLeg.zRot = 0.15f * t;
        model.leftLeg.zRot = -0.15f * t;
        if (pose.headless() || pose.legless()) HIDDEN.add(model);
        model.head.visible = !pose.headless();
        model.hat.visible = !pose.headless();
        model.rightLeg.visible = !pose.legless();
        model.leftLeg.visible = !pose.legless();
    }
}
