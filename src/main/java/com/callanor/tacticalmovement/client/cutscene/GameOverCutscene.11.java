/*
 * Keeps the state of a game-over cutscene in static fields: a client level, a scene spot (sx, sy,
 * sz), a tick counter and a rig body. The probes here test boxes against the level's collisions.
 * findOpenSpot may move the spot to a better nearby cell, and flyRoom and roomAt measure clear
 * distance along a direction from it. Walker keeps current and previous-tick values for each
 * zombie and blends them by a partial tick in pose, which builds a BodyRig pose for eyes, hands
 * and mouth. level must be set before findOpenSpot, hasFloor or blocked run, since none of them
 * checks it for null.
 */
package com.callanor.tacticalmovement.client.cutscene;

import com.callanor.tacticalmovement.client.cutscene.body.BodyRig;
import com.callanor.tacticalmovement.client.cutscene.body.RigBody;
import java.util.Random;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class GameOverCutscene {
	/**
	 * One generator shared by all walkers; it picks each walker's first groan delay.
	 */
	private static final Random RANDOM = new Random();

	/**
	 * Time base that Walker reads for idle sway and for seeding arm angles.
	 */
	private static int age;

	private static ClientLevel level;

	/**
	 * Scene spot, measured from by flyRoom and room; findOpenSpot may overwrite all three
	 * coordinates.
	 */
	private static double sx;

	private static double sy;

	private static double sz;

	private static RigBody body;

	/**
	 * Moves the scene spot to a more open nearby cell, searching square rings of radius 1 to 3.
	 * A candidate must be at roughly the same height, leave room for a standing body, have solid
	 * ground under it and be reachable over floor in a straight line.
	 */
	private static void findOpenSpot() {
		double here = openness(sx, sy, sz);
		// A spot that is already open enough is kept without searching.
		if (here >= 4.5) {
			return;
		}
		// A candidate must beat the current openness by more than 0.6 to move the spot; with here
		// = 3.0, a score must exceed 3.6.
		double bestScore = here + 0.6;
		double bx = sx;
		double by = sy;
		double bz = sz;
		for (int r = 1; r <= 3; r++) {
			for (int i = -r; i <= r; i++) {
				for (int j = -r; j <= r; j++) {
					// Only cells on the ring's border are tested, because inner cells were covered
					// at smaller r, so rings 1 to 3 test 8, 16 and 24 cells.
					if (Math.max(Math.abs(i), Math.abs(j)) == r) {
						// Snaps the candidate to the centre of its block column.
						double cx = Math.floor(sx + i) + 0.5;
						double cz = Math.floor(sz + j) + 0.5;
						double gy = ground(cx, sy + 2.0, cz);
						// Needs the ground within 1.6 of the current height, a free 0.9-wide,
						// 1.85-tall box above it, a collision in a thin slab just under it, and a
						// floored straight path.
						if (!(Math.abs(gy - sy) > 1.6) && level.noCollision(new AABB(cx - 0.45, gy + 0.05, cz - 0.45,
								cx + 0.45, gy + 1.9, cz + 0.45)) && !level.noCollision(new AABB(cx - 0.2, gy - 0.3,
								cz - 0.2, cx + 0.2, gy - 0.05, cz + 0.2)) && lineOnFloor(sx, sy, sz, cx, cz)) {
							// farther cells are penalised so a nearby spot wins a tie
							double score = openness(cx, gy, cz) - Math.sqrt(i * i + j * j) * 0.35;
							// For example, openness 5.0 at offset (2, 1) gives 5.0 - 2.236 * 0.35
							// ≈ 4.22.
							if (score > bestScore) {
								bestScore = score;
								bx = cx;
								by = gy;
								bz = cz;
							}
						}
					}
				}
			}
		}
		// If no cell beat bestScore, b-values still hold the old spot, so nothing changes.
		sx = bx;
		sy = by;
		sz = bz;
	}

	private static boolean hasFloor(double x, double y, double z) {
		// The box spans from 1.6 below y to just under y; callers pass base + 0.5, so any solid
		// from 1.1 below the base up to 0.48 above it counts as floor.
		return !level.noCollision(new AABB(x - 0.2, y - 1.6, z - 0.2, x + 0.2, y - 0.02, z + 0.2));
	}

	/** Whether every half-block step of the straight line from the origin to the target has floor beneath it. */
	private static boolean lineOnFloor(double ox, double oy, double oz, double tx, double tz) {
		double dx = tx - ox;
		double dz = tz - oz;
		double len = Math.sqrt(dx * dx + dz * dz);
		// Samples at 0, 0.5, 1.0 and so on while d ≤ len, so for len = 2.236 the last sample is at
		// 2.0 and the exact target is not tested.
		for (double d = 0.0; d <= len; d += 0.5) {
			// A zero-length line would divide by zero, so only the origin is tested.
			double f = len < 1e-06 ? 0.0 : d / len;
			if (!hasFloor(ox + dx * f, oy + 0.5, oz + dz * f)) {
				return false;
			}
		}
		return true;
	}

	/** Free distance (up to 7 blocks) a low body can travel from the spot in the given direction without hitting a wall or a drop. */
	private static double flyRoom(double dx, double dz) {
		// Returns no room when there is no level, unlike roomAt, which returns max.
		if (level == null) {
			return 0.0;
		}
		for (double d = 0.25; d <= 7.0; d += 0.25) {
			double x = sx + dx * d;
			double z = sz + dz * d;
			// A low box from 0.1 to 1.2 above the spot, finer than roomAt's 0.5 steps.
			AABB box = new AABB(x - 0.45, sy + 0.1, z - 0.45, x + 0.45, sy + 1.2, z + 0.45);
			if (!level.noCollision(box) || !hasFloor(x, sy + 0.5, z)) {
				// Gives the last clear step; a first failure at 1.0 returns 0.75, and at 0.25
				// returns 0. The distance is in blocks only when (dx, dz) is unit length.
				return d - 0.25;
			}
		}
		return 7.0;
	}

	private static boolean blocked(Vec3 p, double dx, double dz) {
		double x = p.x + dx;
		double z = p.z + dz;
		// A 0.6-wide box near foot height, from 0.1 below to 0.3 above p, shifted by the offset.
		return !level.noCollision(new AABB(x - 0.3, p.y - 0.1, z - 0.3, x + 0.3, p.y + 0.3, z + 0.3));
	}

	private static double room(double dx, double dz, double max) {
		return roomAt(sx, sy, sz, dx, dz, max);
	}

	/** Free walking distance (capped at {@code max}) from the origin in the given direction, stopping at walls and drops. */
	private static double roomAt(double ox, double oy, double oz, double dx, double dz, double max) {
		if (level == null) {
			return max;
		}
		for (double d = 0.5; d <= max; d += 0.5) {
			double x = ox + dx * d;
			double z = oz + dz * d;
			// The box starts 0.6 above the origin, so lower obstacles do not stop a walk, but a
			// missing floor does.
			AABB box = new AABB(x - 0.3, oy + 0.6, z - 0.3, x + 0.3, oy + 1.8, z + 0.3);
			if (!level.noCollision(box) || !hasFloor(x, oy + 0.5, z)) {
				// A wall first met at 2.0 returns 1.5.
				return d - 0.5;
			}
		}
		return max;
	}

	private enum Kind {
		PINNED(270), OVERWHELMED(225), DRAGGED(285), DISMEMBERED(286), BEATEN(250), AMBUSHED(180), LIFTED(245), SLAMMED(235), CHOKED(255), CRAWLING(380), TACKLED(250), MISSED(240);

		final int length;

		Kind(int l) {
			length = l;
		}
	}

	/** A zombie in the scene, walked kinematically and posed through {@link BodyRig}. */
	private static final class Walker implements BodyRig.Animator {
		final Zombie zombie;
		float yaw;
		/**
		 * Each xOld field holds the previous tick's value and is blended by the partial tick in
		 * pose.
		 */
		float yawOld;
		double walked;
		double walkedOld;
		double pace;
		double phase;
		double phaseOld;
		float walkW;
		float walkWOld;
		float sprintW;
		float sprintWOld;
		Vec3 moving = new Vec3(0.0, 0.0, 1.0);
		float armUse;
		float armUseOld;
		boolean armCalled;
		double x;
		double y;
		double z;
		double lastX;
		double lastZ;
		Vec3 goal;
		Vec3 faceAt;
		double speed;
		int startTick;
		boolean arrived;
		float kneel;
		float kneelOld;
		float kneelTarget;
		float kneelRate = 0.22F;
		float armIn;
		float armInOld;
		float lean;
		float leanOld;
		float leanTarget;
		float leanRate = 0.2F;
		float headJitter;
		float headPitch;
		double cur;
		float headTurn;
		float headTurnOld;
		boolean faceWhileMoving;
		int nextGroan;
		/**
		 * NaN means arms() was never called; pose then uses the zombie's own arm angle.
		 */
		float armR = Float.NaN;
		float armL = Float.NaN;
		float armROld;
		float armLOld;
		float armRTarget;
		float armLTarget;
		float armRRate = 0.3F;
		float armLRate = 0.3F;
		Vec3 reachR;
		Vec3 reachL;
		Vec3 reachROld;
		Vec3 reachLOld;
		float reach;
		float reachOld;

		/** Sets arm angle targets and rates; on first use the arms start from their current idle/walk angle. */
		void arms(float right, float rightRate, float left, float leftRate) {
			armCalled = true;
			if (Float.isNaN(armR)) {
				// Seeding from the current own-arm angle keeps the first target from snapping the
				// arm.
				armR = armROld = ownArm(true, GameOverCutscene.age);
				armL = armLOld = ownArm(false, GameOverCutscene.age);
			}
			armRTarget = right;
			armRRate = rightRate;
			armLTarget = left;
			armLRate = leftRate;
		}

		Walker(Zombie zombie, double x, double y, double z) {
			this.zombie = zombie;
			lastX = x;
			this.x = x;
			this.y = y;
			lastZ = z;
			this.z = z;
			// The first groan lands from 5 to 34.
			nextGroan = 5 + GameOverCutscene.RANDOM.nextInt(30);
		}

		private Vec3 pivot(float partial) {
			float k = Mth.lerp(partial, kneelOld, kneel);
			double px = Mth.lerp(partial, zombie.xo, zombie.getX());
			double py = Mth.lerp(partial, zombie.yo, zombie.getY());
			double pz = Mth.lerp(partial, zombie.zo, zombie.getZ());
			// Kneeling lifts the pivot slightly, by 0.03 at full kneel.
			return new Vec3(px, py + 0.029999971F * k, pz);
		}

		Vec3 face(float partial) {
			return BodyRig.solve(pose(partial), false).eyes;
		}

		Vec3 hands() {
			BodyRig.Joints j = BodyRig.solve(pose(1.0F), false);
			// Midpoint between both solved hands at the current tick.
			return j.handR.lerp(j.handL, 0.5);
		}

		Vec3 mouth() {
			BodyRig.Joints j = BodyRig.solve(pose(1.0F), false);
			// Eye point moved 0.15 down the head's up axis and 0.12 along its forward axis.
			return j.eyes.subtract(j.hU.scale(0.15)).add(j.hF.scale(0.12));
		}

		/** The zombie's own arm angle, blended between idle sway, walking and sprinting. */
		float ownArm(boolean right, float t) {
			// The left arm swings half a cycle behind the right.
			double ph = phase + (right ? 0.0 : 3.141592653589793);
			float idle = -1.15F + (float) Math.sin(t * 0.07 + zombie.getId() + (right ? 0.0 : 1.7)) * 0.08F;
			float walk = -1.4F + (float) Math.sin(ph) * 0.14F;
			float sprint = -1.75F + (float) Math.sin(ph) * 0.55F;
			float going = Math.max(walkW, sprintW);
			// With walkW 1 and sprintW 0 this gives the walk angle; with sprintW 1 it gives the
			// sprint angle whatever walkW is.
			return Mth.lerp(sprintW, Mth.lerp(going, idle, walk), sprint);
		}

		@Override
		public BodyRig.Pose pose(float pt) {
			BodyRig.Pose p = new BodyRig.Pose();
			Vec3 feet = new Vec3(Mth.lerp(pt, zombie.xo, zombie.getX()), Mth.lerp(pt, zombie.yo, zombie.getY()),
					Mth.lerp(pt, zombie.zo, zombie.getZ()));
			double yr = Math.toRadians(Mth.rotLerp(pt, yawOld, yaw));
			Vec3 up = new Vec3(0.0, 1.0, 0.0);
			Vec3 fwd = new Vec3(-Math.sin(yr), 0.0, Math.cos(yr));
			Vec3 right = fwd.cross(up).normalize();
			// Kneel k fades walking, sprinting and idle motion, so a full kneel is still.
			float k = Math.clamp(Mth.lerp(pt, kneelOld, kneel), 0.0F, 1.0F);
			float t = GameOverCutscene.age + pt;
			float ww = Mth.lerp(pt, walkWOld, walkW) * (1.0F - k);
			float sw = Mth.lerp(pt, sprintWOld, sprintW) * (1.0F - k);
			float idle = (1.0F - Math.max(ww, sw)) * (1.0F - k);
			double ph = Mth.lerp(pt, phaseOld, phase);
			int id = zombie.getId();
			double l = Math.toRadians(Mth.lerp(pt, leanOld, lean)) + 0.12 * ww + 0.42 * sw
					+ Math.sin(t * 0.05 + id) * 0.04 * idle;
			double bob = -0.035 * ww * Math.abs(Math.sin(ph)) + 0.07 * sw * (Math.abs(Math.cos(ph)) - 0.5)
					+ Math.sin(t * 0.08 + id) * 0.008 * idle;
			Vec3 rock = right.scale(Math.sin(ph) * 0.05 * ww + Math.sin(t * 0.04 + id) * 0.03 * idle);
			// The pelvis sits 0.75 above the feet when standing and 0.44 when kneeling, plus bob
			// and sideways rock.
			p.pelvis = feet.add(0.0, Mth.lerp(k, 0.75, 0.44) + bob, 0.0).add(rock);
			p.up = BodyRig.rot(up, right, -l * 0.7);
			p.front = BodyRig.rot(fwd, right, -l * 0.7);
			p.up = BodyRig.rot(p.up, fwd, Math.sin(ph) * 0.07 * ww);
			p.bend = (float) (l * 0.3);
			p.twist = (float) (Math.sin(ph) * 0.15 * (ww + sw));
			p.headPitch = (float) Math.toRadians(headPitch) + (float) Math.sin(t * 0.21 + id) * 0.04F + 0.18F * idle
					- 0.25F * sw;
			p.headYaw = (float) Math.toRadians(headJitter + Mth.lerp(pt, headTurnOld, headTurn))
					+ (float) Math.sin(t * 0.13 + id) * (0.08F + 0.15F * idle);
			Vec3 mv = moving;
			// f == 0 is the right leg, f == 1 the left; one leg per zombie drags with a lower lift
			for (int f = 0; f < 2; f++) {
				double side = f == 0 ? 1.0 : -1.0;
				double legPh = ph + (f == 0 ? 0.0 : 3.141592653589793);
				// An even id drags the right leg (f == 0) and an odd id the left.
				boolean bad = (id & 1) == f;
				double stride = 0.27 * ww + 0.48 * sw;
				double lift = (bad ? 0.06 : 0.13) * ww + 0.32 * sw;
				Vec3 stand = feet.add(right.scale(side * 0.13)).add(mv.scale(Math.sin(legPh) * stride))
						.add(0.0, Math.max(0.0, Math.cos(legPh)) * lift, 0.0);
				Vec3 kneelFoot = feet.add(right.scale(side * 0.15)).subtract(fwd.scale(0.48)).add(0.0, 0.06, 0.0);
				Vec3 foot = stand.lerp(kneelFoot, k);
				Vec3 pole = fwd.add(0.0, -0.3 * k, 0.0);
				if (f == 0) {
					p.footR = foot;
					p.kneeR = pole;
				} else {
					p.footL = foot;
					p.kneeL = pole;
				}
			}
			// The torso is solved first so the arms can hang from its shoulders and axes.
			BodyRig.Joints body = BodyRig.solve(p, false);
			float use = Mth.lerp(pt, armUseOld, armUse);
			// armUse 0 keeps the own arm and 1 uses the targeted angle.
			float ar = Mth.lerp(use, ownArm(true, t), Float.isNaN(armR) ? ownArm(true, t) : Mth.lerp(pt, armROld, armR));
			float al = Mth.lerp(use, ownArm(false, t),
					Float.isNaN(armL) ? ownArm(false, t) : Mth.lerp(pt, armLOld, armL));
			float in = Mth.lerp(pt, armInOld, armIn) * use;
			// Angle 0 hangs the arm straight down; at -1.4 it points almost level forward, since
			// -cos = -0.17 and -sin = 0.985.
			Vec3 dr = body.cU.scale(-Math.cos(ar)).subtract(body.cF.scale(Math.sin(ar)));
			Vec3 dl = body.cU.scale(-Math.cos(al)).subtract(body.cF.scale(Math.sin(al)));
			dr = BodyRig.rot(dr, body.cU, in);
			dl = BodyRig.rot(dl, body.cU, -in);
			p.handR = body.shoulderR.add(dr.scale(0.7));
			p.handL = body.shoulderL.add(dl.scale(0.7));
			// reach targets pull the hands toward fixed world points
			float rc = Mth.lerp(pt, reachOld, reach);
			// reachROld and reachLOld are blended too, so they must be set whenever the targets
			// are.
			if (rc > 0.0F && reachR != null && reachL != null) {
				p.handR = p.handR.lerp(reachROld.lerp(reachR, pt), rc);
				p.handL = p.handL.lerp(reachLOld.lerp(reachL, pt), rc);
			}
			// Elbow poles point down, outward and back, so the arms bend away from the body.
			p.elbowR = body.cU.scale(-1.0).add(body.cR.scale(0.4)).subtract(body.cF.scale(0.3));
			p.elbowL = body.cU.scale(-1.0).subtract(body.cR.scale(0.4)).subtract(body.cF.scale(0.3));
			return p;
		}
	}

	private static final class Prop {
		final CutsceneClone entity;
		final boolean right;
		float armX;

		/**
		 * The side flag is fixed here, and only armX can change later.
		 */
		Prop(CutsceneClone entity, boolean right) {
			this.entity = entity;
			this.right = right;
		}
	}
}
