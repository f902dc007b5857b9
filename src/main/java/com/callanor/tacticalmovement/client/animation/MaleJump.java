/*
 * Layers a jump pose onto the male player model each render: airborne frames blend the legs toward
 * a tuck and the free arms upward, a short push phase follows a real jump, and landings after
 * enough airtime bend the knees while the upper body sinks and leans. Timing for each entity lives
 * in a double array keyed by entity id. It advances at most once per 2 ms of wall-clock time, so
 * air weight, airtime, landing clock and stance gate carry over between frames. The air and
 * landing layers both read that array, and dump prints it.
 */
package com.callanor.tacticalmovement.client.animation;

import com.callanor.tacticalmovement.client.debug.TacticalPoseDebug;
import com.callanor.tacticalmovement.movement.MovementStance;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

/**
 * Skeletal jump for the male body: an air pose with tucked legs and raised arms, a
 * short take-off push after a real jump, and a landing that bends the legs while the
 * torso dips toward the ground.
 *
 * <p>Only applies while standing; each arm is left alone while a gun pose, a sword,
 * a used item, a non-free arm pose or a swing owns it.
 */
public final class MaleJump {

    // -- LEGS (air pose) --------------------------------------------------------------
    public static float leadThigh = -0.55F;   // forward (negative x) = up
    public static float leadKnee = 0.55F;     // lead knee bend
    public static float trailThigh = -0.25F;
    public static float trailKnee = 0.35F;
    public static float airSpread = 0.06F;

    // -- ARMS (air pose) --------------------------------------------------------------
    public static float airArmFwd = -1.0F;    // x: forward(-)/back(+)
    public static float airArmOut = 0.2F;     // z, applied as -z on the left arm

    // -- TAKE-OFF push (only after a real jump, while still rising) -------------------
    public static float pushTime = 0.14F;     // s, time over which the push fades out
    public static float pushThigh = 0.18F;    // thigh angle during the push
    public static float pushLean = 0.14F;     // rad, forward lean from the hips
    public static float pushArm = 0.45F;      // arm angle during the push

    // -- AIR weight rates -------------------------------------------------------------
    public static float airIn = 10.0F;        // 1/s, blend into the air pose
    public static float airOut = 16.0F;       // 1/s, blend out of the air pose

    // -- DROP (airtime before a fall without a jump shows the air pose) ---------------
    public static float dropDelay = 0.1F;

    // -- LAND (driven by the lowest vertical velocity of the fall) --------------------
    public static float landBend = 0.62F;     // hip bend; the knee bends twice as much
    public static float landLean = 0.16F;     // rad, forward of hips
    public static float landArmFwd = -0.35F;  // arms forward on impact
    public static float landArmOut = 0.18F;   // arms out: right kept sign, left negated
    public static float landTime = 0.26F;     // soft-landing duration
    public static float landTimeHard = 0.40F; // hard-landing duration
    public static float landPeak = 0.07F;     // s, time to the deepest point of the landing
    public static float softFall = 0.15F;     // fall speed range mapped onto the impact strength
    public static float hardFall = 0.75F;
    public static float minAir = 0.15F;       // min airtime before a landing counts
    public static float maxDip = 3.5F;        // cap on the body drop

    /**
     * Thigh and shin length in model units, plus a foot depth that counts more as the shin tilts;
     * foot() uses them to estimate how low a foot reaches.
     */
    private static final float LEG = 6.0F;
    private static final float FOOT = 2.0F;
    /**
     * Slot indices into each state array: air weight, last update in nanoseconds, airtime in
     * seconds, seconds since the last counted landing, impact strength, lowest vertical velocity
     * of the current airtime, 1 after a real jump, and the smoothed stance gate.
     */
    private static final int W_AIR = 0, LAST = 1, AIR_T = 2, LAND_T = 3, IMPACT = 4,
            MIN_VY = 5, JUMPED = 6, GATE = 7;
    /**
     * Entries are created on demand in apply and pruned only once the map holds more than 64 ids.
     */
    private static final Map<Integer, double[]> STATE = new HashMap<>();

    private MaleJump() {}

    /** Live jump state as a diagnostic line. */
    public static String dump(final int id) {
        // Shows a placeholder until apply has run for this id; slot 1 is left out because it is a
        // raw nanosecond timestamp.
        final double[] s = STATE.get(id);
        return s == null ? "  male jump: (no state yet)" : String.format(Locale.ROOT,
                "  male jump: W_AIR=%.2f AIR_T=%.2f LAND_T=%.2f IMPACT=%.2f MIN_VY=%.2f JUMPED=%.0f GATE=%.2f",
                s[W_AIR], s[AIR_T], s[LAND_T], s[IMPACT], s[MIN_VY], s[JUMPED], s[GATE]);
    }

    /**
     * Works on a model already posed by earlier layers, blending from or adding to the current
     * part values; getChild is called on both legs without a check, so the shins must exist.
     */
    static void apply(final AvatarRenderState state, final TacticalRenderStateAccess t,
                      final PlayerModel md) {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        final Entity ent = mc.level.getEntity(state.id);
        if (ent == null) return;
        final long now = System.nanoTime();
        // Pruning removes ids whose last update is more than 5 seconds old, judged by the LAST
        // slot.
        if (STATE.size() > 64) STATE.values().removeIf(v -> now - (long) v[LAST] > 5_000_000_000L);
        double[] s = STATE.get(state.id);
        if (s == null) {
            // LAND_T starts at 10 s, past any landing duration, and IMPACT at 0, so a newly seen
            // entity shows no landing until a counted landing resets both.
            s = new double[] {0.0, now, 0.0, 10.0, 0.0, 0.0, 0.0, 0.0};
            STATE.put(state.id, s);
        }
        // Any of these blocks the layer; unlike the gait weight in MaleLocomotion, being in water,
        // flying and climbing also block it.
        final boolean never = state.isPassenger || state.isFallFlying
                || state.isVisuallySwimming || state.isAutoSpinAttack || state.swimAmount > 0.01F
                || state.deathTime > 0.0F || state.isInWater || TacticalPoseDebug.enabled
                || CustomPoses.isActive(state.id)
                || (state.pose != null && state.pose != Pose.STANDING && state.pose != Pose.CROUCHING)
                || (ent instanceof Player p && p.getAbilities().flying)
                || (ent instanceof LivingEntity le && le.onClimbable());
        final boolean ground = ent.onGround();
        final float vy = (float) ent.getDeltaMovement().y;
        // Elapsed seconds, clamped to 0..0.1 so that a long pause cannot move a blend or a clock
        // by more than a tenth of a second.
        final float dt = (float) Math.min(0.1, Math.max(0.0, (now - (long) s[LAST]) / 1_000_000_000.0));
        // Calls within 2 ms of the last update reuse the stored state, so a second render in the
        // same frame does not advance the clocks.
        if (dt > 0.002F) {
            s[LAST] = now;
            if (!ground) {
                // AIR_T is reset to 0 on every grounded update, so a zero here marks the first
                // airborne update, the take-off.
                if (s[AIR_T] == 0.0) {
                    // A real jump has upward velocity at take-off; a walk-off does not.
                    s[JUMPED] = vy > 0.1F ? 1.0 : 0.0;
                    s[MIN_VY] = 0.0;
                }
                s[AIR_T] += dt;
                // MIN_VY keeps the most negative vertical velocity of this airtime, which later
                // sets the impact strength.
                s[MIN_VY] = Math.min(s[MIN_VY], vy);
            } else {
                // Airtime of 0.15 s or less starts no landing, so a landing already running keeps
                // its clock and impact.
                if (s[AIR_T] > minAir) {
                    s[LAND_T] = 0.0;
                    // Fall speed maps linearly from softFall to hardFall onto 0..1, with a floor
                    // of 0.3: a lowest velocity of -0.45 gives (0.45 - 0.15) / 0.6 = 0.5, while
                    // -0.2 gives 0.08, raised to 0.3.
                    s[IMPACT] = Math.clamp((-s[MIN_VY] - softFall) / (hardFall - softFall),
                            0.3, 1.0);
                }
                s[AIR_T] = 0.0;
                s[LAND_T] += dt;
            }
            // Without a jump the air pose only shows after dropDelay of airtime.
            final boolean showAir = !ground && (s[JUMPED] > 0.5 || s[AIR_T] > dropDelay);
            final float target = showAir && !never ? 1.0F : 0.0F;
            final float wa = (float) s[W_AIR];
            // Exponential approach, stepping at airIn per second toward 1 and airOut toward 0; at
            // dt = 0.016 a rising step closes 16 percent of the gap and a falling one 25.6
            // percent.
            s[W_AIR] = wa + (target - wa) * Math.min(1.0F, dt * (target > wa ? airIn : airOut));
            final float g = !never && t.tacticalMovement$getStance() == MovementStance.STANDING
                    ? 1.0F : 0.0F;
            // The gate aims for 1 only in the plain standing stance and follows at 20 per second
            // with the same step clamp.
            s[GATE] += (g - s[GATE]) * Math.min(1.0F, dt * 20.0F);
        }
        // A blocking state zeroes both weights at once instead of fading them, and leaves the
        // model untouched.
        if (never) {
            s[W_AIR] = 0.0;
            s[GATE] = 0.0;
            return;
        }
        // Standing-only: crouching/prone/sneaking owns the legs otherwise.
        final float other = Math.clamp(Math.max(t.tacticalMovement$getCrouchBlend(),
                t.tacticalMovement$getProneBlend()), 0.0F, 1.0F);
        final float sn = Math.clamp(t.tacticalMovement$getSneakBlend(), 0.0F, 1.0F);
        // Crouch or prone (whichever is larger) and sneak each scale the gate down: a crouch blend
        // of 0.5 halves it.
        final float gate = (float) s[GATE] * (1.0F - other) * (1.0F - sn);
        if (gate <= 0.001F) return;

        // Arms stay untouched while a gun pose, a sword, a used item or a swing owns them.
        final boolean armsFree = !GunAnim.posed(state) && !t.tacticalMovement$isHoldingSword()
                && !state.isUsingItem;
        // A swing claims only the main-hand arm, so the other arm can still be posed during an
        // attack if its own pose is free.
        final boolean rightFree = armsFree && freeArm(state.rightArmPose)
                && !(state.swingAnimation > 0.0F && state.mainArm == HumanoidArm.RIGHT);
        final boolean leftFree = armsFree && freeArm(state.leftArmPose)
                && !(state.swingAnimation > 0.0F && state.mainArm == HumanoidArm.LEFT);

        final ModelPart shinR = md.rightLeg.getChild("right_shin");
        final ModelPart shinL = md.leftLeg.getChild("left_shin");
        // Smoothstep of the air weight, scaled by the stance gate.
        final float wb = (float) s[W_AIR];
        // Smoothstep keeps the start and end of the blend soft: a weight of 0.25 becomes 0.156 and
        // 0.5 stays 0.5.
        final float wa = wb * wb * (3.0F - 2.0F * wb) * gate;

        // -- AIR: legs tucked and arms raised ------------------------------------------
        if (wa > 0.001F) {
            final boolean rightLeads = state.mainArm == HumanoidArm.LEFT; // opposite mirror
            // While moving the gait is kept and only partly pushed toward the air pose;
            // a standing jump gets the full tuck.
            final float moving = Math.clamp((state.walkAnimationSpeed - 0.1F) / 0.5F,
                    0.0F, 1.0F);
            // moving is 0 at a walk speed of 0.1 or less and 1 from 0.6 up; at 0.35 it is 0.5, so
            // thighs and arms blend halfway toward the air pose and half of the fixed arm offset
            // is added.
            final float hold = 1.0F - moving;
            // Take-off push: only after a real jump and while still rising, fading
            // out over pushTime of airtime.
            final float push = s[JUMPED] > 0.5 && vy > 0.0F
                    ? 1.0F - Math.clamp((float) s[AIR_T] / pushTime, 0.0F, 1.0F) : 0.0F;
            float rT = rightLeads ? leadThigh : trailThigh;
            float rK = rightLeads ? leadKnee : trailKnee;
            float lT = rightLeads ? trailThigh : leadThigh;
            float lK = rightLeads ? trailKnee : leadKnee;
            // During the push both legs move toward pushThigh with straight knees.
            rT = Mth.lerp(push, rT, pushThigh);
            lT = Mth.lerp(push, lT, pushThigh);
            rK = Mth.lerp(push, rK, 0.0F);
            lK = Mth.lerp(push, lK, 0.0F);
            final float spread = airSpread * (1.0F - push);
            // Thighs are blended (replacing the gait swing by wa * hold), while knee bend and
            // spread are added on top, so those apply in full even while moving.
            md.rightLeg.xRot = Mth.lerp(wa * hold, md.rightLeg.xRot, rT);
            md.leftLeg.xRot = Mth.lerp(wa * hold, md.leftLeg.xRot, lT);
            md.rightLeg.zRot += spread * wa;
            md.leftLeg.zRot -= spread * wa;
            shinR.xRot += wa * rK;
            shinL.xRot += wa * lK;
            // Forward lean from the hips during the take-off push.
            lean(md, pushLean * push * wa);
            // Standing: arms blend to the air pose; moving: a fixed forward and
            // outward offset is added on top of the swing.
            final float armX = Mth.lerp(push, airArmFwd, pushArm);
            final float armZ = airArmOut * (1.0F - 0.6F * push);
            if (rightFree) {
                // The moving offset uses airArmFwd and airArmOut directly, so the push does not
                // change it.
                md.rightArm.xRot = Mth.lerp(wa * hold, md.rightArm.xRot, armX)
                        + wa * moving * airArmFwd * 0.6F;
                md.rightArm.zRot = Mth.lerp(wa * hold, md.rightArm.zRot, armZ)
                        + wa * moving * airArmOut * 0.6F;
            }
            if (leftFree) {
                md.leftArm.xRot = Mth.lerp(wa * hold, md.leftArm.xRot, armX)
                        + wa * moving * airArmFwd * 0.6F;
                // The left arm gets the mirrored outward roll, both in the blend target and in the
                // moving offset.
                md.leftArm.zRot = Mth.lerp(wa * hold, md.leftArm.zRot, -armZ)
                        - wa * moving * airArmOut * 0.6F;
            }
        }

        // -- LANDING: a quick bend to the peak, then a smooth recovery; stronger and
        // longer for harder falls. ----------------------------------------------------
        final float imp = (float) s[IMPACT];
        // Harder impacts last longer: an impact of 0.5 gives 0.26 + 0.5 * 0.14 = 0.33 s.
        final float dur = Mth.lerp(imp, landTime, landTimeHard);
        final float lt = (float) s[LAND_T];
        // Being airborne again cancels the landing at once, and an impact of 0 means no landing
        // has been counted yet.
        if (ground && lt < dur && imp > 0.0F) {
            float env;
            if (lt < landPeak) {
                final float u = lt / landPeak;
                // Ease-out rise, 0 at touchdown to 1 at landPeak: at lt = 0.035, u = 0.5 and env =
                // 0.75.
                env = u * (2.0F - u);
            } else {
                final float u = Math.clamp((lt - landPeak) / (dur - landPeak), 0.0F, 1.0F);
                // Smoothstep decay from 1 at landPeak to 0 at the end of the landing.
                env = 1.0F - u * u * (3.0F - 2.0F * u);
            }
            final float k = env * imp * gate;
            if (k > 0.001F) {
                // Bending the legs raises the feet; the body drops by that amount
                // (capped at maxDip) so the feet stay on the ground.
                final float before = Math.max(foot(md.rightLeg, shinR.xRot),
                        foot(md.leftLeg, shinL.xRot));
                // y grows downward in model space, so a raised foot has a smaller value and before
                // - after is the lift: a straight leg reaches 12, and at k = 1 (thigh -0.62, shin
                // 0.62) it reaches about 10.93, giving a drop of about 1.07.
                final float a = landBend * k;
                md.rightLeg.xRot -= a;
                md.leftLeg.xRot -= a;
                shinR.xRot += 2.0F * a;
                shinL.xRot += 2.0F * a;
                final float after = Math.max(foot(md.rightLeg, shinR.xRot),
                        foot(md.leftLeg, shinL.xRot));
                // Clamped at 0 so a bend that lowers the foot never lifts the body, and at maxDip
                // for deep bends.
                final float drop = Math.clamp(before - after, 0.0F, maxDip);
                // Every upper part and both leg pivots move together, so the pose sinks as one
                // piece.
                md.body.y += drop;
                md.head.y += drop;
                md.rightArm.y += drop;
                md.leftArm.y += drop;
                md.rightLeg.y += drop;
                md.leftLeg.y += drop;
                // The landing lean is scaled by the same envelope, so it peaks and recovers along
                // with the bend.
                lean(md, landLean * k);
                // Landing arms: forward and out, only on free arms.
                if (rightFree) {
                    md.rightArm.xRot += landArmFwd * k;
                    md.rightArm.zRot += landArmOut * k;
                }
                if (leftFree) {
                    md.leftArm.xRot += landArmFwd * k;
                    md.leftArm.zRot -= landArmOut * k;
                }
            }
        }
    }

    /**
     * Forward lean as a rotation about the hip pivot 12 units below the body origin:
     * the body, head and arms are shifted so the pivot stays fixed.
     */
    private static void lean(final PlayerModel md, final float l) {
        // Lean angles of about zero or less are skipped.
        if (l <= 0.0001F) return;
        md.body.xRot += l;
        // Keeps the hip pivot 12 units below fixed; for l = 0.14 the upper parts move back by
        // about 1.67 and down by about 0.12, and the legs stay put because they hang from that
        // pivot.
        final float back = -12.0F * Mth.sin(l);
        final float down = 12.0F * (1.0F - Mth.cos(l));
        md.body.z += back;
        md.body.y += down;
        md.head.z += back;
        md.head.y += down;
        md.rightArm.z += back;
        md.rightArm.y += down;
        md.leftArm.z += back;
        md.leftArm.y += down;
    }

    private static boolean freeArm(final HumanoidModel.ArmPose pose) {
        // Only EMPTY and ITEM count as free; any other arm pose keeps its own arm.
        return pose == HumanoidModel.ArmPose.EMPTY || pose == HumanoidModel.ArmPose.ITEM;
    }

    private static float foot(final ModelPart leg, final float knee) {
        final float shin = leg.xRot + knee;
        // With all angles at zero this gives leg.y + 12; the thigh and shin add their vertical
        // extents, the foot term grows as the shin tilts either way, and cos(zRot) shortens the
        // reach for a leg rolled sideways.
        return leg.y + Mth.cos(leg.zRot) * (LEG * Mth.cos(leg.xRot) + LEG * Mth.cos(shin)
                + FOOT * Math.abs(Mth.sin(shin)));
    }
}
