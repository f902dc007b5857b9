/*
 * Layers a jump, fall and landing pose over a figure's already-posed player model, using
 * per-entity state that carries over between frames. Each call reads the entity's ground contact
 * and vertical speed. It advances air time, landing time and two eased weights in a double array
 * keyed by entity id. It then bends legs and arms toward the air pose and, after touchdown, lowers
 * the body by as much as a knee bend raises the feet. FigureLocomotion.apply calls apply at its
 * end, so these offsets stack on top of the keyframe and any stride pose. The public float fields
 * are tuning values read on every call.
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
 * Crossfaded jump, fall and landing body pose.
 *
 * <p>While airborne one leg leads, the other trails and the arms spread out; right after a jump the legs first drive
 * through a short push-off. The air pose eases in and out with a time-based weight.
 *
 * <p>On <em>landing</em> both knees bend and the body drops by as much as the bend lowers the feet, the arms drift
 * slightly forward and out, then the pose eases back. How strong and how long the landing is follows the fastest
 * downward speed seen in the air.
 */
public final class FigureJump {

	/* ---- in-air: one leg leads, one trails, and the arms catch the air --- */

	public static float leadThigh = -0.5f;
	/**
	 * Lead and trail values are chosen per leg by the main arm, so a left-handed figure leads with
	 * the right leg. Thighs are lerp targets; knees are added to the shin rotation, scaled by the
	 * air weight.
	 */
	public static float leadKnee = 0.3f;
	public static float trailThigh = 0.06f;
	public static float trailKnee = 0.1f;
	public static float airSpread = 0.07f;
	/**
	 * Arm xRot target in the air. While moving, 0.6 of it is also added on top of the walk swing,
	 * and at full push-off it is halved.
	 */
	public static float airArmFwd = -0.3f;
	/** Arms spread out on the way down. */
	public static float airArmOut = 0.48f;
	/* ---- the leap: legs drive first after a jump */
	/** How long (seconds) the leg-drive phase lasts after leaving the ground. */
	public static float pushTime = 0.12f;
	/** Thigh angle both legs take during the leg drive. */
	public static float pushThigh = 0.12f;
	/**
	 * Per-second rates of the air-weight spring: airIn when rising toward 1, airOut when falling
	 * toward 0. At dt 0.016 s a step closes 16% of the gap going in and about 26% going out.
	 */
	public static float airIn = 10f;
	public static float airOut = 16f;
	/** Air time (seconds) before a fall without a jump shows the air pose, so short steps down stay hidden. */
	public static float dropDelay = 0.1f;
	/* --------------------------------------------------------------------------- */

	/** Full knee bend striking the ground. */
	public static float landBend = 0.5f;
	/** Arms drift slightly forward in the compression. */
	public static float landArmFwd = -0.25f;
	/** Arms settle out a touch to steady. */
	public static float landArmOut = 0.12f;
	/**
	 * Landing window at impact 0. Since impact is clamped to at least 0.25 after a landing, the
	 * shortest window actually used is 0.245 s.
	 */
	public static float landTime = 0.22f;
	/** The landing duration after a very hard drop — held visibly longer. */
	public static float landTimeHard = 0.32f;
	/** Seconds spent compressing before the recovery eases the body back. */
	public static float landPeak = 0.06f;
	/** Drop speed (blocks/tick) treated as a gentle landing. */
	public static float softFall = 0.15f;
	/** Drop speed read as a full-force landing. */
	public static float hardFall = 0.75f;
	/** Minimum air time (seconds) before touching down counts as a landing. */
	public static float minAir = 0.15f;

	/** Thigh and shin length, used here to measure how low the feet land. */
	private static final float LEG = 6.0f;
	/**
	 * Foot depth, added in proportion to |sin| of the shin angle, so a straight unrolled leg
	 * reaches exactly 12 below the hip.
	 */
	private static final float FOOT = 2.0f;

	/**
	 * Slot indices into each entity's state array: W_AIR is the air weight, LAST the last update
	 * time in nanoseconds, AIR_T seconds airborne, LAND_T seconds since landing, IMPACT landing
	 * strength and MIN_VY the most negative vertical speed of the current air phase.
	 */
	private static final int W_AIR = 0;
	private static final int LAST = 1;
	private static final int AIR_T = 2;
	private static final int LAND_T = 3;
	private static final int IMPACT = 4;
	private static final int MIN_VY = 5;
	// JUMPED: the air phase began with an upward velocity (a jump); GATE: eased plain-standing gate
	private static final int JUMPED = 6;
	private static final int GATE = 7;

	/**
	 * Per-entity state keyed by entity id, read and written on each apply call and pruned there.
	 */
	private static final Map<Integer, double[]> STATE = new HashMap<>();

	private FigureJump() {}

	/**
	 * Formats one entity's state for debug output, or a placeholder before the first apply for
	 * that id; LAST is not printed.
	 */
	public static String dump(int id) {
		double[] s = STATE.get(id);
		if (s == null) return "  figure jump: (no state yet)";
		return String.format(Locale.ROOT, "  figure jump: W_AIR=%.2f AIR_T=%.2f LAND_T=%.2f IMPACT=%.2f MIN_VY=%.2f JUMPED=%.0f GATE=%.2f",
				s[W_AIR], s[AIR_T], s[LAND_T], s[IMPACT], s[MIN_VY], s[JUMPED], s[GATE]);
	}

	/** Called from {@link FigureLocomotion#apply} once the keyframe has posed the body. */
	static void apply(AvatarRenderState state, TacticalRenderStateAccess t, PlayerModel md) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) return;
		// The render state only carries the id; the live entity supplies ground contact, vertical
		// speed, flying and climbing.
		Entity ent = mc.level.getEntity(state.id);
		if (ent == null) return;

		long now = System.nanoTime();

		// Once more than 64 entities are tracked, entries not updated for over 5 s are removed so
		// departed entities do not accumulate.
		if (STATE.size() > 64) STATE.values().removeIf(v -> now - (long) v[LAST] > 5_000_000_000L);

		double[] s = STATE.get(state.id);
		if (s == null) {
			// Start "already landed" so an entity rendering for the first time standing a block up does not play a fall.
			s = new double[] {0, now, 0, 10, 0, 0, 0, 0};
			STATE.put(state.id, s);
		}

		// Excluded states cut the pose instead of easing it, but the timers below still advance
		// while they hold.
		boolean never = state.isPassenger || state.isFallFlying || state.isVisuallySwimming
				|| state.isAutoSpinAttack || state.swimAmount > 0.01f || state.deathTime > 0f || state.isInWater
				|| TacticalPoseDebug.enabled || CustomPoses.isActive(state.id)
				|| (state.pose != null && state.pose != Pose.STANDING && state.pose != Pose.CROUCHING)
				|| (ent instanceof Player p && p.getAbilities().flying)
				|| (ent instanceof LivingEntity le && le.onClimbable());

		boolean ground = ent.onGround();
		float vy = (float) ent.getDeltaMovement().y;
		// Seconds since the last update, clamped to 0..0.1, so after a stall the springs move as
		// if at most a tenth of a second passed.
		float dt = (float) Math.min(0.1, Math.max(0.0, (now - (long) s[LAST]) / 1e9));

		// Calls closer than 2 ms apart, such as several renders in one frame, leave the state
		// untouched and reuse the stored weights.
		if (dt > 0.002f) {
			s[LAST] = now;

			if (!ground) {
				if (s[AIR_T] == 0) {
					// Air phase begins: record whether it started rising (a jump) and reset the lowest vertical speed.
					s[JUMPED] = vy > 0.1f ? 1 : 0;
					s[MIN_VY] = 0;
				}
				s[AIR_T] += dt;
				// MIN_VY starts at 0 each air phase, so the impact below only ever credits
				// downward speed.
				s[MIN_VY] = Math.min(s[MIN_VY], vy);
			} else {
				// Only air time above minAir counts as a landing. Impact maps drop speed from
				// softFall..hardFall onto 0..1 with a floor of 0.25: a minimum vy of -0.45 gives
				// (0.45 - 0.15) / 0.6 = 0.5, and -0.2 gives 0.083, raised to 0.25.
				if (s[AIR_T] > minAir) {
					s[LAND_T] = 0;
					s[IMPACT] = Math.clamp((-s[MIN_VY] - softFall) / (hardFall - softFall), 0.25, 1.0);
				}
				// LAND_T keeps counting on every grounded update; it only matters until it passes
				// the landing window.
				s[AIR_T] = 0;
				s[LAND_T] += dt;
			}

			// A jump shows the air pose at once; a fall without a jump waits dropDelay seconds
			// first.
			boolean showAir = !ground && (s[JUMPED] > 0.5 || s[AIR_T] > dropDelay);
			float target = (showAir && !never) ? 1f : 0f;
			float wa = (float) s[W_AIR];
			// Exponential approach whose step factor is dt times the in or out rate, capped at 1
			// so a large dt lands on the target without overshoot.
			s[W_AIR] = wa + (target - wa) * Math.min(1f, dt * (target > wa ? airIn : airOut));

			// Plain-standing gate: eases towards 1 while standing in the STANDING stance, towards 0 otherwise.
			float g = !never && t.tacticalMovement$getStance() == MovementStance.STANDING ? 1f : 0f;
			// With dt 0.016 s each step closes 32% of the gap.
			s[GATE] += (g - s[GATE]) * Math.min(1f, dt * 20f);
		}

		// Both weights drop to 0, so once the excluded state ends the pose eases back in from
		// nothing.
		if (never) {
			s[W_AIR] = 0;
			s[GATE] = 0;
			return;
		}

		// The pose applies only to the plain standing stance: crouch, prone and sneak blends fade it out.
		float other = Math.clamp(Math.max(t.tacticalMovement$getCrouchBlend(), t.tacticalMovement$getProneBlend()), 0f, 1f);
		float sn = Math.clamp(t.tacticalMovement$getSneakBlend(), 0f, 1f);
		// For example, GATE 1 with a crouch blend of 0.4 and a sneak blend of 0.5 gives 1 × 0.6 ×
		// 0.5 = 0.3.
		float gate = (float) s[GATE] * (1f - other) * (1f - sn);

		if (gate > 0.001f) {
			boolean gun = GunAnim.posed(state);
			// Arms are driven only when no gun pose, sword or item use holds them. The main arm is
			// also left alone, per side, while it swings.
			boolean armsFree = !gun && !t.tacticalMovement$isHoldingSword() && !state.isUsingItem;

			boolean rightFree = armsFree && freeArm(state.rightArmPose)
					&& !(state.swingAnimation > 0 && state.mainArm == HumanoidArm.RIGHT);
			boolean leftFree = armsFree && freeArm(state.leftArmPose)
					&& !(state.swingAnimation > 0 && state.mainArm == HumanoidArm.LEFT);

			ModelPart shinR = md.rightLeg.getChild("right_shin");
			ModelPart shinL = md.leftLeg.getChild("left_shin");

			// ---- in the air: the legs drive first, THEN hang ------------------------------------------------
			float wa = (float) s[W_AIR];
			// Smoothstep of the air weight, then scaled by the gate: W_AIR 0.5 stays 0.5, W_AIR
			// 0.25 becomes 0.156.
			wa = wa * wa * (3 - 2 * wa) * gate;
			if (wa > 0.001f) {
				boolean rightLeads = state.mainArm == HumanoidArm.LEFT;

				// How much the player is moving: 0 at a standstill, 1 at full walk speed.
				float moving = Math.clamp((state.walkAnimationSpeed - 0.1f) / 0.5f, 0f, 1f);
				// Standing still the pose replaces the limbs; while moving it is added on top of the walk.
				float hold = 1f - moving;
				// Push-off only for a jump that is still rising.
				float push = s[JUMPED] > 0.5 && vy > 0 ? 1f - Math.clamp((float) s[AIR_T] / FigureJump.pushTime, 0f, 1f) : 0f;

				float rT = rightLeads ? leadThigh : trailThigh;
				float rK = rightLeads ? leadKnee : trailKnee;
				float lT = rightLeads ? trailThigh : leadThigh;
				float lK = rightLeads ? trailKnee : leadKnee;

				// drive the legs: both thighs to the push angle, knees straight
				rT = Mth.lerp(push, rT, pushThigh);
				lT = Mth.lerp(push, lT, pushThigh);
				rK = Mth.lerp(push, rK, 0f);
				lK = Mth.lerp(push, lK, 0f);
				float spread = FigureJump.airSpread * (1f - push);

				// Thighs blend by wa × hold so a walking figure keeps its stride, while leg spread
				// and knee bend are added by wa alone.
				md.rightLeg.xRot = Mth.lerp(wa * hold, md.rightLeg.xRot, rT);
				md.leftLeg.xRot = Mth.lerp(wa * hold, md.leftLeg.xRot, lT);
				md.rightLeg.zRot += spread * wa;
				md.leftLeg.zRot -= spread * wa;
				shinR.xRot += wa * rK;
				shinL.xRot += wa * lK;

				// arms: raised less during the push-off, spread out afterwards
				float lift = 1f - 0.5f * push;
				if (rightFree) {
					// Lerps toward the air target when standing still and adds 0.6 of it as walk
					// speed rises; the left arm mirrors the zRot signs.
					md.rightArm.xRot = Mth.lerp(wa * hold, md.rightArm.xRot, airArmFwd * lift) + wa * moving * airArmFwd * 0.6f;
					md.rightArm.zRot = Mth.lerp(wa * hold, md.rightArm.zRot, airArmOut * lift) + wa * moving * airArmOut * 0.6f;
				}
				if (leftFree) {
					md.leftArm.xRot = Mth.lerp(wa * hold, md.leftArm.xRot, airArmFwd * lift) + wa * moving * airArmFwd * 0.6f;
					md.leftArm.zRot = Mth.lerp(wa * hold, md.leftArm.zRot, -airArmOut * lift) - wa * moving * airArmOut * 0.6f;
				}
			}

			// ---- landing: crouch, then recover --------------------------------------------------------------
			float imp = (float) s[IMPACT];
			// The landing window grows with impact: impact 0.5 gives 0.27 s.
			float dur = Mth.lerp(imp, landTime, landTimeHard);
			float lt = (float) s[LAND_T];
			// Only while on the ground and inside the landing window.
			if (ent.onGround() && lt < dur && imp > 0) {
				// Linear attack up to landPeak, then a smoothstep release over the rest of the window.
				float env;
				// Example with impact 0.5 and dur 0.27: lt 0.03 gives env 0.5; lt 0.165 gives u
				// 0.5 and env 0.5.
				if (lt < FigureJump.landPeak) {
					env = lt / FigureJump.landPeak;
				} else {
					float u = Math.clamp((lt - FigureJump.landPeak) / (dur - FigureJump.landPeak), 0f, 1f);
					env = 1f - u * u * (3 - 2 * u);
				}

				float k = env * imp * gate;
				if (k > 0.001f) {
					// Measure how low the legs put the feet before and after the bend, then lower the body by the difference.
					float before = Math.max(foot(md.rightLeg, shinR.xRot), foot(md.leftLeg, shinL.xRot));
					float a = FigureJump.landBend * k;
					md.rightLeg.xRot -= a;
					md.leftLeg.xRot -= a;
					shinR.xRot += 2f * a; // thigh forward, shin back by twice as much: the knee bends while the foot stays under the hip
					shinL.xRot += 2f * a;
					float after = Math.max(foot(md.rightLeg, shinR.xRot), foot(md.leftLeg, shinL.xRot));
					float drop = Math.clamp(before - after, 0f, 3f);
					// Every top-level part moves by the same drop, so the figure sinks as one
					// piece.
					md.body.y += drop;
					md.head.y += drop;
					md.rightArm.y += drop;
					md.leftArm.y += drop;
					md.rightLeg.y += drop;
					md.leftLeg.y += drop;

					if (rightFree) {
						// Arms drift slightly forward and out with the compression.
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
	}

	/**
	 * Only EMPTY and ITEM arm poses are driven; any other held-item pose keeps its arm.
	 */
	private static boolean freeArm(HumanoidModel.ArmPose pose) {
		return pose == HumanoidModel.ArmPose.EMPTY || pose == HumanoidModel.ArmPose.ITEM;
	}

	/** Lowest point of the foot, in the model's Y-down space (bigger = lower: ModelPart y grows downward). */
	private static float foot(ModelPart leg, float knee) {
		float shin = leg.xRot + knee;
		// Thigh and shin each add LEG × cos of their pitch vertically, the foot adds FOOT × |sin|
		// of the shin, and cos(zRot) shortens the total when the leg is rolled out.
		return leg.y + Mth.cos(leg.zRot) * (LEG * Mth.cos(leg.xRot) + LEG * Mth.cos(shin) + FOOT * Math.abs(Mth.sin(shin)));
	}
}
