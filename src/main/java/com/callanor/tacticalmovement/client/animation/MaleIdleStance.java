/*
 * Layers an idle standing stance onto a male figure's player model on each render: a weighted base
 * pose (feet apart, soft knees, swaying hip lean, chin up, shoulders set back) plus occasional
 * gestures (weight shift, shoulder roll with neck tilt, look-around, arm cross). apply is the
 * entry point and keeps per-entity numbers in STATE, keyed by render state id, across frames.
 * Within one apply call, weight sets frameDt and hardOff, schedule picks a gesture from hashed
 * time slots and sets kind, prog, env, flip and firstPerson, and fade reads all of these. The
 * static scratch fields are therefore only valid in that call order. Pose and gesture code then
 * blend model part angles by the resulting weights.
 */
package com.callanor.tacticalmovement.client.animation;

import com.callanor.tacticalmovement.client.cosmetics.FigurePose;
import com.callanor.tacticalmovement.client.cosmetics.physics.FigureKind;
import com.callanor.tacticalmovement.client.debug.IdleTrace;
import com.callanor.tacticalmovement.client.debug.TacticalPoseDebug;
import com.callanor.tacticalmovement.movement.MovementStance;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Pose;

public final class MaleIdleStance {

	// ---------- tuning ----------
	public static float width = 0.17F;
	public static float frontStep = 0.07F;
	public static float backStep = 0.04F;
	public static float softKnee = 0.05F;
	public static float hipShift = 0.2F;
	public static float shiftSway = 0.25F;
	public static float shiftRate = 0.4F;
	public static float chinUp = 0.05F;
	public static float shouldersBack = 0.35F;
	public static float armsOut = 0.08F;
	public static float armsElbow = 0.1F;
	/**
	 * Per-second ease rates for the stance weight. At 25/s, any frame of 0.04 s or longer drops
	 * the weight in a single step, while 3/s builds it gradually.
	 */
	public static float rateIn = 3.0F;
	public static float rateOut = 25.0F;
	/**
	 * Above walkGate, walking speed resets stillness and the gate in weight reaches 0; at or below
	 * walkStill the gate is 1.
	 */
	public static float walkGate = 0.12F;
	public static float walkStill = 0.03F;
	public static float climbSpeed = 0.35F;
	public static float settle = 0.05F;
	/**
	 * Gestures are scheduled in slots of this many seconds, with at most one gesture per slot.
	 */
	public static float slotLen = 12.0F;
	public static float skipChance = 0.15F;
	/**
	 * A gesture may not start until this many seconds after stillness began.
	 */
	public static float stillLead = 2.5F;
	public static float shiftMin = 5.5F;
	public static float shiftMax = 7.5F;
	public static float relaxKnee = 0.2F;
	public static float shiftHip = 0.6F;
	public static float rollMin = 4.0F;
	public static float rollMax = 5.0F;
	public static float rollUp = 0.8F;
	public static float rollBack = 0.55F;
	public static float neckTilt = 0.34F;
	public static float lookMin = 4.0F;
	public static float lookMax = 5.5F;
	public static float lookYaw = 0.6F;
	public static float lookBody = 0.3F;
	public static float lookDip = 0.04F;
	public static float crossMin = 5.0F;
	public static float crossMax = 7.0F;

	public static float armRate = 12.0F;  // arm-tuck ease, 1/s
	public static float idleOut = 0.35F; // gesture fade-out seconds

	/**
	 * Six angles per arm: upper arm xRot, yRot, zRot, then forearm xRot, yRot, zRot. setArm
	 * negates the y and z values for the left arm.
	 */
	private static final float[] HIPS = { 0.05F, 0.12F, 0.67F, -0.1F, 0.04F, -1.12F };
	private static final float[] CROSS_TOP = { -0.62F, -0.25F, -0.04F, -0.55F, -0.54F, -0.74F };
	private static final float[] CROSS_UNDER = { -0.6F, -0.09F, -0.16F, -0.01F, -0.01F, -0.95F };

	/**
	 * Length of each of the thigh and shin segments, so a straight leg reaches 2 * LEG below the
	 * hip.
	 */
	private static final float LEG = 6.0F;
	/**
	 * Gesture kinds, also stored in s[8]; a forced kind is clamped to CROSS.
	 */
	private static final int NONE = 0, SHIFT = 1, ROLL = 2, LOOK = 3, CROSS = 4;

	/**
	 * Entries are pruned in entry once the map holds more than 64.
	 */
	private static final Map<Integer, double[]> STATE = new HashMap<>();
	// [0] stance weight, [1] last frame nanos, [2] last y, [3] last movement nanos,
	// [4] world seconds when stillness began, [5]/[6] right/left hand free blend,
	// [7] gesture fade, [8] kind, [9] progress, [10] flip, [11] envelope,
	// [12] current slot, [13] whether both hands were free at slot start

	private static int kind;
	private static float env;
	private static float prog;
	private static boolean flip;
	private static boolean firstPerson;
	private static float frameDt;
	private static boolean hardOff;

	private MaleIdleStance() {
	}

	/**
	 * Returns without touching the model when the state lacks tactical access, has id -2000000, is
	 * not a male figure, or when either leg lacks its shin child, because pose bends the shins.
	 */
	public static void apply(AvatarRenderState state, PlayerModel model) {
		if (!(state instanceof TacticalRenderStateAccess t) || state.id == FigurePose.ID)
			return;
		if (!FigureKind.of(state).male())
			return;
		if (!model.rightLeg.hasChild("right_shin") || !model.leftLeg.hasChild("left_shin"))
			return;

		double[] s = entry(state);
		float w = weight(state, t, s);
		// Nothing is drawn once the stance weight is gone and no gesture fade remains.
		if (w <= 0.001F && s[7] <= 0.0)
			return;

		boolean rightMain = state.mainArm != HumanoidArm.LEFT;
		boolean busy = state.isUsingItem || state.swingAnimation > 0.0F || state.currentSwing != null
				|| GunAnim.posed(state);
		boolean freeR = !busy && state.rightHandItemStack.isEmpty();
		boolean freeL = !busy && state.leftHandItemStack.isEmpty();
		// The free-hand blends ease at armRate per second; at 60 fps (dt ≈ 0.0167) each frame
		// moves them about 20% toward the target.
		s[5] = ease(s[5], freeR ? 1 : 0, armRate * frameDt);
		s[6] = ease(s[6], freeL ? 1 : 0, armRate * frameDt);
		float okR = (float) s[5], okL = (float) s[6];

		// Must run after weight, which sets frameDt and hardOff, and before fade, which reads the
		// kind chosen here.
		schedule(state, t, s, freeR, freeL);
		fade(s);
		IdleTrace.note(kind, prog, env, w, (float) s[7]);

		// ---- base pose ----
		float side = rightMain ? 1 : -1;
		float relax = 0, shift = hipShift;
		if (kind == SHIFT) {
			// During a shift, side goes from the main side to the other side as env rises: at env
			// 0.5 side is 0, so the hip lean passes through centre.
			side *= 1 - 2 * env;
			relax = relaxKnee * env;
			shift = Mth.lerp(env, hipShift, shiftHip);
		}
		if (w > 0.001F) {
			pose(state, model, w, side, relax, shift);
			if (!firstPerson)
				readyArms(model, w, okR, okL);
		}

		// ---- gestures layered over the pose (third person only) ----
		float iw = env;
		// Gestures are third-person only. schedule still allows SHIFT in first person, but there
		// it only changes the leg pose above.
		if (iw <= 0.001F || firstPerson)
			return;
		switch (kind) {
		case SHIFT:
			setArm(model, true, HIPS, iw * okR);
			setArm(model, false, HIPS, iw * okL);
			break;
		case ROLL:
			roll(model, iw, okR, okL);
			break;
		case LOOK:
			look(model, iw, Math.min(okR, okL));
			break;
		case CROSS:
			// Both arms are scaled by the less free hand, and flip chooses which arm lies on top.
			float c = iw * Math.min(okR, okL);
			setArm(model, true, flip ? CROSS_UNDER : CROSS_TOP, c);
			setArm(model, false, flip ? CROSS_TOP : CROSS_UNDER, c);
			model.head.xRot -= 0.04F * c;
			break;
		}
	}

	/**
	 * Entries not refreshed for 5 s are removed, judged by s[1]. A new entry starts with both
	 * hands free and slot NaN, so the first s[12] == n check fails.
	 */
	private static double[] entry(AvatarRenderState state) {
		long now = System.nanoTime();
		if (STATE.size() > 64)
			STATE.values().removeIf(v -> now - (long) v[1] > 5_000_000_000L);
		double[] s = STATE.get(state.id);
		if (s == null) {
			s = new double[] { 0, now, state.y, now, worldSeconds(state), 1, 1, 0, 0, 0, 0, 0, Double.NaN, 0 };
			STATE.put(state.id, s);
		}
		return s;
	}

	// ---------- activation ----------

	private static float weight(AvatarRenderState state, TacticalRenderStateAccess t, double[] s) {
		long now = System.nanoTime();
		// dt is clamped to 0–0.1 s. Frames under 2 ms leave s[1] unchanged and frameDt at 0, so
		// the elapsed time carries over to the next frame.
		float dt = (float) Math.min(0.1, Math.max(0, (now - (long) s[1]) / 1e9));
		frameDt = 0;
		if (dt > 0.002F) {
			// A vertical speed above climbSpeed units per second counts as movement, just as
			// walking does.
			if (Math.abs(state.y - s[2]) / dt > climbSpeed)
				s[3] = now;
			s[1] = now;
			s[2] = state.y;
			frameDt = dt;
		}

		float speed = state.walkAnimationSpeed;
		// Hard-off states zero the stance at once and drop gestures in fade.
		hardOff = TacticalPoseDebug.enabled || CustomPoses.isActive(state.id) || state.isPassenger
				|| state.isFallFlying || state.isVisuallySwimming || state.isAutoSpinAttack
				|| state.swimAmount > 0.01F || state.deathTime > 0
				|| state.pose != null && state.pose != Pose.STANDING && state.pose != Pose.CROUCHING;
		boolean plain = !hardOff && t.tacticalMovement$getStance() == MovementStance.STANDING
				&& t.tacticalMovement$getProneBlend() < 0.001F
				&& t.tacticalMovement$getCrouchBlend() < 0.001F && !state.isCrouching
				&& !state.isInWater && (state.pose == null || state.pose == Pose.STANDING)
				&& !FigurePoses.isActive(state.id);
		// Walking resets the stillness timer.
		if (speed > walkGate)
			s[3] = now;
		// Still means no movement for more than settle seconds.
		boolean still = (now - (long) s[3]) / 1e9 > settle;
		float target = plain && still ? 1 : 0;
		// s[4] is pushed forward on every frame that is not plain and still, so it ends up holding
		// the moment stillness began.
		if (target < 1)
			s[4] = worldSeconds(state);
		float wt = (float) s[0];
		if (frameDt > 0) {
			// Example: wt 0, dt 0.05, rateIn 3 gives a factor of 0.15, so wt becomes 0.15.
			float rate = target > wt ? rateIn : rateOut;
			wt += (target - wt) * Math.min(1, frameDt * rate);
		}
		if (hardOff)
			wt = 0;
		s[0] = wt;
		// Example: speed 0.075 gives (0.075 - 0.03) / 0.09 = 0.5, so gate is 0.5.
		float gate = 1 - Math.clamp((speed - walkStill) / (walkGate - walkStill), 0, 1);
		float other = Math.clamp(Math.max(t.tacticalMovement$getCrouchBlend(),
				t.tacticalMovement$getProneBlend()), 0, 1);
		float sn = Math.clamp(t.tacticalMovement$getSneakBlend(), 0, 1);
		// The weight is also reduced by crouch, prone and sneak blends, then smoothstepped.
		return smooth(wt * gate * (1 - other) * (1 - sn));
	}

	/**
	 * s[7] rises to 1 over 0.15 s while a gesture plays and falls over idleOut seconds (at least
	 * 0.05) after it stops. While it is falling, the last kind, progress, flip and envelope are
	 * replayed frozen from s[8]–s[11].
	 */
	private static void fade(double[] s) {
		if (hardOff) {
			// Hard-off states drop any gesture at once, without a fade.
			s[7] = 0;
			s[8] = NONE;
			kind = NONE;
			env = 0;
			return;
		}
		if (kind != NONE) {
			s[7] = Math.min(1, s[7] + frameDt / 0.15);
			s[8] = kind;
			s[9] = prog;
			s[10] = flip ? 1 : 0;
			s[11] = env;
		} else {
			s[7] = Math.max(0, s[7] - frameDt / Math.max(0.05F, idleOut));
			if (s[7] > 0 && s[8] != NONE) {
				kind = (int) s[8];
				prog = (float) s[9];
				flip = s[10] > 0.5;
				env = (float) s[11];
			} else
				s[8] = NONE;
		}
		// Scales the envelope by the smoothed fade, so a gesture eases in even when its slot
		// starts mid-motion.
		env *= smooth((float) s[7]);
	}

	// ---------- gesture schedule ----------

	private static void schedule(AvatarRenderState state, TacticalRenderStateAccess t, double[] s,
			boolean freeR, boolean freeL) {
		kind = NONE;
		env = 0;
		firstPerson = t.tacticalMovement$isLocalPlayer()
				&& Minecraft.getInstance().options.getCameraType().isFirstPerson();
		double gs = worldSeconds(state);
		// A negative world time yields no gesture.
		if (gs < 0)
			return;

		int k;
		float dur, f;
		// A positive FigureIdleStance.forceIdle plays that kind with its middle duration (r =
		// 0.5). A non-negative forcePhase fixes the progress instead of cycling it.
		if (FigureIdleStance.forceIdle > 0) {
			k = Math.min(FigureIdleStance.forceIdle, CROSS);
			dur = duration(k, 0.5F);
			if (FigureIdleStance.forcePhase >= 0)
				f = Math.min(FigureIdleStance.forcePhase, 1);
			else {
				// Forced gesture repeats with a short pause between runs.
				double cyc = dur + 1.5;
				// Example: dur 6 gives a cycle of 7.5 s. It starts 0.5 s after stillness, plays
				// for 6 s and pauses for 1.5 s.
				double u = (gs - s[4] - 0.5) % cyc;
				if (u < 0 || u > dur)
					return;
				f = (float) (u / dur);
			}
			flip = false;
		} else {
			long n;
			// A per-entity phase in [0, slotLen) keeps different players' slots from lining up.
			double ph = unit(mix(state.id, Long.MIN_VALUE)) * slotLen;
			double tt = gs + ph, u;
			// Example: slotLen 12 and tt 30 give n = 2 and u = 6 s into that slot.
			n = (long) Math.floor(tt / slotLen);
			u = tt - n * slotLen;
			long h = mix(state.id, n);
			// About skipChance of all slots have no gesture.
			if (unit(h) < skipChance)
				return;
			// unit is below 1, so the floored term is 0–3 and k is SHIFT through CROSS.
			k = 1 + Math.min(3, (int) (unit(h * 31L + 7) * 4.0));
			// Later frames of a slot whose hands were not both free at its start replace CROSS
			// with LOOK.
			if (k == CROSS && s[12] == n && s[13] < 0.5)
				k = LOOK;
			dur = duration(k, (float) unit(h * 13L + 5));
			// Places the gesture at a random start that lets it finish inside the slot.
			double start = unit(h * 29L + 11) * Math.max(0, slotLen - dur);
			// The gesture's absolute start time is n * slotLen - ph + start; gestures starting
			// sooner than stillLead after stillness are skipped.
			if (n * slotLen - ph + start < s[4] + stillLead)
				return;
			f = (float) ((u - start) / dur);
			if (f < 0 || f > 1)
				return;
			// Hand freedom is recorded only on the first playing frame of a slot, so later item
			// changes do not swap the gesture mid-run.
			if (s[12] != n) {
				s[12] = n;
				s[13] = freeR && freeL ? 1 : 0;
				if (k == CROSS && s[13] < 0.5) {
					k = LOOK;
					dur = duration(k, (float) unit(h * 13L + 5));
					start = unit(h * 29L + 11) * Math.max(0, slotLen - dur);
					f = (float) ((u - start) / dur);
					if (f < 0 || f > 1)
						return;
				}
			}
			// The lowest hash bit mirrors the gesture.
			flip = (h & 1) != 0;
		}

		if (k != SHIFT && firstPerson)
			return;
		kind = k;
		prog = f;
		// SHIFT and CROSS fade in and out over their first and last 20% or 15%. ROLL and LOOK
		// shape their own motion from prog, so their env is 1.
		env = switch (k) {
		case SHIFT -> envelope(f, 0.2F, 0.2F);
		case CROSS -> envelope(f, 0.15F, 0.15F);
		default -> 1;
		};
	}

	/**
	 * r in [0, 1] picks a duration within the kind's min–max range.
	 */
	private static float duration(int k, float r) {
		return switch (k) {
		case SHIFT -> Mth.lerp(r, shiftMin, shiftMax);
		case ROLL -> Mth.lerp(r, rollMin, rollMax);
		case CROSS -> Mth.lerp(r, crossMin, crossMax);
		default -> Mth.lerp(r, lookMin, lookMax);
		};
	}

	// ---------- the base pose ----------

	private static void pose(AvatarRenderState state, PlayerModel m, float w, float side, float relax,
			float shiftPx) {
		ModelPart shinR = m.rightLeg.getChild("right_shin");
		ModelPart shinL = m.leftLeg.getChild("left_shin");
		boolean rightMain = state.mainArm != HumanoidArm.LEFT;
		// The main-side leg steps back and the other leg steps forward.
		float xR = rightMain ? backStep : -frontStep;
		float xL = rightMain ? -frontStep : backStep;
		// With a straight leg, the foot rests at hip y + 2 * LEG.
		float groundR = m.rightLeg.y + LEG * 2;
		float groundL = m.leftLeg.y + LEG * 2;
		float footR = m.rightLeg.x - LEG * 2 * Mth.sin(width);
		float footL = m.leftLeg.x + LEG * 2 * Mth.sin(width);

		// Lean the body sideways by the swaying hip shift; the hips follow
		// the body's rotation.
		float shift = shiftPx * (1 + shiftSway * Mth.sin(state.ageInTicks / 20F * shiftRate)) * w;
		float dx = -shift * side;
		// The body tilt is the angle that moves the hip by dx over a full leg length, clamped to
		// asin(±0.5), which is ±30°.
		float tilt = (float) Math.asin(Math.clamp(-dx / (LEG * 2), -0.5F, 0.5F));
		float ca = Mth.cos(tilt), sa = Mth.sin(tilt);
		hipFollow(m.rightLeg, m.body, ca, sa);
		hipFollow(m.leftLeg, m.body, ca, sa);
		m.body.zRot += tilt;

		float k = softKnee * w;
		// Each leg eases toward its step angle, then the hip flexes half as much as the knee
		// bends, keeping the foot under the hip.
		m.rightLeg.xRot = Mth.lerp(w, m.rightLeg.xRot, xR) - 0.5F * k;
		m.leftLeg.xRot = Mth.lerp(w, m.leftLeg.xRot, xL) - 0.5F * k;
		shinR.xRot += k;
		shinL.xRot += k;

		// Splay each leg so its foot lands at the stance width.
		float reachR = LEG * (Mth.cos(m.rightLeg.xRot) + Mth.cos(m.rightLeg.xRot + shinR.xRot));
		float reachL = LEG * (Mth.cos(m.leftLeg.xRot) + Mth.cos(m.leftLeg.xRot + shinL.xRot));
		// The splay angle puts the foot at the stance width. A reach of at least 1 avoids division
		// by zero, and the clamp keeps the splay within asin(0.4).
		float zR = (float) Math.asin(Math.clamp((m.rightLeg.x - footR) / Math.max(1, reachR), -0.4F, 0.4F));
		float zL = (float) Math.asin(Math.clamp((m.leftLeg.x - footL) / Math.max(1, reachL), -0.4F, 0.4F));
		m.rightLeg.zRot = Mth.lerp(w, m.rightLeg.zRot, zR);
		m.leftLeg.zRot = Mth.lerp(w, m.leftLeg.zRot, zL);
		float lowR = m.rightLeg.y + reachR * Mth.cos(m.rightLeg.zRot);
		float lowL = m.leftLeg.y + reachL * Mth.cos(m.leftLeg.zRot);
		// Level the feet by bending the knee of the leg that reaches lower.
		if (lowR > lowL + 0.01F)
			lowR = evenKnee(m.rightLeg, shinR, lowL);
		else if (lowL > lowR + 0.01F)
			lowL = evenKnee(m.leftLeg, shinL, lowR);

		// During a shift, the main-side knee relaxes further, and its foot height is recomputed.
		float r = relax * w;
		if (r > 0) {
			ModelPart leg = rightMain ? m.rightLeg : m.leftLeg;
			ModelPart shin = rightMain ? shinR : shinL;
			leg.xRot -= 0.5F * r;
			shin.xRot += r;
			float low = leg.y + Mth.cos(leg.zRot) * LEG * (Mth.cos(leg.xRot) + Mth.cos(leg.xRot + shin.xRot));
			if (rightMain)
				lowR = low;
			else
				lowL = low;
		}
		// Moves the whole figure so the higher foot meets the straight-leg ground line. Shifts of
		// 2 units or more are left alone.
		float drop = Math.min(groundR - lowR, groundL - lowL);
		if (drop != 0 && Math.abs(drop) < 2.0F) {
			m.body.y += drop;
			m.head.y += drop;
			m.rightArm.y += drop;
			m.leftArm.y += drop;
			m.rightLeg.y += drop;
			m.leftLeg.y += drop;
		}
		m.head.xRot -= chinUp * w;
	}

	/**
	 * Each arm's ready pose is scaled by the stance weight and by how free that hand is.
	 */
	private static void readyArms(PlayerModel m, float w, float okR, float okL) {
		float r = w * okR, l = w * okL;
		m.rightArm.z += shouldersBack * r;
		m.leftArm.z += shouldersBack * l;
		m.rightArm.zRot += armsOut * r;
		m.leftArm.zRot -= armsOut * l;
		if (m.rightArm.hasChild("right_forearm"))
			m.rightArm.getChild("right_forearm").xRot -= armsElbow * r;
		if (m.leftArm.hasChild("left_forearm"))
			m.leftArm.getChild("left_forearm").xRot -= armsElbow * l;
	}

	// ---------- gestures ----------

	private static void setArm(PlayerModel m, boolean right, float[] v, float w) {
		if (w <= 0.001F)
			return;
		ModelPart arm = right ? m.rightArm : m.leftArm;
		String fn = right ? "right_forearm" : "left_forearm";
		if (!arm.hasChild(fn))
			return;
		ModelPart fore = arm.getChild(fn);
		float k = right ? 1 : -1;
		arm.xRot = Mth.lerp(w, arm.xRot, v[0]);
		arm.yRot = Mth.lerp(w, arm.yRot, v[1] * k);
		arm.zRot = Mth.lerp(w, arm.zRot, v[2] * k);
		fore.xRot = Mth.lerp(w, fore.xRot, v[3]);
		fore.yRot = Mth.lerp(w, fore.yRot, v[4] * k);
		fore.zRot = Mth.lerp(w, fore.zRot, v[5] * k);
	}

	/**
	 * During the first 42% of progress, the shoulders rise and fall once, and the sin(2πu) term
	 * swings them along z one way and then back to zero.
	 */
	private static void roll(PlayerModel m, float w, float okR, float okL) {
		float f = prog;
		if (f < 0.42F) {
			// Shoulders roll up and back.
			float u = f / 0.42F;
			float up = rollUp * Mth.sin(Mth.PI * u) * w;
			float back = -rollBack * Mth.sin(Mth.TWO_PI * u) * w;
			m.rightArm.y -= up * okR;
			m.leftArm.y -= up * okL;
			m.rightArm.z += back * okR;
			m.leftArm.z += back * okL;
			m.head.xRot -= 0.08F * Mth.sin(Mth.PI * u) * w;
			return;
		}
		// Neck tilts to one side, then the other, then settles.
		float v;
		if (f < 0.55F) {
			v = smooth((f - 0.42F) / 0.13F);
		} else if (f < 0.66F) {
			v = 1;
		} else if (f < 0.80F) {
			v = Mth.lerp(smooth((f - 0.66F) / 0.14F), 1, -1);
		} else if (f < 0.88F) {
			v = -1;
		} else {
			v = -1 * (1 - smooth((f - 0.88F) / 0.12F));
		}
		v *= flip ? -1 : 1;
		m.head.zRot += neckTilt * v * w;
		m.head.xRot += 0.06F * Math.abs(v) * w;
	}

	/**
	 * The head yaw ramps to 1, holds, swings to -0.7, holds, then returns to 0. The body follows
	 * by lookBody of the yaw only as far as both hands are free, and the arm pivots turn with it.
	 */
	private static void look(PlayerModel m, float w, float armsOk) {
		float f = prog;
		float y;
		if (f < 0.22F) {
			y = smooth(f / 0.22F);
		} else if (f < 0.42F) {
			y = 1;
		} else if (f < 0.66F) {
			y = Mth.lerp(smooth((f - 0.42F) / 0.24F), 1, -0.7F);
		} else if (f < 0.80F) {
			y = -0.7F;
		} else {
			y = -0.7F * (1 - smooth((f - 0.80F) / 0.20F));
		}
		y *= flip ? -1 : 1;
		float yaw = lookYaw * y * w;
		float body = lookBody * yaw * armsOk;
		m.head.yRot += yaw;
		m.head.xRot += lookDip * Math.abs(y) * w;
		if (body != 0) {
			m.body.yRot += body;
			float cb = Mth.cos(body), sb = Mth.sin(body);
			turnAbout(m.rightArm, m.body, cb, sb);
			turnAbout(m.leftArm, m.body, cb, sb);
			m.rightArm.yRot += body;
			m.leftArm.yRot += body;
		}
	}

	// ---------- helpers ----------

	private static float evenKnee(ModelPart leg, ModelPart shin, float footY) {
		float cz = Math.max(0.5F, Mth.cos(leg.zRot));
		float c = Math.clamp((footY - leg.y) / cz / LEG - Mth.cos(leg.xRot), -1, 1);
		float bend = (float) Math.acos(c) - leg.xRot;
		if (bend > shin.xRot && bend < 0.6F)
			shin.xRot = bend;
		return leg.y + cz * LEG * (Mth.cos(leg.xRot) + Mth.cos(leg.xRot + shin.xRot));
	}

	/**
	 * Rotates the hip pivot about the body pivot in the x–y plane, so the legs follow the body's
	 * side tilt.
	 */
	private static void hipFollow(ModelPart leg, ModelPart body, float ca, float sa) {
		float rx = leg.x - body.x, ry = leg.y - body.y;
		leg.x = body.x + rx * ca - ry * sa;
		leg.y = body.y + rx * sa + ry * ca;
	}

	/**
	 * Rotates the arm pivot about the body pivot in the x–z plane, matching the body's yaw.
	 */
	private static void turnAbout(ModelPart arm, ModelPart body, float cb, float sb) {
		float rx = arm.x - body.x, rz = arm.z - body.z;
		arm.x = body.x + rx * cb + rz * sb;
		arm.z = body.z - rx * sb + rz * cb;
	}

	private static double worldSeconds(AvatarRenderState state) {
		return WorldClock.seconds();
	}

	/**
	 * Example: f 0.1 with in 0.2 gives smooth(0.5) * smooth(4.5) = 0.5 * 1 = 0.5.
	 */
	private static float envelope(float f, float in, float out) {
		return smooth(f / in) * smooth((1 - f) / out);
	}

	/**
	 * Smoothstep of x clamped to [0, 1].
	 */
	private static float smooth(float x) {
		float e = Math.clamp(x, 0, 1);
		return e * e * (3 - 2 * e);
	}

	/**
	 * k is clamped to [0, 1], so the ease never overshoots its target.
	 */
	private static double ease(double v, double target, float k) {
		return v + (target - v) * Math.min(1, Math.max(0, k));
	}

	/**
	 * Hashes id and n with multiply and xor-shift rounds; equal inputs always give equal output,
	 * so every frame in a slot sees the same choices.
	 */
	private static long mix(int id, long n) {
		long z = n * 0x9E3779B97F4A7C15L + id * 0xC2B2AE3D27D4EB4FL + 0x2545F4914F6CDD1DL;
		z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
		z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
		return z ^ (z >>> 31);
	}

	/**
	 * Rehashes h and keeps the top 53 bits, giving a double in [0, 1).
	 */
	private static double unit(long h) {
		return (mix((int) h, h >>> 17) >>> 11) * 0x1.0p-53;
	}
}
