/*
 * Reshapes the walk pose already on a male model into a tunable run, then always hands the model
 * to MaleJump. apply filters the render state, weight() keeps a smoothed engagement value for each
 * id in a map, and pose() changes parts in a fixed order. That order matters: ground references
 * are read before any leg change, and grounding measures the feet after stride, roll and hip bank
 * have moved the legs. Gait strength is the engagement weight times a walk-speed cue, and sprint
 * values are mixed in by a sprint share that fades out at low speed.
 */
package com.callanor.tacticalmovement.client.animation;

import com.callanor.tacticalmovement.client.cosmetics.FigurePose;
import com.callanor.tacticalmovement.client.cosmetics.physics.FigureKind;
import com.callanor.tacticalmovement.client.debug.TacticalPoseDebug;
import com.callanor.tacticalmovement.movement.MovementStance;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Pose;

/**
 * Skeletal run gait for the male body, layered on top of the existing walk pose:
 * stride scaling, leg track, sprint lean, torso twist, hip bank, arm swing and
 * grounding of the feet using the shin parts. Walk and sprint values are blended by
 * the sprint blend, scaled by walk speed, and engaged by a smoothed weight that only
 * rises while the body is plainly standing.
 */
public final class MaleLocomotion {

    public static float strideWalk = 0.80F;   // leg swing multiplier, walk
    public static float strideSprint = 0.78F; // leg swing multiplier, sprint
    public static float trackWalk = 0.035F;   // outward leg roll, walk
    public static float trackSprint = 0.025F; // outward leg roll, sprint
    public static float swayWalk = 0.20F;     // hip bank amplitude, walk
    public static float swaySprint = 0.10F;   // hip bank amplitude, sprint
    public static float twistWalk = 0.07F;    // torso counter-rotation, walk
    public static float twistSprint = 0.06F;  // torso counter-rotation, sprint
    public static float armWalk = 1.12F;      // arm swing multiplier, walk
    public static float armSprint = 1.12F;    // arm swing multiplier, sprint
    public static float armOutWalk = 0.13F;   // minimum outward arm roll, walk
    public static float armOutSprint = 0.19F; // minimum outward arm roll, sprint

    public static float sprintLean = 0.07F;   // rad, forward lean at full sprint

    public static float groundWalk = 0.30F;   // share of the foot lift the body drops, walk
    public static float groundSprint = 0.20F; // share of the foot lift the body drops, sprint

    // Weight transition rates (1/s).
    public static float rateIn = 8.0F;
    public static float rateOut = 20.0F;

    public static float sprintKnee = 0.38F;   // knee bend scale, sprint
    public static float walkKnee = 0.75F;     // knee bend scale, walk

    // Thigh and shin length, and foot depth, used to compute foot height.
    private static final float LEG = 6.0F;
    private static final float FOOT = 2.0F;

    /**
     * Per-id array of the raw smoothed weight and the last update time in nanoseconds, pruned like
     * the jump state once it holds more than 64 ids.
     */
    private static final Map<Integer, double[]> STATE = new HashMap<>();

    private MaleLocomotion() {}

    public static void apply(final AvatarRenderState state, final PlayerModel model) {
        // The render state with id -2000000 is skipped entirely, jump layer included.
        if (state instanceof TacticalRenderStateAccess t && state.id != FigurePose.ID) {
            if (!on(state)) return;
            // The jump layer is reached only past this check, which is why MaleJump can call
            // getChild on the shins unchecked.
            if (!model.rightLeg.hasChild("right_shin") || !model.leftLeg.hasChild("left_shin")) return;
            final float w = weight(state, t);
            // Speed cue: full gait from a walk speed of about 0.83 upward.
            final float m = Math.clamp(state.walkAnimationSpeed * 1.2F, 0.0F, 1.0F);
            // m is walk speed times 1.2, capped at 1: a speed of 0.5 gives 0.6.
            final float e = w * m; // overall gait strength
            if (e > 0.001F) {
                // Sprint share, faded out at low speed.
                final float sp = Math.clamp(t.tacticalMovement$getSprintBlend(), 0.0F, 1.0F)
                        * (m > 0.3F ? 1.0F : m / 0.3F);
                // Below m = 0.3 the sprint share fades linearly, so m = 0.15 halves it; the jump
                // layer runs afterward even when gait strength is near zero, such as while
                // standing still.
                pose(state, t, model, e, sp, w);
            }
            // The jump layer runs after the gait pose.
            MaleJump.apply(state, t, model);
        }
    }

    /**
     * Returning false skips both the gait and the jump layer.
     */
    static boolean on(final AvatarRenderState state) {
        return FigureKind.of(state).male();
    }

    /**
     * Smoothed weight engaging the gait: eases toward 1 while the body is plainly
     * standing and toward 0 otherwise, drops to 0 at once when a blocking state is
     * active, and is reduced by the crouch, prone and sneak blends. Returned through
     * a smoothstep.
     */
    private static float weight(final AvatarRenderState state, final TacticalRenderStateAccess t) {
        final long now = System.nanoTime();
        // Drops ids not updated for more than 5 seconds, only once the map exceeds 64 entries.
        if (STATE.size() > 64) STATE.values().removeIf(v -> now - (long) v[1] > 5_000_000_000L);
        double[] s = STATE.get(state.id);
        if (s == null) {
            s = new double[] {0.0, now};
            STATE.put(state.id, s);
        }
        // Elapsed seconds clamped to 0..0.1, as in the jump layer.
        final float dt = (float) Math.min(0.1, Math.max(0.0, (now - (long) s[1]) / 1_000_000_000.0));
        // Water, flight and climbing are not listed here, so the gait still runs in water when not
        // swimming.
        final boolean never = state.isPassenger || state.isFallFlying
                || state.isVisuallySwimming || state.isAutoSpinAttack
                || state.swimAmount > 0.01F || state.deathTime > 0.0F
                || TacticalPoseDebug.enabled || CustomPoses.isActive(state.id)
                || (state.pose != null && state.pose != Pose.STANDING && state.pose != Pose.CROUCHING);
        final boolean plain = !never && t.tacticalMovement$getStance() == MovementStance.STANDING;
        float w = (float) s[0];
        // Updates closer than 2 ms reuse the stored weight without moving the timestamp.
        if (dt > 0.002F) {
            final float target = plain ? 1.0F : 0.0F;
            // Rises at 8 per second and falls at 20; at dt = 0.016 a rising step closes 12.8
            // percent of the gap and a falling one 32 percent.
            w += (target - w) * Math.min(1.0F, dt * (target > w ? rateIn : rateOut));
            s[1] = now;
        }
        // A blocking state cuts the weight immediately.
        if (never) w = 0.0F;
        // The stored value is the raw smoothed weight; the crouch, prone and sneak scaling only
        // affects the returned value.
        s[0] = w;
        final float other = Math.clamp(Math.max(t.tacticalMovement$getCrouchBlend(),
                t.tacticalMovement$getProneBlend()), 0.0F, 1.0F);
        final float sn = Math.clamp(t.tacticalMovement$getSneakBlend(), 0.0F, 1.0F);
        final float k = w * (1.0F - other) * (1.0F - sn);
        // Smoothstep: k = 0.25 becomes 0.156, k = 0.5 stays 0.5.
        return k * k * (3.0F - 2.0F * k);
    }

    private static void pose(final AvatarRenderState state, final TacticalRenderStateAccess t,
                             final PlayerModel md, final float e, final float sp, final float w) {
        final ModelPart shinR = md.rightLeg.getChild("right_shin");
        final ModelPart shinL = md.leftLeg.getChild("left_shin");
        // Same stride phase as the vanilla walk swing.
        final float phase = state.walkAnimationPos * 0.6662F;
        // stride follows the cosine the vanilla leg swing uses, and swing is a quarter cycle ahead
        // of it, used for the hip bank and the knee estimate.
        final float stride = Mth.cos(phase);
        final float swing = Mth.sin(phase);
        // Ground reference for each foot before this layer changes the legs.
        final float groundR = md.rightLeg.y + 12.0F;
        final float groundL = md.leftLeg.y + 12.0F;

        // Stride amplitude.
        final float strideK = 1.0F
                + (Mth.lerp(sp, strideWalk, strideSprint) - 1.0F) * e;
        // Scales the vanilla swing: at full strength while walking strideK is 0.80, at half
        // strength 0.90.
        md.rightLeg.xRot *= strideK;
        md.leftLeg.xRot *= strideK;
        // Outward leg roll.
        final float track = Mth.lerp(sp, trackWalk, trackSprint) * e;
        md.rightLeg.zRot += track;
        md.leftLeg.zRot -= track;

        // Forward lean about the hip pivot while sprinting.
        final float lean = sprintLean * sp * w;
        // The lean uses the engagement weight rather than gait strength, so walk speed reaches it
        // only through the sprint share's low-speed fade.
        if (lean > 0.0001F) {
            md.body.xRot += lean;
            final float back = -12.0F * Mth.sin(lean);
            final float down = 12.0F * (1.0F - Mth.cos(lean));
            md.body.z += back;
            md.body.y += down;
            md.head.z += back;
            md.head.y += down;
            md.rightArm.z += back;
            md.rightArm.y += down;
            md.leftArm.z += back;
            md.leftArm.y += down;
        }

        // Torso counter-rotation against the stride; the arms orbit the body pivot
        // and turn with it.
        final float yaw = -stride * Mth.lerp(sp, twistWalk, twistSprint) * e;
        // The torso turns against the stride: walking at full strength with stride at 1 the yaw is
        // -0.07 rad.
        md.body.yRot += yaw;
        final float cy = Mth.cos(yaw);
        final float sy = Mth.sin(yaw);
        // The arm pivots are swung around the body pivot in the horizontal plane so the shoulders
        // stay on the turned torso.
        twistShoulder(md.rightArm, md.body, cy, sy);
        twistShoulder(md.leftArm, md.body, cy, sy);
        md.rightArm.yRot += yaw;
        md.leftArm.yRot += yaw;

        // Hip bank: the body rolls with the stride and the leg pivots follow it.
        final float sway = Mth.lerp(sp, swayWalk, swaySprint) * e;
        final float dx = sway * swing;
        // For sway 0.2 at swing 1, -dx / 12 is about -0.0167 and so is a; the clamp keeps the sine
        // within plus or minus 0.3.
        final float a = (float) Math.asin(Math.clamp(-dx / 12.0F, -0.3F, 0.3F));
        final float ca = Mth.cos(a);
        final float sa = Mth.sin(a);
        final float rx0 = md.rightLeg.x;
        final float lx0 = md.leftLeg.x;
        // Leg pivots are moved around the body pivot by the same angle as the torso roll, before
        // the roll itself is added.
        hipFollow(md.rightLeg, md.body, ca, sa);
        hipFollow(md.leftLeg, md.body, ca, sa);
        md.body.zRot += a;
        // Roll each leg by its sideways pivot shift so the feet stay in place.
        md.rightLeg.zRot += (md.rightLeg.x - rx0) / 12.0F;
        // Small-angle compensation: the sideways pivot shift divided by the 12-unit leg length.
        md.leftLeg.zRot += (md.leftLeg.x - lx0) / 12.0F;
        final boolean gun = GunAnim.posed(state);

        // Arm swing: scale the existing swing and open the arms out a little, unless
        // a gun pose, a sword, a used item or a swing owns the arm.
        if (!gun && !t.tacticalMovement$isHoldingSword() && !state.isUsingItem) {
            // A swing only claims the main-hand arm; the other arm keeps its scaling.
            final boolean swingAttack = state.swingAnimation > 0.0F;
            // Walk and sprint arm values are both 1.12 by default, so by default the swing grows
            // by 12 percent at full strength whatever the sprint share.
            final float armK = 1.0F + (Mth.lerp(sp, armWalk, armSprint) - 1.0F) * e;
            final float out = Mth.lerp(sp, armOutWalk, armOutSprint) * e;
            if (freeArm(state.rightArmPose) && !(swingAttack && state.mainArm == HumanoidArm.RIGHT)) {
                // The sign argument mirrors the outward roll: positive z for the right arm,
                // negative for the left.
                arm(md.rightArm, 1, armK, out);
            }
            if (freeArm(state.leftArmPose) && !(swingAttack && state.mainArm == HumanoidArm.LEFT)) {
                arm(md.leftArm, -1, armK, out);
            }
        }

        // Grounding: estimate the knee bend of each leg on its forward swing, measure
        // how far the feet rise above their ground reference, and drop the whole body
        // by a share of the smaller lift.
        float upright = 1.0F - Math.clamp(Math.max(t.tacticalMovement$getCrouchBlend(),
                t.tacticalMovement$getProneBlend()) * 3.0F, 0.0F, 1.0F);
        // A crouch or prone blend of one third or more removes the estimated knee bend, leaving
        // only the base 0.06.
        final float spd = Math.clamp(state.walkAnimationSpeed, 0.0F, 1.0F);
        final float sprint = t.tacticalMovement$getSprintBlend();
        // At full walk speed this is 0.9 * 0.75 = 0.675 without sprint and 1.8 * 0.38 = 0.684 at
        // full sprint.
        final float knee = (0.9F * spd + 0.9F * sprint * spd) * kneeScale(sprint);
        // Each leg gets the extra bend only on its half of the cycle, right when swing is positive
        // and left when negative; these values feed only the measurement, and the shin rotations
        // are left as they are.
        final float kR = shinR.xRot + upright * (0.06F + Math.max(0.0F, swing) * knee);
        final float kL = shinL.xRot + upright * (0.06F + Math.max(0.0F, -swing) * knee);
        final float liftR = groundR - foot(md.rightLeg, kR);
        final float liftL = groundL - foot(md.leftLeg, kL);
        // Using the smaller lift keeps the lower foot on its ground reference.
        final float lift = Math.min(liftR, liftL);
        // For example, a lift of 2 while walking at full strength drops the body 0.6; the drop is
        // kept between 0 and 4.
        final float drop = Math.clamp(lift * Mth.lerp(sp, groundWalk, groundSprint) * e, 0.0F, 4.0F);
        // y grows downward, so adding the drop lowers the whole figure, leg pivots included.
        if (drop > 0.0F) {
            md.body.y += drop;
            md.head.y += drop;
            md.rightArm.y += drop;
            md.leftArm.y += drop;
            md.rightLeg.y += drop;
            md.leftLeg.y += drop;
        }
    }

    /**
     * Scales the forward swing and enforces a minimum outward roll: a right arm at zRot 0.05 with
     * out = 0.13 becomes 0.13, while 0.2 is kept; the left arm is checked mirrored through s = -1.
     */
    private static void arm(final ModelPart arm, final int s, final float armK, final float out) {
        arm.xRot *= armK;
        if (s * arm.zRot < out) arm.zRot = s * out;
    }

    private static boolean freeArm(final HumanoidModel.ArmPose pose) {
        return pose == HumanoidModel.ArmPose.EMPTY || pose == HumanoidModel.ArmPose.ITEM;
    }

    static float kneeScale(final float sp) {
        // The sprint blend is clamped here, since the grounding step passes it in raw.
        final float s = Math.clamp(sp, 0.0F, 1.0F);
        return Mth.lerp(s, walkKnee, sprintKnee);
    }

    /** Foot height for the given thigh and knee angles, shortened by the leg's z roll. */
    private static float foot(final ModelPart leg, final float knee) {
        final float cz = Mth.cos(leg.zRot);
        // Same formula as the foot estimate in MaleJump.
        final float shin = leg.xRot + knee;
        return leg.y + cz * (LEG * Mth.cos(leg.xRot) + LEG * Mth.cos(shin) + FOOT * Math.abs(Mth.sin(shin)));
    }

    /** Rotates a leg pivot about the body pivot by the bank angle (z roll). */
    private static void hipFollow(final ModelPart leg, final ModelPart body, final float ca, final float sa) {
        final float rx = leg.x - body.x;
        final float ry = leg.y - body.y;
        // A plain 2D rotation of the offset from the body pivot in the x-y plane, applied to the
        // leg pivot position only.
        leg.x = body.x + rx * ca - ry * sa;
        leg.y = body.y + rx * sa + ry * ca;
    }

    /** Rotates an arm pivot about the body pivot by the torso yaw. */
    private static void twistShoulder(final ModelPart arm, final ModelPart body,
                                      final float cos, final float sin) {
        final float rx = arm.x - body.x;
        final float rz = arm.z - body.z;
        // Rotates the offset from the body pivot in the x-z plane using the yaw's cosine and sine,
        // leaving the arm's height alone.
        arm.x = body.x + rx * cos + rz * sin;
        arm.z = body.z - rx * sin + rz * cos;
    }
}
