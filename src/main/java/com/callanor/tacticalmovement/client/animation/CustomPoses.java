/*
 * Drives a shock emote by writing angles straight onto a PlayerModel's parts and a whole-body
 * offset and tilt onto the PoseStack. pose and animate record one entry per entity id, either
 * static or timestamped. stop and isActive remove or query that entry. At render time,
 * applyRotation and applyModel each call frame, which turns elapsed seconds into tilt, hip lift,
 * leg angle, knee bend and a blend weight. frame also drops the entry once the timed animation has
 * run past its end.
 */
package com.callanor.tacticalmovement.client.animation;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * Emote poses driven by code rather than model bones. Two modes:
 * <ul>
 *   <li>{@link #pose} -- holds the static shock pose until stopped.</li>
 *   <li>{@link #animate} -- plays the timed shock reaction, which ends on its own.</li>
 * </ul>
 * These write the model's parts directly; {@link #applyRotation} moves the whole
 * body and {@link #applyModel} sets the individual parts.
 */
public final class CustomPoses {
    private CustomPoses() {
    }

    /**
     * Phase boundaries in seconds since animate: jolt 0 to 0.35, sit 0.35 to 1.25, gasp 1.25 to
     * 1.65, stand 1.65 to 2.6; after that the entry is removed.
     */
    private static final float JOLT_END = 0.35F;
    private static final float SIT_END = 1.25F;
    private static final float GASP_END = 1.65F;
    private static final float STAND_END = 2.6F;
    /**
     * Upward body offset used by applyRotation: LOW_HIP while posed and in the early phases,
     * easing to HIP during stand-up.
     */
    private static final float LOW_HIP = 0.15F;
    private static final float HIP = 0.75F;

    /**
     * Base x, y, z angles in radians for each part name; applyModel clones the arrays it changes.
     */
    public static final Map<String, float[]> SHOCK = new LinkedHashMap<>();

    static {
        SHOCK.put("head", new float[]{0.0F, 0.3F, 0.0F});
        SHOCK.put("rarm", new float[]{0.0F, 0.0F, 1.35F});
        SHOCK.put("rfore", new float[]{0.0F, 0.0F, 0.0F});
        SHOCK.put("larm", new float[]{-0.6F, 0.0F, 0.45F});
        SHOCK.put("lfore", new float[]{-1.9F, 0.0F, 0.0F});
        SHOCK.put("rleg", new float[]{0.0F, 0.0F, 0.3F});
        SHOCK.put("lleg", new float[]{0.0F, 0.0F, -0.3F});
    }

    // Per-entity active emote. animStart < 0 = static 'pose' mode; otherwise the
    // nanotime an 'animate' started. An animate expires.
    private static final Map<Integer, Entry> ACTIVE = new HashMap<>();

    /**
     * An animStart of -1 marks static pose mode.
     */
    private record Entry(String pose, long animStart) {
    }

    public static boolean pose(int entityId, String name) {
        // Only "shock" is accepted; any other name leaves ACTIVE untouched and returns false.
        if (!"shock".equals(name)) return false;
        ACTIVE.put(entityId, new Entry(name, -1L));
        return true;
    }

    public static boolean animate(int entityId, String name) {
        if (!"shock".equals(name)) return false;
        // Calling animate again restarts the timer from now.
        ACTIVE.put(entityId, new Entry(name, System.nanoTime()));
        return true;
    }

    public static boolean stop(int entityId) {
        // True only if this entity had an emote running.
        return ACTIVE.remove(entityId) != null;
    }

    public static boolean isActive(int entityId) {
        return ACTIVE.containsKey(entityId);
    }

    /**
     * tilt is in degrees about X, lift is the body offset, legWorld and knee are in radians,
     * weight blends head and arms onto the model, t is elapsed seconds, and posed marks static
     * mode.
     */
    private record Frame(float tilt, float lift, float legWorld, float knee, float weight, float t, boolean posed) {
    }

    /**
     * Returns null when there is no entry or the animation has ended; the first caller after the
     * end removes the entry.
     */
    private static Frame frame(int id) {
        Entry e = ACTIVE.get(id);
        if (e == null) return null;
        if (e.animStart < 0L) {
            return new Frame(90.0F, LOW_HIP, 0.0F, 0.0F, 1.0F, 0.0F, true);
        }
        // Nanosecond difference converted to seconds.
        float t = (System.nanoTime() - e.animStart) / 1.0E9F;
        if (t >= STAND_END) {
            ACTIVE.remove(id);
            return null;
        }
        if (t < JOLT_END) {
            // A half sine rises to 1 at t = 0.175 and falls back to 0 at 0.35, so the tilt dips
            // from 90 to 68 degrees and returns.
            float k = Mth.sin((float) Math.PI * t / JOLT_END);
            return new Frame(90.0F - 22.0F * k, LOW_HIP, 0.0F, 0.0F, 1.0F, t, false);
        }
        if (t < SIT_END) {
            // For example, t = 0.8 gives 0.45 / 0.9 = 0.5, which eases to 0.5, so the tilt is 45
            // degrees.
            float s = ease((t - JOLT_END) / (SIT_END - JOLT_END));
            return new Frame(90.0F * (1.0F - s), LOW_HIP, 0.0F, 0.0F, 1.0F, t, false);
        }
        if (t < GASP_END) {
            // The tilt dips to -6 degrees at the middle of the gasp and returns to 0.
            float g = Mth.sin((float) Math.PI * (t - SIT_END) / (GASP_END - SIT_END));
            return new Frame(-6.0F * g, LOW_HIP, 0.0F, 0.0F, 1.0F, t, false);
        }
        float s = (t - GASP_END) / (STAND_END - GASP_END);
        float es = ease(s);
        // tuck peaks near s = 0.43 and is back near 0 from s = 0.87, because the clamp holds the
        // sine argument at pi.
        float tuck = Mth.sin((float) Math.PI * Math.min(1.0F, s * 1.15F));
        // At s = 1 the lift is 0.75, legWorld is 0 and the weight is 0, so head and arms return
        // fully to the model's own angles.
        return new Frame(-25.0F * tuck, Mth.lerp(es, LOW_HIP, HIP) - 0.12F * tuck,
                -(float) (Math.PI / 2) * (1.0F - es) - 0.5F * tuck, 1.3F * tuck, 1.0F - es, t, false);
    }

    private static float ease(float x) {
        // Smoothstep on x clamped to 0..1: ease(0.25) = 0.15625 and ease(0.5) = 0.5.
        x = Math.clamp(x, 0.0F, 1.0F);
        return x * x * (3.0F - 2.0F * x);
    }

    /** Whole-body offset/tilt into the entity's {@link com.mojang.blaze3d.vertex.PoseStack PoseStack}
     *  when this entity has an active emote. */
    public static void applyRotation(int id, PoseStack poseStack) {
        Frame f = frame(id);
        if (f == null) return;
        // The tilt pivots at the lifted height, then the body shifts down 0.75; PoseStack steps
        // compose, so this order sets the pivot.
        poseStack.translate(0.0F, f.lift, 0.0F);
        poseStack.mulPose(new Matrix4f().rotationX((float) Math.toRadians(f.tilt)));
        poseStack.translate(0.0F, -0.75F, 0.0F);
    }

    /** Per-part pose into the model. Drives whichever emote this entity has active:
     *  the timed 'shock' animation (frame-driven) or the static pose. */
    public static void applyModel(int id, PlayerModel model) {
        Frame f = frame(id);
        if (f == null) return;
        float tiltRad = (float) Math.toRadians(f.tilt);
        // Until stand-up the legs are held at -pi/2 in world terms; with a 90 degree tilt, legX =
        // -pi/2 + pi/2 = 0, straight along the body.
        float legWorld = (f.posed || f.t < GASP_END) ? -(float) (Math.PI / 2) : f.legWorld;
        float legX = legWorld + tiltRad;
        float w = f.weight;
        // Scales the legs' sideways splay: 1 until sitting ends, 0.6 during the gasp, then 0.6
        // times a weight that fades to 0.
        float spread = (f.posed || f.t < SIT_END)
                ? 1.0F
                : (f.t < GASP_END ? 0.6F : 0.6F * w);

        float[] rl = SHOCK.get("rleg");
        float[] ll = SHOCK.get("lleg");
        set(model.rightLeg, legX, rl[1] * spread, rl[2] * spread, 1.0F);
        set(model.leftLeg, legX, ll[1] * spread, ll[2] * spread, 1.0F);
        // Shin bend is written outright, not blended.
        shin(model.rightLeg, "right_shin", f.knee);
        shin(model.leftLeg, "left_shin", f.knee);
        // Body rotation is zeroed because the whole-body tilt comes from applyRotation.
        model.body.xRot = 0.0F;
        model.body.yRot = 0.0F;
        model.body.zRot = 0.0F;

        // Clones protect SHOCK from the in-place edits below; larm and lfore are never edited, so
        // they use the shared arrays.
        float[] head = SHOCK.get("head").clone();
        float[] rarm = SHOCK.get("rarm").clone();
        float[] rfore = SHOCK.get("rfore").clone();
        float[] larm = SHOCK.get("larm");
        float[] lfore = SHOCK.get("lfore");
        if (!f.posed) {
            if (f.t < JOLT_END) {
                float k = Mth.sin((float) Math.PI * f.t / JOLT_END);
                head[0] -= 0.5F * k;
                // Head yaw fades to 0 at the jolt peak and returns.
                head[1] *= 1.0F - k;
                rarm[0] -= 0.9F * k;
                rarm[2] -= 0.4F * k;
            } else {
                float s = ease((f.t - JOLT_END) / (SIT_END - JOLT_END));
                head[0] = Mth.lerp(s, 0.0F, 0.35F);
                // head[1] still holds the cloned 0.3 here, so the yaw eases from 0.3 to 0.
                head[1] = Mth.lerp(s, head[1], 0.0F);
                rarm[0] = Mth.lerp(s, 0.0F, 0.45F);
                rarm[2] = Mth.lerp(s, rarm[2], 0.35F);
                rfore[0] = 0.0F;
                if (f.t >= SIT_END && f.t < GASP_END) {
                    // One full sine cycle of head nod across the gasp.
                    head[0] += 0.12F * Mth.sin((float) (2.0 * Math.PI) * (f.t - SIT_END) / (GASP_END - SIT_END));
                }
            }
        }
        set(model.head, head[0], head[1], head[2], w);
        set(model.rightArm, rarm[0], rarm[1], rarm[2], w);
        set(model.leftArm, larm[0], larm[1], larm[2], w);
        child(model.rightArm, "right_forearm", rfore, w);
        child(model.leftArm, "left_forearm", lfore, w);
    }

    private static void set(ModelPart part, float x, float y, float z, float w) {
        part.xRot = Mth.lerp(w, part.xRot, x);
        part.yRot = Mth.lerp(w, part.yRot, y);
        part.zRot = Mth.lerp(w, part.zRot, z);
    }

    private static void child(ModelPart arm, String name, float[] r, float w) {
        // Models without this named child are skipped.
        if (arm.hasChild(name)) {
            set(arm.getChild(name), r[0], r[1], r[2], w);
        }
    }

    private static void shin(ModelPart leg, String name, float bend) {
        if (leg.hasChild(name)) {
            ModelPart s = leg.getChild(name);
            s.xRot = bend;
            s.yRot = 0.0F;
            s.zRot = 0.0F;
        }
    }
}
