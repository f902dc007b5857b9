/*
 * Drives a client-side game-over cutscene from static state: a scene kind with its length in
 * ticks, the tick count, the level, the player's start point and an away direction. The shown
 * per-tick scene methods set goals, facing, arm and lean targets on the zombie walker, pull the
 * fallen body's points, and move camera values (look, roll, shake, darkening, white flash) that
 * are eased elsewhere. The beating scene hands each blow to punchImpact for particles, sounds and
 * camera kick. The crawl scene works in strides: crawlTick commits one stride and plans the next,
 * and crawlPose blends inside it by partial tick.
 */
package com.callanor.tacticalmovement.client.cutscene;
import com.callanor.tacticalmovement.client.BloodFx;
import com.callanor.tacticalmovement.client.cutscene.body.BodyRig;
import java.util.Random;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public final class GameOverCutscene {
	// Each kind carries its scene length in ticks.
	private enum Kind {
		PINNED(270),
		OVERWHELMED(225),
		DRAGGED(285),
		DISMEMBERED(286),
		BEATEN(250),
		AMBUSHED(180),
		LIFTED(245),
		SLAMMED(235),
		CHOKED(255),
		CRAWLING(380),
		TACKLED(250),
		MISSED(240);

		final int length;

		Kind(int length) {
			this.length = length;
		}
	}

	private static final Random RANDOM = new Random();

	private static final SoundEvent ATTACK = mz("zombie_attack");
	private static final SoundEvent PLAYER_PAIN = mz("hurt");
	private static final SoundEvent FLESH_TEAR = cs("flesh_tear");
	private static final SoundEvent BONE_SNAP = cs("bone_snap");
	private static final SoundEvent PUNCH = cs("punch");
	private static final SoundEvent DRAG = cs("drag");
	private static final SoundEvent FACE_PUNCH = cs("face_punch");

	private static Kind kind;
	private static int age;
	private static ClientLevel level;

	private static double sx, sy, sz;
	private static double awayX, awayZ;

	/**
	 * Integer.MIN_VALUE means no fallen body yet, and beaten uses it to pick its standing phase.
	 */
	private static int bodyId = Integer.MIN_VALUE;
	private static Walker main;
	private static Walker last;
	private static float white;

	private static int nextPunch;
	private static int punchHand;
	private static int blink;
	private static float swell;

	/**
	 * Starting at -100 puts the first impact far in the past; lastPain uses the same value so that
	 * the first pain check (age - lastPain > 30) already passes at age 0.
	 */
	private static int impactTick = -100;
	private static float impactX, impactY;
	private static float impactScale;
	private static float kickYaw, kickYawOld, kickPitch;
	private static boolean debugView;

	private static Vec3 crawlDir;
	private static Vec3 crawlSide;
	private static Vec3 crawlOrigin;
	private static double crawlDist;
	private static double crawlStride;
	private static int crawlStart;
	private static int crawlPeriod;
	private static boolean legBroken;
	private static boolean armBroken;
	private static boolean crawlRight;
	private static Vec3 plantR;
	private static Vec3 plantL;
	private static Vec3 fromR;
	private static Vec3 fromL;
	private static Vec3 heldFoot;
	private static Vec3 heldFootOld;
	private static Vec3 heldHand;
	private static Vec3 heldHandOld;
	private static float weak;
	private static float lookBack;
	private static float lookBackOld;
	private static float lookSide = 1f;
	private static double eyeHeight;

	private static Vec3 look;
	private static float roll, rollTarget;
	private static float shake;
	private static int lastPain = -100;
	private static float redPulse;
	private static float darkTarget, blackTarget, blackRate = 0.2f;
	private static int sceneLength = 200;
	private static int limpFrom = -1;

	private static Vec3 flailR, flailL;

	private static void beaten(Minecraft mc) {
		// Player still standing: two blows, the second knocks the body down.
		if (bodyId == Integer.MIN_VALUE) {
			main.goal = new Vec3(sx + awayX * 0.95, sy, sz + awayZ * 0.95);
			main.faceAt = new Vec3(sx, sy + 1.6, sz);
			main.leanTarget = 8f;
			look(main.face(1f), 0.30f);
			boolean right = age <= 30;
			int hitAt = right ? 30 : 52;
			// For hitAt 30 the arm is raised (-1.25) before tick 21, pulled back (0.50) for 21 to
			// 27, and strikes (-1.75, fast rate 0.85) from 28. The right hand only runs to tick
			// 30, so its strike lasts three ticks.
			float swing = age < hitAt - 9 ? -1.25f
					: age < hitAt - 2 ? 0.50f
					: age < hitAt + 4 ? -1.75f : -1.25f;
			float rate = swing == -1.75f ? 0.85f : 0.30f;
			if (right) {
				main.arms(swing, rate, -1.25f, 0.20f);
			} else {
				main.arms(-1.25f, 0.20f, swing, rate);
			}
			if (age > 30) {
				// After the first blow the eye height eases 25% a tick toward 1.42, so the view
				// sinks before the fall.
				eyeHeight += (1.42 - eyeHeight) * 0.25;
			}
			if (age == 30) {
				punchImpact(true, new Vec3(sx, sy + eyeHeight, sz), main.face(1f), 1f);
				rollTarget = -10f;
			} else if (age == 52) {
				punchImpact(false, new Vec3(sx, sy + eyeHeight, sz), main.face(1f), 1.3f);
				fallBody(mc, 0.18);
				rollTarget = 0f;
				blackTarget = 0.85f;
				blackRate = 0.6f;
				blink = 5;
			}
			return;
		}

		// Unit horizontal direction from head to hips. The zombie's goal is one block from the
		// head toward the hips, and it faces the head.
		Vec3 head = point(3);
		Vec3 hips = point(0);
		double tx = hips.x - head.x;
		double tz = hips.z - head.z;
		double tl = Math.sqrt(tx * tx + tz * tz);
		// A head almost straight above the hips gives no direction, so the away direction is used
		// instead.
		if (tl < 1.0E-3) {
			tx = awayX;
			tz = awayZ;
			tl = 1;
		}
		tx /= tl;
		tz /= tl;
		main.goal = head.add(tx * 1.0, 0, tz * 1.0);
		main.faceAt = head;
		main.speed = 0.08;
		main.headPitch = 35f;

		if (age > 66 && main.arrived) {
			main.kneelTarget = 1f;
		}
		if (blink > 0) {blink--;}
		// Outside blinks the darkness grows with swell and again after tick 196. For example,
		// swell 0.5 at tick 200 gives 0.05 + 0.1 + 0.15 = 0.30.
		blackTarget = blink > 0 ? 0.85f : (float) (0.05 + swell * 0.2 + (age > 196 ? 0.15 : 0.0));
		blackRate = blink > 0 ? 0.6f : 0.25f;
		darkTarget = 0.15f + swell * 0.5f;
		lookAt(main.face(1f), 0.12f);

		// MAX_VALUE is set after the last blow; the zombie holds a low pose from then on and
		// throws no more punches.
		if (nextPunch == Integer.MAX_VALUE) {
			main.arms(-1.85f, 0.15f, -1.85f, 0.15f);
			main.leanTarget = 30f;
			return;
		}

		// No punches before tick 80 or until the kneel passes 0.6. Meanwhile the body's points 4
		// and 5 are pulled in front of the face, set apart sideways by the perpendicular (tz,
		// -tx).
		if (age < 80 || main.kneel < 0.6f) {
			main.arms(-1.85f, 0.20f, -1.85f, 0.20f);
			main.leanTarget = 20f;
			Vec3 face = main.face(1f);
			Vec3 guard = head.lerp(face, 0.25);
			bodyPull(4, guard.x + tz * 0.2, guard.y, guard.z - tx * 0.2, 0.08);
			bodyPull(5, guard.x - tz * 0.2, guard.y, guard.z + tx * 0.2, 0.08);
			return;
		}

		// Zero means no punch planned yet, so the first one lands 7 ticks later.
		if (nextPunch == 0) {
			nextPunch = age + 7;
		}
		boolean right = punchHand == 0;
		// The arm stays cocked back (-2.9) until two ticks before the blow, then snaps forward
		// with a faster rate and a deeper lean.
		boolean striking = nextPunch - age <= 2;
		float arm = striking ? -1.4f : -2.9f;
		float rate = striking ? 0.85f : 0.4f;
		if (right) {
			main.arms(arm, rate, -1.85f, 0.25f);
		} else {
			main.arms(-1.85f, 0.25f, arm, rate);
		}
		main.leanTarget = striking ? 40f : 22f;
		main.leanRate = striking ? 0.7f : 0.3f;

		if (age < 140) {
			Vec3 guard = head.lerp(main.face(1f), 0.2);
			bodyPull(right ? 5 : 4, guard.x, guard.y, guard.z, 0.05);
		}

		if (age >= nextPunch) {
			// Local flag for the final blow; it hides the walker field of the same name inside
			// this block.
			boolean last = age >= 226;
			Vec3 face = main.face(1f);
			Vec3 toZombie = face.subtract(head).normalize();
			punchImpact(right, head, face, last ? 1.6f : 1f);

			double side = right ? 1 : -1;
			bodyPull(3, head.x + tz * 0.3 * side, head.y - 0.06, head.z - tx * 0.3 * side, 0.7);
			bodyPull(0, hips.x, hips.y + 0.08, hips.z, 0.5);

			// Each blow adds 0.045 swell, capped at 1, which reaches the cap after 23 blows. Above
			// 0.35 a third of blows also start a blink of 2 to 4 ticks.
			swell = Math.min(1f, swell + 0.045f);
			if (swell > 0.35f && RANDOM.nextInt(3) == 0) {
				blink = 2 + RANDOM.nextInt(3);
			}

			if (last) {
				white = Math.max(white, 0.9f);
				blink = 0;
				blackTarget = 1f;
				nextPunch = Integer.MAX_VALUE;
				fx(head.add(toZombie.scale(0.4)), BONE_SNAP, 1.4f, 0.7f);
				return;
			}
			punchHand ^= 1;
			int beat = age - 80;
			// The gap shrinks with time: 15 ticks at tick 80, 10 at tick 140 (beat 60), a floor of
			// 7, then a flat 6 after tick 186. Each gap gets 0 to 2 random ticks added.
			int period = age > 186 ? 6 : Math.max(7, 15 - beat / 12);
			nextPunch = age + period + RANDOM.nextInt(3);
		}
	}

	private static void punchImpact(boolean right, Vec3 head, Vec3 from, float power) {
		Vec3 toZombie = from.subtract(head).normalize();
		// Effects spawn 0.45 from the head toward the source point.
		Vec3 hit = head.add(toZombie.scale(0.45));
		for (int i = 0; i < 10; i++) {
			level.addParticle(ParticleTypes.CRIT, hit.x, hit.y, hit.z,
					(RANDOM.nextDouble() - 0.5) * 0.7, (RANDOM.nextDouble() - 0.3) * 0.5, (RANDOM.nextDouble() - 0.5) * 0.7);
		}
		BlockParticleOption blood = new BlockParticleOption(ParticleTypes.BLOCK, Blocks.REDSTONE_BLOCK.defaultBlockState());
		// Blood grows with swell: 5 particles at swell 0, 11 at swell 1.
		for (int i = 0; i < 5f + swell * 6; i++) {
			level.addParticle(blood, hit.x, hit.y, hit.z,
					(RANDOM.nextDouble() - 0.5) * 0.3, 0.1 + RANDOM.nextDouble() * 0.2, (RANDOM.nextDouble() - 0.5) * 0.3);
		}
		if (RANDOM.nextInt(4) == 0) {
			BlockParticleOption tooth = new BlockParticleOption(ParticleTypes.BLOCK, Blocks.BONE_BLOCK.defaultBlockState());
			level.addParticle(tooth, hit.x, hit.y, hit.z,
					(RANDOM.nextDouble() - 0.5) * 0.3, 0.25, (RANDOM.nextDouble() - 0.5) * 0.3);
		}
		// The screen splat chance is (3 + 6·swell) in 10, so 30% when fresh and 90% at full swell.
		if (RANDOM.nextInt(10) < 3f + swell * 6f) {
			BloodFx.screenSplat();
		}
		if (RANDOM.nextInt(3) == 0) {
			BloodFx.spray(hit);
		}
		double side = right ? 1 : -1;
		impactTick = age;
		// Screen position of the impact in 0..1 units. A right-hand blow gives x near 0.4 and a
		// left-hand blow x near 0.6, each with ±0.05 jitter.
		impactX = (float) (0.5 - side * 0.1 + (RANDOM.nextDouble() - 0.5) * 0.1);
		impactY = (float) (0.5 + RANDOM.nextDouble() * 0.12);
		impactScale = power;
		// Yaw kick is 14 to 22 degrees times power, up to 35.2 at the final blow's 1.6. The old
		// value is 30% of it, so the kick is seen rising between frames.
		kickYaw = (float) (side * (14 + RANDOM.nextDouble() * 8) * power);
		kickYawOld = kickYaw * 0.3f;
		kickPitch = (float) -((4 + RANDOM.nextDouble() * 5) * power);
		// Roll is added on, so blows in a row stack up, while shake, redPulse and white only keep
		// the largest value.
		roll += (float) (side * 12 * power);
		shake = Math.max(shake, 1.6f * power);
		redPulse = Math.max(redPulse, 0.85f);
		white = Math.max(white, 0.30f * power);
		fx(hit, FACE_PUNCH, 1.3f, 1f);
		// The zombie sound plays on 2 in 5 blows, and always on blows with power above 1.2 (the
		// 1.3 knockdown and the 1.6 finisher).
		if (RANDOM.nextInt(5) < 2 || power > 1.2f) {
			Vec3 mouth = main.face(1f);
			level.playLocalSound(mouth.x, mouth.y, mouth.z, ATTACK, SoundSource.HOSTILE,
					1f, 0.85f + RANDOM.nextFloat() * 0.3f, false);
		}
		if (power > 1.2f) {
			fx(hit, PUNCH, 1.2f, 0.85f);
		}
		if (RANDOM.nextInt(10) < 3) {
			fx(hit, BONE_SNAP, 0.6f, 1.3f);
		}
		// Player pain sounds have at least 31 ticks between them, with a 50% chance each time.
		if (age - lastPain > 30 && RANDOM.nextInt(2) == 0) {
			lastPain = age;
			level.playLocalSound(head.x, head.y, head.z, PLAYER_PAIN, SoundSource.PLAYERS,
					0.7f, 0.7f + RANDOM.nextFloat() * 0.15f, false);
		}
	}

	private static float struggleLevel() {
		return switch (kind) {
			// PINNED fades linearly: 0.8 at the start, 0.4 halfway through a 270-tick scene, 0 at
			// the end.
			case PINNED -> 0.8f * (1f - (float) age / sceneLength);
			case OVERWHELMED -> 0.7f;
			case DRAGGED -> age < 92 ? 0f : age < 190 ? 0.45f : 0.6f;
			case DISMEMBERED -> 0.65f;
			case BEATEN -> 0.55f * (1f - swell);
			case AMBUSHED -> 0.45f;
			// MISSED stops struggling once limping has started (limpFrom set and reached).
			case MISSED -> limpFrom >= 0 && age >= limpFrom ? 0f : 0.4f;
			default -> 0f;
		};
	}

	private static void struggle(float k) {
		// A near-zero level or a missing body frame does nothing.
		if (k <= 0.01f) {
			return;
		}
		double[][] fr = bodyFrame(1f);
		if (fr == null) {
			return;
		}
		Vec3 right = new Vec3(fr[1][0], fr[1][1], fr[1][2]);
		Vec3 hips = point(0);
		Vec3 neck = point(1);
		// Strength swings between 20% and 100% of k over a period of about 57 ticks.
		k *= 0.6f + 0.4f * (float) Math.sin(age * 0.11);

		// A DRAGGED body kicks no legs before tick 190.
		boolean legs = kind != Kind.DRAGGED || age >= 190;
		if (legs) {
			for (int f = 0; f < 2; f++) {
				int foot = f == 0 ? 6 : 7;
				// Each foot lifts only on the positive half of a sine, and the two feet are half a
				// cycle apart, so they kick in turn.
				double lift = Math.max(0, Math.sin(age * 0.33 + f * Math.PI)) * k;
				if (lift > 0.05) {
					Vec3 cur = point(foot);
					Vec3 to = new Vec3(Mth.lerp(lift * 0.5, cur.x, hips.x), hips.y + 0.05 + lift * 0.35, Mth.lerp(lift * 0.5, cur.z, hips.z));
					bodyPull(foot, to.x, to.y, to.z, 0.25 * k);
				}
			}
		}
		// The hand targets are drawn again every 9 ticks, the left 4 ticks after the right, so the
		// two hands never jump on the same tick.
		if (flailR == null || age % 9 == 0) {
			flailR = neck.add(right.scale(0.3 + RANDOM.nextDouble() * 0.3))
					.add(0, 0.2 + RANDOM.nextDouble() * 0.4, 0)
					.add((RANDOM.nextDouble() - 0.5) * 0.4, 0, (RANDOM.nextDouble() - 0.5) * 0.4);
		}
		if (flailL == null || age % 9 == 4) {
			flailL = neck.add(right.scale(-0.3 - RANDOM.nextDouble() * 0.3))
					.add(0, 0.2 + RANDOM.nextDouble() * 0.4, 0)
					.add((RANDOM.nextDouble() - 0.5) * 0.4, 0, (RANDOM.nextDouble() - 0.5) * 0.4);
		}
		bodyPull(4, flailR.x, flailR.y, flailR.z, 0.12 * k);
		bodyPull(5, flailL.x, flailL.y, flailL.z, 0.12 * k);
		double sq = Math.sin(age * 0.27) * 0.04 * k;
		bodyPull(0, hips.x + right.x * sq, hips.y, hips.z + right.z * sq, 0.3);
	}

	private static Vec3 onGround(Vec3 p) {
		// Ground is searched from 0.6 above the point, and the result sits 0.06 above the surface.
		return new Vec3(p.x, ground(p.x, p.y + 0.6, p.z) + 0.06, p.z);
	}

	private static double smooth(double x) {
		// Smoothstep on a clamped input: 0.5 maps to 0.5, 0.25 to 0.15625.
		x = Math.clamp(x, 0, 1);
		return x * x * (3 - 2 * x);
	}

	private static BodyRig.Pose crawlPose(float pt) {
		float t = age + pt;
		// Progress through the current stride. The first 40% reaches a hand forward, the remaining
		// 60% drags the body. For example, 13 ticks into a 26-tick stride gives u 0.5, reachU 1,
		// pullU 1/6.
		double u = Math.clamp((t - crawlStart) / crawlPeriod, 0f, 1f);
		double reachU = Math.clamp(u / 0.4, 0, 1);
		double pullU = Math.clamp((u - 0.4) / 0.6, 0, 1);
		double pullArc = Math.sin(pullU * Math.PI);
		double side = crawlRight ? 1 : -1;
		// k scales every motion down as weakness grows, and pt blends between the previous tick's
		// values and this tick's.
		float k = 1f - weak;

		BodyRig.Pose p = new BodyRig.Pose();
		Vec3 down = new Vec3(0, -1, 0);

		float lb = Mth.lerp(pt, lookBackOld, lookBack);
		// The look-back amount goes through smoothstep and then blends the pose from face-down
		// crawling to the head and torso turned toward lookSide.
		lb = lb * lb * (3 - 2 * lb);

		p.up = crawlDir;
		p.front = BodyRig.rot(down, crawlDir, side * 0.14 * Math.sin(u * Math.PI) * k * (1 - lb) - lookSide * 0.30 * lb);
		// The pelvis moves from the committed distance through the planned stride as the pull goes
		// on. fromR/fromL and plantR/plantL must already be set, since they are lerped here.
		double dist = crawlDist + crawlStride * smooth(pullU);
		p.pelvis = crawlOrigin.add(crawlDir.scale(dist)).add(0, 0.13 + 0.03 * pullArc * k, 0);
		p.bend = (float) ((-0.30 * pullArc * k - 0.06 * k) * (1 - lb) - 0.18 * lb);
		p.twist = (float) (-lookSide * 0.20 * lb);
		p.headYaw = (float) (lookSide * 1.35 * lb);
		p.headPitch = (float) ((-0.95 + 0.75 * weak) * (1 - lb) - 0.30 * lb);
		p.hideHead = !debugView;

		Vec3 right = p.right();
		Vec3 hr = plantR;
		Vec3 hl = plantL;
		if (reachU < 1) {
			double e = smooth(reachU);
			Vec3 h = (crawlRight ? fromR : fromL).lerp(crawlRight ? plantR : plantL, e)
					.add(0, Math.sin(reachU * Math.PI) * 0.2 * k, 0);
			if (crawlRight) {hr = h;} else {hl = h;}
		}
		p.elbowR = right.add(crawlDir.scale(-0.6)).add(0, 0.6, 0);
		p.elbowL = right.scale(-1).add(crawlDir.scale(-0.6)).add(0, 0.6, 0);
		Vec3 shoulderR = p.pelvis.add(crawlDir.scale(0.7)).add(right.scale(0.375));
		// A held hand overrides the crawl target. A broken arm instead keeps the right hand tucked
		// near the shoulder.
		if (heldHand != null) {
			hr = heldHandOld.lerp(heldHand, pt);
			p.elbowR = new Vec3(0, -1, 0);
		} else if (armBroken) {
			hr = shoulderR.add(crawlDir.scale(-0.30)).add(right.scale(0.08)).add(0, 0.42, 0);
			p.elbowR = crawlDir.add(right.scale(0.8));
		}
		p.handR = hr;
		p.handL = hl;

		// The leg on the reaching side draws up during the reach and stretches out again during
		// the pull. A broken right leg never does this.
		double draw = (reachU < 1 ? smooth(reachU) : 1 - smooth(pullU)) * k;
		Vec3 hipR = p.pelvis.add(right.scale(0.125));
		Vec3 hipL = p.pelvis.subtract(right.scale(0.125));
		for (int f = 0; f < 2; f++) {
			boolean isRight = f == 0;
			double fs = isRight ? 1 : -1;
			Vec3 hip = isRight ? hipR : hipL;
			boolean frog = fs == side && (!isRight || !legBroken);
			Vec3 foot = frog
					? hip.add(right.scale(fs * (0.08 + 0.30 * draw))).add(crawlDir.scale(-0.72 + 0.38 * draw)).add(0, -0.07, 0)
					: hip.add(right.scale(fs * 0.04)).add(crawlDir.scale(-0.74)).add(0, -0.07, 0);
			Vec3 pole = frog ? right.scale(fs).add(0, -0.25, 0) : new Vec3(0, -1, 0);
			if (isRight) {p.footR = foot;
				p.kneeR = pole;} else {p.footL = foot;
				p.kneeL = pole;}
		}
		if (heldFoot != null) {
			p.footR = heldFootOld.lerp(heldFoot, pt);
			p.kneeR = new Vec3(0, -1, 0);
		} else if (legBroken) {
			p.footR = hipR.add(right.scale(0.55)).add(crawlDir.scale(-0.32)).add(0, -0.07, 0);
			p.kneeR = crawlDir.scale(-1).add(right.scale(-0.4));
		}
		return p;
	}

	private static void crawlTick(boolean move, float strength) {
		// Does nothing until the current stride's period has passed; then the planned stride is
		// committed to crawlDist and the next one is planned.
		if (age - crawlStart < crawlPeriod) {
			return;
		}
		crawlDist += crawlStride;
		crawlStart = age;
		crawlPeriod = armBroken ? 46 : legBroken ? 34 : 26;
		// With a broken leg the same hand always reaches, the right unless the arm is broken too.
		// Otherwise hands alternate.
		crawlRight = legBroken ? !armBroken : !crawlRight;
		double stride = move ? (legBroken ? 0.22 : 0.32) * strength : 0;
		Vec3 pel = crawlOrigin.add(crawlDir.scale(crawlDist));
		Vec3 headAt = pel.add(crawlDir.scale(1.1)).add(0, 0.3, 0);
		// The stride is dropped if the way ahead of the head, stride plus 0.3, is blocked.
		if (stride > 0 && blocked(headAt, crawlDir.x * (stride + 0.3), crawlDir.z * (stride + 0.3))) {
			stride = 0;
		}
		crawlStride = stride;
		double side = crawlRight ? 1 : -1;
		double out = 0.55 + 0.25 * Math.min(1, strength);
		// The new grip lies stride + out + 0.45 ahead and 0.28 to the side. At strength 1 and
		// stride 0.32 that is 1.57 ahead. The old plant becomes the reach start used by crawlPose.
		Vec3 grip = onGround(pel.add(crawlDir.scale(stride + out + 0.45)).add(crawlSide.scale(side * 0.28)));
		if (crawlRight) {fromR = plantR;
			plantR = grip;} else {fromL = plantL;
			plantL = grip;}
		Vec3 hips = pel.add(0, 0.2, 0);
		if (stride > 0) {
			fx(hips, DRAG, 0.45f, 1.3f);
		}
		if (age - lastPain > 40 && RANDOM.nextInt(2) == 0) {
			lastPain = age;
			level.playLocalSound(hips.x, hips.y, hips.z, PLAYER_PAIN, SoundSource.PLAYERS,
					0.4f * Math.min(1, strength) + 0.1f, 0.95f, false);
		}
	}

	private static void snapBone(Vec3 at, Vec3 head) {
		fx(at, BONE_SNAP, 1.7f, 0.9f);
		fx(at, FLESH_TEAR, 0.9f, 1.1f);
		level.playLocalSound(head.x, head.y, head.z, PLAYER_PAIN, SoundSource.PLAYERS, 1.2f, 0.7f, false);
		lastPain = age;
		BloodFx.screenSplat();
		gush(at, new Vec3(0, 1, 0), 6);
		// Shake and redPulse are set outright here, not maxed, so a snap replaces any stronger
		// shake already running.
		shake = 2.2f;
		redPulse = 1f;
		kickPitch = -10f;
		kickYaw = (float) ((RANDOM.nextDouble() - 0.5) * 16);
	}

	private static boolean near(Walker w, Vec3 goal) {
		double dx = w.x - goal.x;
		double dz = w.z - goal.z;
		// Horizontal distance under 0.35 counts as arrived, compared squared to avoid a root.
		return dx * dx + dz * dz < 0.35 * 0.35;
	}

	private static void crawling(Minecraft mc) {
		// Old values must be copied before this tick's updates so crawlPose can blend them by
		// partial tick. The rig is then solved at pt 1 for this tick's state.
		heldFootOld = heldFoot;
		heldHandOld = heldHand;
		lookBackOld = lookBack;
		turnHeadBack();
		BodyRig.Joints j = BodyRig.solve(crawlPose(1f), false);
		crawlBody(j);
		crawlingScene(mc, j);
	}
}
