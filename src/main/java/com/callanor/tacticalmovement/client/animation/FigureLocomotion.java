/*
 * Adds a procedural stride to the female figure's already-keyframed player model, then hands off
 * to FigureJump for the air and landing pose. apply takes a master weight from a per-entity
 * time-based spring, which eases toward 1 in the plain standing stance, is scaled by the crouch,
 * prone and sneak blends and is smoothstepped. It multiplies that weight by movement derived from
 * walk speed. When the product is noticeable, pose rescales leg and arm swings, rolls body and
 * hips together and counter-shifts the shoulders. It also lowers the body so the planted foot
 * nears the ground line. The state map holds weight and last update time per entity id.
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
 * Walking/running locomotion for the female figure.
 *
 * <p>A small procedural stride on top of the vanilla swing: stride amplitude, leg cross, lateral sway with a
 * coupled hip shift, shoulder counter-roll, the knee phase-locked to the stride, a foot-hold that keeps the planted
 * foot on the ground, plus sprint-blended arms.
 *
 * <p>Everything here is blended by a continuous weight rather than switched on a boolean: the stride fades with speed,
 * the sprint look with sprint, and a time-based spring eases the whole weight in and out based on stance, so
 * transitions never pop. Only the plain standing stance is touched; riding, gliding, swimming, dying, special poses
 * and crouch/prone/sneak blends keep the unmodified model.
 */
public final class FigureLocomotion {

	/** Upper-leg stride amplitude at walk. */
	public static float strideWalk = 0.72f;
	/** Upper-leg stride amplitude at sprint. */
	public static float strideSprint = 0.62f;
	/** Inward leg roll at the ends of the stride, at walk and sprint. */
	public static float crossWalk = 0.07f;
	public static float crossSprint = 0.04f;
	/** Hip sway in pixels at walk/sprint — the body shifting over the planted foot. */
	public static float swayWalk = 0.7f;
	/**
	 * The sway becomes a body roll of asin(dx / 12), so 0.7 px at full weight rolls about 0.058
	 * rad.
	 */
	public static float swaySprint = 0.25f;
	/** Shoulders counter-roll against the pelvis, as a fraction of the sway. */
	public static float shoulderCounter = 0.25f;
	/** Arm swing multiplier at walk/sprint. */
	public static float armWalk = 0.65f;
	public static float armSprint = 0.85f;
	/** Cap on the outward arm lift at walk/sprint; and the inward arm turn. */
	public static float armOutWalk = 0.035f;
	/**
	 * The outward cap only acts on an arm already raised further out than it; lower arms keep
	 * their zRot.
	 */
	public static float armOutSprint = 0.06f;
	public static float armTurnIn = 0.18f;
	/** Forward arm tilt added while the stride is applied. */
	public static float handsForward = 0.10f;
	/** Foot-hold fraction at walk/sprint: the share of the foot lift that is corrected. */
	public static float groundWalk = 0.20f;
	public static float groundSprint = 0.15f;
	/** Weight spring: per-second approach speed in and out (asymmetric: ease OUT of the plain pose fast, settle IN gently). */
	public static float rateIn = 8f;
	/**
	 * At dt 0.016 s a step closes 12.8% of the gap easing in and 32% easing out.
	 */
	public static float rateOut = 20f;

	/** Model-space thigh/shin and foot lengths (px). */
	private static final float LEG = 6f;
	/**
	 * foot() uses these, so a straight unrolled leg reaches exactly 12 px below the hip, the same
	 * line pose uses as the ground.
	 */
	private static final float FOOT = 2f;

	/** [weight, lastNs] per entity — the spring is time-based so it eases smoothly in and out. */
	private static final Map<Integer, double[]> STATE = new HashMap<>();

	public static final float FIGURE_SPRINT_KNEE = 0.35F;

	private FigureLocomotion() {}

	/** Call AFTER the keyframes were applied to {@code model}. Only affects the female figure. */
	public static void apply(AvatarRenderState state, PlayerModel model) {
		// Each early return here also skips FigureJump.apply below.
		if (!(state instanceof TacticalRenderStateAccess t)) return;
		// Entity id -2000000 is left untouched.
		if (state.id == FigurePose.ID || !FigureKind.of(state).female()) return;
		// Both shins must exist, because pose and FigureJump fetch them with getChild.
		if (!model.rightLeg.hasChild("right_shin") || !model.leftLeg.hasChild("left_shin")) return;

		// Master weight: eases 0->1 in the plain standing stance and back to 0 for every other state.
		float w = weight(state, t);
		// Movement amount from the walk animation speed, saturating at 1.
		float m = Math.clamp(state.walkAnimationSpeed * 1.2f, 0f, 1f);
		float e = w * m;
		if (e > 0.001f) {
			// Sprint is damped at low movement: m 0.15 with full sprint gives sp 0.5, so slow
			// motion does not take on the sprint look.
			float sp = Math.clamp(t.tacticalMovement$getSprintBlend(), 0f, 1f) * (m > 0.3f ? 1f : m / 0.3f);
			pose(state, t, model, e, sp);
		}
		// Jump, fall and landing pose.
		FigureJump.apply(state, t, model);
	}

	/** Eased weight: towards 1 in the plain standing stance, towards 0 otherwise, then faded out by the crouch,
	 * prone and sneak blends and smoothstepped. */
	private static float weight(AvatarRenderState state, TacticalRenderStateAccess t) {
		long now = System.nanoTime();
		// Once more than 64 entities are tracked, entries not updated for over 5 s are removed.
		if (STATE.size() > 64) STATE.values().removeIf(v -> now - (long) v[1] > 5_000_000_000L);
		double[] s = STATE.get(state.id);
		if (s == null) {
			s = new double[] {0, now}; // start OFF: first frame renders exactly vanilla, no pop
			STATE.put(state.id, s);
		}
		// Elapsed seconds clamped to 0..0.1, so after a pause the spring moves as if at most 0.1 s
		// passed.
		float dt = (float) Math.min(0.1, Math.max(0.0, (now - (long) s[1]) / 1e9));

		boolean never = state.isPassenger || state.isFallFlying || state.isVisuallySwimming
				|| state.isAutoSpinAttack || state.swimAmount > 0.01f || state.deathTime > 0f
				|| TacticalPoseDebug.enabled || CustomPoses.isActive(state.id)
				|| (state.pose != null && state.pose != Pose.STANDING && state.pose != Pose.CROUCHING);

		boolean plain = !never && t.tacticalMovement$getStance() == MovementStance.STANDING;

		float wt = (float) s[0];
		// Updates closer than 2 ms apart keep both the stored weight and the timestamp.
		if (dt > 0.002f) {
			float target = plain ? 1f : 0f;
			// Exponential approach with the step factor capped at 1, so a large dt reaches the
			// target without overshoot.
			wt += (target - wt) * Math.min(1f, dt * (target > wt ? rateIn : rateOut));
			s[1] = now;
		}
		if (never) wt = 0f; // excluded states cut the weight immediately
		s[0] = wt;

		// Crouch, prone and sneak blends fade the weight out.
		float other = Math.clamp(Math.max(t.tacticalMovement$getCrouchBlend(), t.tacticalMovement$getProneBlend()), 0f, 1f);
		float sn = Math.clamp(t.tacticalMovement$getSneakBlend(), 0f, 1f);
		// For example, wt 1 with a crouch blend of 0.5 and no sneak gives k 0.5, which smoothsteps
		// to 0.5; k 0.25 becomes 0.156.
		float k = wt * (1f - other) * (1f - sn);
		return k * k * (3 - 2 * k);
	}

	private static void pose(AvatarRenderState state, TacticalRenderStateAccess t, PlayerModel md, float e, float sp) {
		ModelPart shinR = md.rightLeg.getChild("right_shin");
		ModelPart shinL = md.leftLeg.getChild("left_shin");

		// 0.6662 is the cycle frequency of the vanilla humanoid leg swing, so stride and sway stay
		// in step with it.
		float phase = state.walkAnimationPos * 0.6662f;
		float stride = Mth.cos(phase); // +1 = right step, -1 = left step
		float swing = Mth.sin(phase);
		// Ground lines are captured before any hip shift or drop changes the leg y, and they match
		// foot()'s straight-leg reach of 12.
		float groundR = md.rightLeg.y + 12f, groundL = md.leftLeg.y + 12f; // ground line for the foot-hold

		// Upper-leg stride: scale the swing between the walk and sprint amplitude, faded by the weight.
		float strideK = 1f + (Mth.lerp(sp, strideWalk, strideSprint) - 1f) * e;
		md.rightLeg.xRot *= strideK;
		md.leftLeg.xRot *= strideK;
		// Roll the legs inward, strongest at the ends of the stride.
		float cross = Mth.lerp(sp, crossWalk, crossSprint) * Math.abs(stride) * e;
		md.rightLeg.zRot -= cross;
		md.leftLeg.zRot += cross;

		// Lateral sway (body roll); then a coupled hip shift: the legs move with the roll about the body pivot
		// and roll with it, so pelvis and legs move as one.
		float sway = Mth.lerp(sp, swayWalk, swaySprint) * e;
		float dx = sway * swing;
		// The clamp keeps the asin argument within ±0.3. At walk with e 1 and swing 1, dx 0.7
		// gives a ≈ -0.058 rad.
		float a = (float) Math.asin(Math.clamp(-dx / 12f, -0.3f, 0.3f));
		float ca = Mth.cos(a), sa = Mth.sin(a);
		float rx0 = md.rightLeg.x, lx0 = md.leftLeg.x;
		// Hip pivots are rotated about the body pivot by the same roll that the body turns by
		// next.
		hipFollow(md.rightLeg, md.body, ca, sa);
		hipFollow(md.leftLeg, md.body, ca, sa);
		md.body.zRot += a;
		// The legs also roll by their sideways shift over 12 px, so they stay aligned with the
		// moved hips.
		md.rightLeg.zRot += (md.rightLeg.x - rx0) / 12f;
		md.leftLeg.zRot += (md.leftLeg.x - lx0) / 12f;

		// Shoulders counter-roll against the pelvis.
		float sh = shoulderCounter * sway * swing;
		// The arms shift vertically in opposite directions by shoulderCounter times the sway,
		// against the body roll.
		md.rightArm.y -= sh;
		md.leftArm.y += sh;

		// Arms: scaled swing between walk and sprint. Skipped while a gun pose, a sword or item use owns the arms,
		// and for the attacking arm.
		boolean gun = GunAnim.posed(state);
		if (!gun && !t.tacticalMovement$isHoldingSword() && !state.isUsingItem) {
			boolean swingAttack = state.swingAnimation > 0f;
			float armK = 1f + (Mth.lerp(sp, armWalk, armSprint) - 1f) * e;
			float out = Mth.lerp(sp, armOutWalk, armOutSprint);
			// Sign 1 for the right arm and -1 for the left, so the outward cap and the inward turn
			// mirror each other.
			if (freeArm(state.rightArmPose) && !(swingAttack && state.mainArm == HumanoidArm.RIGHT)) arm(md.rightArm, 1, armK, out, e);
			if (freeArm(state.leftArmPose) && !(swingAttack && state.mainArm == HumanoidArm.LEFT)) arm(md.leftArm, -1, armK, out, e);
		}

		// Knee follows the stride: the leg swinging forward bends, scaled by speed and sprint, and faded out as the
		// figure crouches or goes prone. These knee angles are only used to measure the foot-hold below.
		float upright = 1f - Math.clamp(Math.max(t.tacticalMovement$getCrouchBlend(), t.tacticalMovement$getProneBlend()) * 3f, 0f, 1f);
		float spd = Math.clamp(state.walkAnimationSpeed, 0f, 1f);
		// Knee bend grows with speed and doubles at full sprint before kneeScale; speed 1, no
		// sprint and a scale of 0.85 give 0.765.
		float knee = (0.9f * spd + 0.9f * t.tacticalMovement$getSprintBlend() * spd) * FigureLocomotion.kneeScale(state, t.tacticalMovement$getSprintBlend());
		// Only the forward-swinging leg bends beyond the 0.06 base, and the shin's own xRot is
		// left unchanged.
		float kR = shinR.xRot + upright * (0.06f + Math.max(0f, swing) * knee);
		float kL = shinL.xRot + upright * (0.06f + Math.max(0f, -swing) * knee);

		// Foot-hold: read where each foot lands at that knee bend, take the lowest foot (the plant), and lower
		// the body by the sprint-scaled fraction of its gap to the ground line.
		float liftR = groundR - foot(md.rightLeg, kR);
		float liftL = groundL - foot(md.leftLeg, kL);
		// The smaller lift is the foot nearer the ground line, taken as the planted one.
		float lift = Math.min(liftR, liftL);
		// For example, a lift of 2 px at walk with e 1 gives a drop of 0.4 px. A negative lift
		// clamps to 0, so the body is never raised, and the drop is capped at 4.
		float drop = Math.clamp(lift * Mth.lerp(sp, groundWalk, groundSprint) * e, 0f, 4f);
		if (drop > 0f) {
			md.body.y += drop;
			md.head.y += drop;
			md.rightArm.y += drop;
			md.leftArm.y += drop;
			md.rightLeg.y += drop;
			md.leftLeg.y += drop;
		}
	}

	/** Scale the arm swing, pull an arm raised further out than {@code out} back towards it by e, and turn the arm in. */
	private static void arm(ModelPart arm, int s, float armK, float out, float e) {
		// Swing is scaled first, then handsForward × e is subtracted, tilting the arm forward.
		arm.xRot = arm.xRot * armK - handsForward * e;
		float z = s * out;
		// Only an arm raised past the cap is pulled back, by e toward it; multiplying by s lets
		// one test serve both sides.
		if (s * arm.zRot > out) arm.zRot = Mth.lerp(e, arm.zRot, z);
		arm.yRot -= s * armTurnIn * e;
	}

	/** A vanilla free arm pose we may drive — excludes BLOCK / BOW_AND_ARROW / CROSSBOW_* / ATTACKING held weapons. */
	private static boolean freeArm(HumanoidModel.ArmPose pose) {
		return pose == HumanoidModel.ArmPose.EMPTY || pose == HumanoidModel.ArmPose.ITEM;
	}

	/** Model-space (+Y down) Y of a leg's lowest point (foot base) for a candidate knee angle, INCLUDING the leg roll. */
	private static float foot(ModelPart leg, float knee) {
		float cz = Mth.cos(leg.zRot);
		float shin = leg.xRot + knee;
		// The same measure as in FigureJump: thigh and shin vertical reach plus foot depth,
		// shortened by cos of the leg roll.
		return leg.y + cz * (LEG * Mth.cos(leg.xRot) + LEG * Mth.cos(shin) + FOOT * Math.abs(Mth.sin(shin)));
	}

	/** Rotate a leg's hip position about the body pivot by the roll angle (given as cos and sin). */
	private static void hipFollow(ModelPart leg, ModelPart body, float ca, float sa) {
		// A standard 2D rotation of the hip offset from the body pivot in the x/y plane.
		float rx = leg.x - body.x, ry = leg.y - body.y;
		leg.x = body.x + rx * ca - ry * sa;
		leg.y = body.y + rx * sa + ry * ca;
	}

	/** Knee-bend scale for a figure's stride: the male locomotion's own scale when it is on, 1 for other non-female
	 * figures, and for the female a scale that shrinks with sprint. */
	public static float kneeScale(AvatarRenderState state, float sprint) {
		var kind = FigureKind.of(state);
		// The male locomotion check comes first, before the figure kind is consulted.
		if (MaleLocomotion.on(state)) return MaleLocomotion.kneeScale(sprint);
		if (!kind.female()) return 1f;
		// Sprint-scaled knee, continuous walk→run: walk (0) 0.85, run (1) 0.35.
		return 1f - 0.65f * Math.clamp(sprint, 0f, 1f) - 0.15f * (1f - Math.clamp(sprint, 0f, 1f));
	}
}
