/*
 * Replaces the player model's standing, walking, sprinting and sneaking limb rotations with a
 * procedural pose built from runtime-tunable parameters. Each P registers itself in the ordered
 * ALL map as its static field initializes, so reset and dump visit parameters in declaration
 * order. apply reads walk speed and phase, age, and the sprint and sneak blends from the render
 * state, then poses the legs, the torso with its shoulder pivots, the hip-hinge offsets and the
 * arms in that order. Many values are added with += to what the model already holds, so each call
 * expects a freshly posed model.
 */
package com.callanor.tacticalmovement.client.debug;

import com.callanor.tacticalmovement.client.animation.TacticalRenderStateAccess;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

/**
 * Debug standing-mode sword/idle tuning. Every knob below is a mutable
 * public-static value so it can be nudged at runtime and the change watched
 * live.
 */
public final class TacticalStandingDebug {

    /** When false, standing rendering is left completely vanilla. */
    public static boolean enabled = true;

    /** A named, runtime-tunable value with a remembered default for reset. */
    public static final class P {
        /**
         * Key in ALL and the label printed by dump.
         */
        public final String name;
        /**
         * Value restored by reset.
         */
        public final float def;
        /**
         * Live value read by apply on every frame.
         */
        public float v;

        /**
         * Registers itself in ALL by name; a second P with the same name replaces the first in the
         * map, but the older field keeps its own value.
         */
        P(String name, float def) {
            this.name = name;
            this.def = def;
            this.v = def;
            ALL.put(name, this);
        }
    }

    /**
     * Declared above every P field, so static initialization creates this map before any P
     * constructor runs and calls put on it.
     */
    public static final Map<String, P> ALL = new LinkedHashMap<>();

    private TacticalStandingDebug() {
    }

    // ---- idle life ----
    static final P BREATH_RATE = new P("breathRate", 1.6f);
    static final P IDLE_ARM_OUT = new P("idleArmOut", 0.07f); // rad, out from body
    static final P IDLE_ARM_FWD = new P("idleArmFwd", 0.05f); // rad, slight forward
    static final P BREATH_AMP = new P("breathAmp", 0.03f);
    static final P SHIFT_AMP = new P("shiftAmp", 0.025f); // rad, body rock

    // ---- sword hold ----
    static final P READY_X = new P("readyX", -0.75f); // up/forward pitch
    static final P READY_Y = new P("readyY", 0.30f);
    static final P READY_Z = new P("readyZ", 0.05f);
    static final P OFF_X = new P("offX", -0.45f);
    static final P OFF_Y = new P("offY", 0.30f);
    static final P OFF_Z = new P("offZ", 0.08f);
    static final P BLADE_TURN = new P("bladeTurn", 0.18f); // body yaw while holding sword
    static final P STAGGER = new P("stagger", 0.14f); // legs split fwd/back while idle

    // ---- walk / foot placement ----
    static final P STANCE_WIDTH = new P("stanceWidth", 0.07f);
    static final P READY_SWAY = new P("readySway", 0.035f);
    static final P LEG_AMP = new P("legAmp", 1.25f);
    static final P ARM_AMP = new P("armAmp", 0.75f);
    static final P LEAN = new P("lean", 0.10f);
    static final P TWIST = new P("twist", 0.14f);
    static final P ROCK = new P("rock", 0.04f);
    // sword extras
    static final P SWORD_BOB = new P("swordBob", 0.07f);
    static final P SWORD_ARM_SWING = new P("swordArmSwing", 0.35f); // off arm counter-swing

    // ---- hip-hinge follow-through ----
    static final P HIP_FOLLOW = new P("hipFollow", 1.0f);

    // ---- sprint ----
    static final P SPRINT_STRIDE = new P("sprintStride", 1.45f);
    static final P SPRINT_ARM = new P("sprintArm", 1.80f);
    static final P SPRINT_LEAN = new P("sprintLean", 0.30f);
    static final P SPRINT_TWIST = new P("sprintTwist", 1.90f);
    static final P SPRINT_ROCK = new P("sprintRock", 1.60f);
    static final P SPRINT_OUT = new P("sprintOut", 0.12f);
    static final P SPRINT_SWORD_X = new P("sprintSwordX", -0.55f);
    static final P SPRINT_SWORD_SWING = new P("sprintSwordSwing", 0.75f);
    static final P SPRINT_SWORD_Y = new P("sprintSwordY", 0.35f);

    // ---- sneak (everything scaled by sneakBlend) ----
    static final P SNEAK_LEAN = new P("sneakLean", 0.20f);
    static final P SNEAK_LEG = new P("sneakLeg", 0.55f); // walk stride multiplier
    static final P SNEAK_THIGH = new P("sneakThigh", 0.22f); // base thigh bend (both legs)
    // Base knee tuck in rad, applied to the shin child; the walk cycle pumps
    // it up and down around this value.
    static final P SNEAK_KNEE = new P("sneakKnee", 0.55f);
    static final P SNEAK_SWORD_X = new P("sneakSwordX", -0.35f);
    static final P SNEAK_SWORD_Y = new P("sneakSwordY", 0.55f);
    static final P SNEAK_OFF_X = new P("sneakOffX", -0.85f);
    static final P SNEAK_ARM = new P("sneakArm", 0.35f); // arm swing scale while sneaking
    static final P SNEAK_TURN = new P("sneakTurn", 0.30f); // body yaw while sneaking with a sword
    static final P SNEAK_SWAY = new P("sneakSway", 0.035f); // sneak body sway

    public static void reset() {
        // Restores the default on every registered parameter.
        for (P p : ALL.values()) p.v = p.def;
    }

    public static String dump() {
        StringBuilder sb = new StringBuilder("STANDING anim (enabled=" + enabled + "):");
        for (P p : ALL.values()) {
            // Locale.ROOT keeps the decimal point a dot, and %n starts each entry on its own line.
            sb.append(String.format(Locale.ROOT, "%n  %s = %.3f (default %.3f)", p.name, p.v, p.def));
        }
        return sb.toString();
    }

    private static boolean plainArm(HumanoidModel.ArmPose pose) {
        // Only EMPTY and ITEM count as plain; any other pose keeps the rotation it arrived with.
        return pose == HumanoidModel.ArmPose.EMPTY || pose == HumanoidModel.ArmPose.ITEM;
    }

    /** Rotates the arm's pivot around the body's pivot by the given yaw (as cos/sin). */
    private static void twistShoulder(ModelPart arm, ModelPart body, float cos, float sin) {
        float rx = arm.x - body.x;
        float rz = arm.z - body.z;
        // Rotation about the vertical axis, e.g. yaw 0.18 (cos 0.984, sin 0.179) moves an arm 5
        // units left of the body to 4.92 left and 0.895 further in z.
        arm.x = body.x + rx * cos + rz * sin;
        arm.z = body.z - rx * sin + rz * cos;
    }

    /** Shifts a part's pivot back and down to follow the hip hinge. */
    private static void hinge(ModelPart part, float back, float down) {
        // Adds to the current pivot, so offsets stack on whatever position the part already had.
        part.z += back;
        part.y += down;
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * Replaces vanilla's standing/walking/sprinting/sneaking arm and leg pose.
     */
    public static void apply(PlayerModel model, AvatarRenderState state, boolean holdingSword) {
        // Riders and elytra gliders keep the pose they arrived with.
        if (!enabled || state.isPassenger || state.isFallFlying) return;

        // Age in seconds at 20 ticks per second, used as the clock for breathing and weight
        // shifts.
        float t = state.ageInTicks / 20f;
        // Walk speed scaled by 1.2: a speed of 0.5 gives 0.6, and any speed from about 0.83 up
        // gives full motion.
        float m = Math.clamp(state.walkAnimationSpeed * 1.2f, 0f, 1f);
        float pos = state.walkAnimationPos * 0.6662f;
        float stride = Mth.cos(pos);
        // stride drives the main swing, stride2 is a quarter cycle behind, and bounce peaks twice
        // per cycle.
        float stride2 = Mth.sin(pos);
        float bounce = Math.abs(stride2);
        float breath = Mth.sin(t * BREATH_RATE.v);
        float shift = Mth.sin(t * 0.7f);
        // Idle effects fade out as walking fades in.
        float idle = 1f - m;

        TacticalRenderStateAccess access = (TacticalRenderStateAccess) state;
        // The sprint blend is also faded in by walk speed below 0.30, so at m = 0.15 a full sprint
        // blend counts as half.
        float sp = Math.clamp(access.tacticalMovement$getSprintBlend(), 0f, 1f)
                * (m > 0.30f ? 1f : m / 0.30f);
        float sn = Math.clamp(access.tacticalMovement$getSneakBlend(), 0f, 1f);

        // Sign that mirrors yaws and offsets for a left-handed player.
        int main = state.mainArm == HumanoidArm.RIGHT ? 1 : -1;
        ModelPart mainArm = state.mainArm == HumanoidArm.RIGHT ? model.rightArm : model.leftArm;
        ModelPart offArm = state.mainArm == HumanoidArm.RIGHT ? model.leftArm : model.rightArm;
        // An arm is posed here only if its pose is plain and no item is in use.
        boolean mainOk = plainArm(state.mainArm == HumanoidArm.RIGHT ? state.rightArmPose : state.leftArmPose) && !state.isUsingItem;
        boolean offOk = plainArm(state.mainArm == HumanoidArm.RIGHT ? state.leftArmPose : state.rightArmPose) && !state.isUsingItem;

        // ---- legs: vanilla stride, sprint-amped, sneak-damped ----
        float legAmp = LEG_AMP.v * m * (1f + sp * (SPRINT_STRIDE.v - 1f)) * (1f - sn * (1f - SNEAK_LEG.v));
        model.rightLeg.xRot = stride * legAmp;
        model.leftLeg.xRot = -stride * legAmp;
        if (holdingSword) {
            // The sword stance split and widening only show while standing still.
            float st = STAGGER.v * idle;
            model.rightLeg.xRot += main * st;
            model.leftLeg.xRot -= main * st;
            model.rightLeg.zRot += STANCE_WIDTH.v * idle;
            model.leftLeg.zRot -= STANCE_WIDTH.v * idle;
        }
        // Sneak stance = hip hinge + knee bend.
        if (sn > 0.001F) {
            // Thigh: uniform hip hinge on both legs.
            model.rightLeg.xRot -= SNEAK_THIGH.v * sn;
            model.leftLeg.xRot -= SNEAK_THIGH.v * sn;
            // Shin: base knee tuck, pumped opposite per leg by the stride and
            // clamped so the knee never bends the wrong way.
            float rBend = Math.max(0f, SNEAK_KNEE.v - 0.35f * stride * m);
            // With the default 0.55 tuck at a full stride peak, the right shin gets 0.20 and the
            // left 0.90; the clamp only bites when the tuck is set below 0.35.
            float lBend = Math.max(0f, SNEAK_KNEE.v + 0.35f * stride * m);
            // Shin children are touched only when the model has them.
            if (model.rightLeg.hasChild("right_shin")) {
                model.rightLeg.getChild("right_shin").xRot = rBend * sn;
            }
            if (model.leftLeg.hasChild("left_shin")) {
                model.leftLeg.getChild("left_shin").xRot = lBend * sn;
            }
        }
        // ---- body: torso twist, rock and lean ----
        float bodyYaw = -stride * TWIST.v * m * (1f + sp * (SPRINT_TWIST.v - 1f));
        float bodyRock = stride * ROCK.v * m * (1f + sp * (SPRINT_ROCK.v - 1f))
                + shift * SHIFT_AMP.v * idle;
        float bodyLean = LEAN.v * m + SPRINT_LEAN.v * sp
                + breath * BREATH_AMP.v * 0.5f * idle + SNEAK_LEAN.v * sn;
        // sneak-only sway, plus weapon-facing yaw when holding a sword.
        bodyRock += Mth.sin(t * 1.3f) * SNEAK_SWAY.v * sn;
        // Sword yaw crossfades from BLADE_TURN to SNEAK_TURN as the sneak blend rises.
        if (holdingSword) bodyYaw += main * BLADE_TURN.v * (1f - sn) + main * SNEAK_TURN.v * sn;
        model.body.yRot += bodyYaw;
        // Computed from the final yaw, sword turn included, so the shoulders follow the full torso
        // turn.
        float cy = Mth.cos(bodyYaw);
        float sy = Mth.sin(bodyYaw);
        // Carry the shoulder pivots around with the torso yaw.
        twistShoulder(model.rightArm, model.body, cy, sy);
        twistShoulder(model.leftArm, model.body, cy, sy);
        model.body.zRot += bodyRock;
        model.body.xRot += bodyLean;

        // Hip hinge: body, head and arms shift back and down as the torso
        // leans, as if pivoting about a point 12 units below.
        float hinge = HIP_FOLLOW.v;
        float hingeRadius = 12f;
        // At a lean of 0.10 rad this gives about 1.20 units back and 0.06 units down; the legs are
        // not shifted.
        float hingeBack = -hingeRadius * Mth.sin(bodyLean) * hinge;
        float hingeDown = hingeRadius * (1f - Mth.cos(bodyLean)) * hinge;
        hinge(model.body, hingeBack, hingeDown);
        hinge(model.head, hingeBack, hingeDown);
        hinge(model.rightArm, hingeBack, hingeDown);
        hinge(model.leftArm, hingeBack, hingeDown);

        float s = Math.clamp(state.swingAnimation, 0f, 1f);
        // 1 at the start and end of a swing, 0 through its middle
        float swingFade = s > 0f ? 1f - Math.clamp(Math.min(s, 1f - s) * 8f, 0f, 1f) : 1f;
        boolean swinging = s > 0f;

        if (holdingSword) {
            if (mainOk) {
                // Walking bobs the blade with the stride and idling sways it with the breath.
                float bob = stride2 * SWORD_BOB.v * m + breath * READY_SWAY.v * idle;
                float x = READY_X.v + bob - bounce * 0.04f * m;
                float y = -main * READY_Y.v;
                // Sprint is blended in before sneak, so a full sneak blend overrides the sprint
                // guard.
                x = lerp(x, SPRINT_SWORD_X.v - stride * main * SPRINT_SWORD_SWING.v * m, sp);
                y = lerp(y, -main * SPRINT_SWORD_Y.v, sp);
                x = lerp(x, SNEAK_SWORD_X.v, sn);
                y = lerp(y, -main * SNEAK_SWORD_Y.v, sn);
                float z = main * READY_Z.v;
                // blend toward the ready guard, letting the swing pose through mid-strike
                float w = swinging ? swingFade : 1f;
                mainArm.xRot = lerp(mainArm.xRot, x, w);
                mainArm.yRot = lerp(mainArm.yRot, y, w);
                mainArm.zRot = lerp(mainArm.zRot, z, w);
            }
            if (offOk) {
                // The off hand counter-swings against the stride at 40% of SWORD_ARM_SWING, plus a
                // little breathing sway.
                float x = OFF_X.v + stride * main * SWORD_ARM_SWING.v * m * 0.4f
                        + breath * READY_SWAY.v * idle * 0.6f;
                // Sprinting swings the off hand for balance; sneaking pulls it
                // to its own low position with a small swing.
                x = lerp(x, stride * main * ARM_AMP.v * SPRINT_ARM.v * m, sp);
                x = lerp(x, SNEAK_OFF_X.v + stride * main * 0.12f * m, sn);
                // Set outright rather than blended, since only the main arm takes part in the
                // swing.
                offArm.xRot = x;
                offArm.yRot = main * OFF_Y.v;
                offArm.zRot = -main * OFF_Z.v;
            }
        } else {
            // Free arms swing with ARM_AMP, scaled up by sprint toward SPRINT_ARM and down by
            // sneak toward SNEAK_ARM.
            float armAmp = ARM_AMP.v * m * (1f + sp * (SPRINT_ARM.v - 1f))
                    * (1f - sn * (1f - SNEAK_ARM.v));
            float out = IDLE_ARM_OUT.v + 0.03f * m + SPRINT_OUT.v * sp;
            float fwd = IDLE_ARM_FWD.v * idle + breath * BREATH_AMP.v * idle
                    + 0.55f * sn;
            // Stricter than plainArm: only an EMPTY arm is posed, and the main arm is left alone
            // while a swing runs.
            boolean rightFree = state.rightArmPose == HumanoidModel.ArmPose.EMPTY
                    && !state.isUsingItem && !(s > 0f && state.mainArm == HumanoidArm.RIGHT);
            boolean leftFree = state.leftArmPose == HumanoidModel.ArmPose.EMPTY
                    && !state.isUsingItem && !(s > 0f && state.mainArm == HumanoidArm.LEFT);
            if (rightFree) {
                // Opposite to the right leg's stride, and fwd lifts both arms forward when idle or
                // sneaking.
                model.rightArm.xRot = -stride * armAmp - fwd;
                model.rightArm.zRot = out + breath * BREATH_AMP.v * idle * 0.8f;
            }
            if (leftFree) {
                model.leftArm.xRot = stride * armAmp - fwd;
                model.leftArm.zRot = -out - breath * BREATH_AMP.v * idle * 0.8f;
            }
        }
        // Re-apply torso yaw to whatever the arms just became.
        model.rightArm.yRot += bodyYaw;
        model.leftArm.yRot += bodyYaw;
    }
}
