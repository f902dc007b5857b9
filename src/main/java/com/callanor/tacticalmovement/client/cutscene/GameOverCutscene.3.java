/*
 * Runs a scripted first-person death cutscene on the client, with all of its state held in static
 * fields. tick advances the scene clock once per unpaused client tick, or per debug step, and
 * saves previous-tick copies of the camera and overlay values before easing them toward their
 * targets. It plays a heartbeat, hands control to the method for the current Kind, then moves
 * every walker and updates the body rig. moveWalker steers and animates each zombie walker toward
 * the goal and look target that the scene method set earlier in the same tick. pinned scripts one
 * variant, in which walkers kneel and feed on limbs through eatLimb.
 */
package com.callanor.tacticalmovement.client.cutscene;
import com.callanor.tacticalmovement.TacticalMovement;
import com.callanor.tacticalmovement.client.cutscene.body.BodyRig;
import com.callanor.tacticalmovement.client.cutscene.body.RigBody;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class GameOverCutscene {
    /**
     * Scene variants: tick sends LIFTED and SLAMMED to the same method and every other kind to a
     * method of its own.
     */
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
    private static final SoundEvent HEARTBEAT = cs("heartbeat");
    private static final SoundEvent GAME_OVER = cs("game_over");
    /**
     * Value of age at which the next heartbeat may play.
     */
    private static int nextBeat;

    private static boolean active;
    private static Kind kind;
    private static int age;

    private static ClientLevel level;
    private static double awayX;
    private static double awayZ;

    /**
     * Integer.MIN_VALUE is the marker for no body: tick skips struggle while it is set, and MISSED
     * counts as panicking only while it is set.
     */
    private static int bodyId = Integer.MIN_VALUE;
    private static RigBody body;
    private static final List<Walker> walkers = new ArrayList<>();
    private static Walker main, armR, armL, legs, last;
    private static int gone;

    private static boolean headOff;
    private static Vec3 headCam;
    private static Vec3 headCamOld;
    private static float white;
    private static float whiteOld;
    private static float kickYaw;
    private static float kickYawOld;
    private static float kickPitch;
    private static float kickPitchOld;

    private static boolean debugView;
    private static boolean debugPaused;
    private static int debugSteps;
    private static float debugSpeed = 1f;
    private static float debugAcc;

    private static int chokeStart;
    private static float staticLevel;
    private static float staticTarget;
    private static int leaveTick;

    private static CutsceneClone hanger;
    private static double camDX;
    private static double camDZ;
    private static double camDXOld;
    private static double camDZOld;
    private static int hitTick;

    private static boolean knockedOut;
    private static double eyeHeight;
    private static double eyeHeightOld;
    private static boolean inBody;
    private static Vec3 look;

    private static float roll;
    private static float rollOld;
    private static float rollTarget;

    private static float shake;
    private static Vec3 flinchAt;
    private static int flinch;
    private static float redPulse;

    private static float dark;
    private static float darkOld;
    private static float darkTarget;
    /**
     * Fraction of the remaining gap to darkTarget that dark closes each tick.
     */
    private static float darkRate = 0.1f;
    private static float black;
    private static float blackOld;
    private static float blackTarget;
    /**
     * Fraction of the remaining gap to blackTarget that black closes each tick.
     */
    private static float blackRate = 0.2f;

    private static CameraType cameraBefore;
    /**
     * The scene plays until age reaches this value, then holds for 120 more ticks before stopping.
     */
    private static int sceneLength = 200;
    /**
     * Stays -1 until a bite is set; a value of 0 or more makes moveWalker use the face-down camera
     * clearance for the main walker in DRAGGED.
     */
    private static int dragBiteAt = -1;

    private static void tick(Minecraft mc) {
        if (!active) return;
        // A level change or a missing player ends the scene at once, because the walkers and body
        // belong to the old level.
        if (mc.level != level || mc.player == null) {
            stop();
            return;
        }
        // The camera view is checked before the pause test, so it stays forced to first person
        // even while paused. The original view is stored only the first time it is overridden.
        if (!debugView && mc.options.getCameraType() != CameraType.FIRST_PERSON) {
            if (cameraBefore == null) cameraBefore = mc.options.getCameraType();
            mc.options.setCameraType(CameraType.FIRST_PERSON);
        }
        if (mc.isPaused()) return;
        // With debug pause on, each queued step lets exactly one tick through. A speed below 1
        // builds up a fraction per tick, so a speed of 0.25 advances the scene on every fourth
        // tick.
        if (debugPaused) {
            if (debugSteps <= 0) return;
            debugSteps--;
        } else if (debugSpeed < 1f) {
            debugAcc += debugSpeed;
            if (debugAcc < 1f) return;
            debugAcc -= 1f;
        }
        age++;
        // Previous values are saved before anything changes so that both values of a pair belong
        // to adjacent ticks. The decays that follow are per tick: shake loses 20%, which leaves
        // about 0.11 after 10 ticks.
        eyeHeightOld = eyeHeight;
        rollOld = roll;
        darkOld = dark;
        blackOld = black;
        shake *= 0.8f;
        staticLevel += (staticTarget - staticLevel) * 0.25f;
        camDXOld = camDX;
        camDZOld = camDZ;
        kickYawOld = kickYaw;
        kickPitchOld = kickPitch;
        kickYaw *= 0.6f;
        kickPitch *= 0.6f;
        redPulse *= 0.88f;
        if (flinch > 0) flinch--;
        whiteOld = white;
        white *= 0.82f;
        if (headCam != null) headCamOld = headCam;
        // With the default sceneLength of 200, the scene acts until age 199, holds from 200 to
        // 319, and stops at 320.
        if (age >= sceneLength + 120) {
            stop();
            return;
        }
        // Once the scene is over, play the game-over sound once and hold until the cutscene stops.
        if (age >= sceneLength) {
            if (age == sceneLength) Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(Holder.direct(GAME_OVER), 1f, 1f));
            return;
        }
        // Kinds where the player is still conscious and under threat get a fast heartbeat.
        boolean panicking = (kind == Kind.AMBUSHED || kind == Kind.LIFTED || kind == Kind.SLAMMED
            || (kind == Kind.TACKLED && hitTick < 0) || (kind == Kind.MISSED && bodyId == Integer.MIN_VALUE))
            && !knockedOut;
        if ((inBody || panicking) && !knockedOut && age >= nextBeat) {
            // Early in the dragged scene the pulse is quieter, lower and slower.
            boolean out = kind == Kind.DRAGGED && age < 92;
            inHead(HEARTBEAT, out ? 0.5f : 0.75f, out ? 0.8f : 1f);
            boolean choking = kind == Kind.CHOKED && chokeStart >= 0;
            boolean bleeding = kind == Kind.CRAWLING && leaveTick >= 0;
            // The interval shortens as the scene goes on: at age 60 the default is 24 - 4 = 20
            // ticks, and it reaches the floor of 11 at about age 195. Choking and bleeding go the
            // other way, so 50 ticks into a choke gives 14 + 10 = 24.
            nextBeat = age + (out ? 30
                : panicking ? 12
                : choking ? 14 + (age - chokeStart) / 5
                : bleeding ? 14 + (age - leaveTick) / 4
                : Math.max(11, 24 - age / 15));
        }
        // Any runtime failure in the scene code is logged and ends the cutscene, so a broken scene
        // does not keep running every tick.
        try {
            if (bodyId != Integer.MIN_VALUE && inBody && !knockedOut && !headOff) struggle(struggleLevel());
            switch (kind) {
                case PINNED -> pinned();
                case OVERWHELMED -> overwhelmed(mc);
                case DRAGGED -> dragged(mc);
                case DISMEMBERED -> dismembered(mc);
                case BEATEN -> beaten(mc);
                case AMBUSHED -> ambushed(mc);
                case LIFTED, SLAMMED -> lifted(mc);
                case CHOKED -> choked(mc);
                case CRAWLING -> crawling(mc);
                case TACKLED -> tackled(mc);
                case MISSED -> missed(mc);
            }
            for (Walker w : walkers) moveWalker(w);
            if (body != null) {
                body.hideHead = (inBody || headOff) && !debugView;
                // Bit 1 of gone marks the right arm as lost, bit 2 the left.
                body.hideArmR = (gone & 1) != 0;
                body.hideArmL = (gone & 2) != 0;
                body.tick();
            }
            if (hanger != null && main != null) placeHanger();
            if (debugView) {
                // Debug markers: the scene point, and the main walker's hands and face.
                float[] e = scene(1);
                if (e != null) level.addParticle(ParticleTypes.END_ROD, e[0], e[1], e[2], 0, 0, 0);
                if (main != null) {
                    Vec3 hd = main.hands();
                    Vec3 fc = main.face(1);
                    level.addParticle(ParticleTypes.FLAME, hd.x, hd.y, hd.z, 0, 0, 0);
                    level.addParticle(ParticleTypes.HAPPY_VILLAGER, fc.x, fc.y, fc.z, 0, 0, 0);
                }
            }
        } catch (RuntimeException e) {
            TacticalMovement.LOGGER.warn("[tactical] game-over cutscene failed", e);
            stop();
            return;
        }
        // These eases run after the scene method, so a target set this tick already counts. Roll
        // closes 15% of its gap per tick.
        roll += (rollTarget - roll) * 0.15f;
        dark += (darkTarget - dark) * darkRate;
        black += (blackTarget - black) * blackRate;
    }

    private static void moveWalker(Walker w) {
        // Previous values are copied even before the walker starts, so a walker that has not
        // started shows no movement between ticks.
        w.leanOld = w.lean;
        w.kneelOld = w.kneel;
        w.lastX = w.x;
        w.lastZ = w.z;
        if (age < w.startTick) return;

        double dx = w.goal.x - w.x;
        double dz = w.goal.z - w.z;
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Arrival uses two thresholds: it sets below 0.3 and clears only above 0.6. A walker close
        // to its goal therefore does not flicker between the two states.
        if (w.arrived && dist > 0.6) w.arrived = false;

        // A walker that is holding on with its arms does not travel; it only settles toward the goal.
        boolean holding = w.faceWhileMoving || w.reach > 0.3f || w.armUse > 0.5f;
        boolean travel = dist > 0.45 && w.speed > 0 && !holding;

        // The body faces the direction of travel while far away and the look target as it closes in.
        double lx = w.faceAt.x - w.x;
        double lz = w.faceAt.z - w.z;
        float lookYaw = (float) Math.toDegrees(Math.atan2(-lx, lz));
        float bodyWant = lookYaw;
        if (travel) {
            Vec3 dir = steer(w, dx / dist, dz / dist, dist);
            float travelYaw = (float) Math.toDegrees(Math.atan2(-dir.x, dir.z));
            // This blend runs from 0 at a distance of 0.45 to 1 at 1.15. At a distance of 0.8 the
            // body points halfway between the look yaw and the travel yaw.
            float there = (float) Math.clamp((dist - 0.45) / 0.7, 0, 1);
            bodyWant = lookYaw + Mth.wrapDegrees(travelYaw - lookYaw) * there;
            // Slow down for sharp turns, while kneeling, and near the goal.
            float err = Math.abs(Mth.wrapDegrees(travelYaw - w.yaw));
            // Heading error up to 30 degrees allows full speed, 60 allows half, and 90 or more
            // allows none.
            double want = w.speed * Math.clamp(1.0 - (err - 30) / 60.0, 0, 1);
            if (w.kneel > 0.35f) want = 0;
            // The cap brings the walker to a gentle stop: at a distance of 0.5 it allows at most
            // max(0.025, 0.09) = 0.09 per tick.
            want = Math.min(want, Math.max(0.025, (dist - 0.2) * 0.3));
            double accel = Math.max(0.006, w.speed * 0.12);
            // Speed rises by at most accel per tick but may fall twice as fast. The step below is
            // never longer than the remaining distance, so the walker does not overshoot.
            w.cur += Math.clamp(want - w.cur, -accel * 2, accel);
            double step = Math.min(dist, Math.max(0, w.cur));
            w.x += dir.x * step;
            w.z += dir.z * step;
        } else if (dist > 0.05 && w.speed > 0) {
            // Settling moves straight at the goal without steering.
            double step = Math.min(dist, w.speed);
            w.x += dx / dist * step;
            w.z += dz / dist * step;
            w.cur = Math.min(w.cur, step);
        } else {
            w.cur = 0;
        }
        if (!w.arrived && dist < 0.3) w.arrived = true;
        // Height comes from ground, which is given a starting height 0.6 above the current y.
        w.y = ground(w.x, w.y + 0.6, w.z);
        // Kneeling only happens while not travelling.
        float kneelWant = travel ? 0 : w.kneelTarget;
        // While travelling, kneel eases out at a rate of at least 0.16, so a walker that starts
        // moving stands up quickly.
        w.kneel += (kneelWant - w.kneel) * (travel ? Math.max(w.kneelRate, 0.16f) : w.kneelRate);

        w.yawOld = w.yaw;
        // The body turns at most 9 degrees per tick when walking and up to 23 when sprinting
        // fully.
        float turnMax = 9 + 14 * w.sprintW;
        w.yaw = w.yawOld + Math.clamp(Mth.wrapDegrees(bodyWant - w.yawOld), -turnMax, turnMax);
        float turned = Math.abs(Mth.wrapDegrees(w.yaw - w.yawOld));
        w.headTurnOld = w.headTurn;
        // The head turns at most 65 degrees either way from the body; beyond that the body has to
        // turn.
        w.headTurn += (Math.clamp(Mth.wrapDegrees(lookYaw - w.yaw), -65, 65) - w.headTurn) * 0.3f;
        float yaw = w.yaw + w.headTurn;

        w.walkedOld = w.walked;
        double mx = w.x - w.lastX;
        double mz = w.z - w.lastZ;
        double moved = Math.sqrt(mx * mx + mz * mz);
        w.walked += moved;
        w.phaseOld = w.phase;
        // Phase advances 4.6 per block walked, or 3.2 when sprinting, and is capped at 0.2 to 0.48
        // per tick.
        w.phase += Math.min(moved * Mth.lerp(w.sprintW, 4.6f, 3.2f), 0.2 + 0.28 * w.sprintW);
        w.pace += (moved - w.pace) * 0.25;
        if (moved > 0.001) w.moving = w.moving.lerp(new Vec3(mx / moved, 0, mz / moved), 0.35).normalize();
        // Gait weights follow the smoothed pace.
        w.walkWOld = w.walkW;
        w.sprintWOld = w.sprintW;
        // Walk weight runs from 0 at a pace of 0.004 to 1 at 0.029, and sprint weight from 0 at
        // 0.12 to 1 at 0.34.
        float wantWalk = (float) Math.clamp((w.pace - 0.004) / 0.025, 0, 1);
        float wantSprint = (float) Math.clamp((w.pace - 0.12) / 0.22, 0, 1);
        // Turning in place still drives the walk cycle.
        if (turned > 1.5f && w.kneel < 0.3f) {
            wantWalk = Math.max(wantWalk, Math.min(1f, turned / 10f) * 0.55f);
            w.phase += turned * 0.012;
        }
        w.walkW += (wantWalk - w.walkW) * 0.2f;
        w.sprintW += (wantSprint - w.sprintW) * 0.15f;
        w.armUseOld = w.armUse;
        // armCalled is cleared here after it is read, so armUse rises only while scene code keeps
        // setting it every tick.
        w.armUse += ((w.armCalled ? 1f : 0f) - w.armUse) * 0.18f;
        w.armCalled = false;

        w.zombie.moveOrInterpolateTo(new Vec3(w.x, w.y, w.z), w.yaw, w.headPitch);
        w.zombie.lerpHeadTo(yaw + w.headJitter);
        w.zombie.yBodyRot = w.yaw;

        w.lean += (w.leanTarget - w.lean) * w.leanRate;
        // While the camera is in the body, lean back until the walker's face clears the camera.
        if (inBody && bodyId != Integer.MIN_VALUE && !headOff) {
            boolean faceDown = w == main && (kind == Kind.MISSED
                || (kind == Kind.DRAGGED && dragBiteAt >= 0));
            Vec3 cam = faceDown ? point(3).add(0, 0.24, 0) : point(3);
            double minDist = faceDown ? 0.36 : 0.75;
            // The walker leans back 3 degrees at a time, at most 15 times, and stops once its lean
            // reaches -10 or below.
            for (int i = 0; i < 15 && w.lean > -10 && w.face(1f).distanceTo(cam) < minDist; i++) {
                w.lean -= 3;
            }
        }

        w.armInOld = w.armIn;
        w.reachOld = w.reach;
        w.reachROld = w.reachR;
        w.reachLOld = w.reachL;
        // When armR is NaN the arm angles are left untouched, and so are their previous-tick
        // copies.
        if (!Float.isNaN(w.armR)) {
            w.armROld = w.armR;
            w.armLOld = w.armL;
            w.armR += (w.armRTarget - w.armR) * w.armRRate;
            w.armL += (w.armLTarget - w.armL) * w.armLRate;
        }

        if (--w.nextGroan <= 0) {
            // Each walker groans again after a random delay of 35 to 94 ticks.
            w.nextGroan = 35 + RANDOM.nextInt(60);
            level.playLocalSound(w.x, w.y + 1.5, w.z, SoundEvents.ZOMBIE_AMBIENT, SoundSource.HOSTILE, 1.0f,
                0.85f + RANDOM.nextFloat() * 0.3f, false);
        }
    }

    private static void pinned() {
        Vec3 head = point(3);
        Vec3 neck = point(1);
        Vec3 hips = point(0);
        Vec3 handR = point(4);
        Vec3 handL = point(5);
        Vec3 footR = point(6);
        Vec3 footL = point(7);

        // The right arm feeder is not gated by startTick, unlike the other three walkers, and
        // chews in a 20-tick cycle.
        boolean rDown = eatLimb(armR, 4, handR, neck, 20);
        boolean lDown = age >= armL.startTick && eatLimb(armL, 5, handL, neck, 26);
        boolean legsDown = false;
        if (age >= legs.startTick) {
            // The legs walker eats the right foot until age 185 and the left foot after that.
            int leg = age < 185 ? 6 : 7;
            legsDown = eatLimb(legs, leg, leg == 6 ? footR : footL, hips, 18);
        }
        if (age >= last.startTick) {
            // The last walker comes to the head from the side opposite the away direction. It
            // waits with a lean of 10 until it arrives.
            last.goal = head.add(-awayX * 0.75, 0, -awayZ * 0.75);
            last.faceAt = head;
            if (last.arrived) {
                last.kneelTarget = 1;
                // From age 236 it leans deeper and faster, ready for the bites at 240 and 248.
                last.leanTarget = age >= 236 ? 88 : 52;
                last.leanRate = age >= 236 ? 0.35f : 0.15f;
                last.headPitch = 40;
                // Two bites at the head.
                if (age == 240 || age == 248) {
                    tear(head.add(-awayX * 0.2, 0.1, -awayZ * 0.2), last, true);
                }
            } else {
                last.leanTarget = 10;
            }
        }

        // While only the right arm is taken, the left hand pushes at the feeder's chest.
        if (rDown && !lDown && age < 120) {
            // The push uses the first 6 ticks of each 16-tick cycle, and the first 3 of those pull
            // harder.
            int c = age % 16;
            if (c < 6) {
                double[][] fr = bodyFrame(1);
                // If no body frame is available, the right vector falls back to a direction
                // perpendicular to the away direction.
                Vec3 right = fr == null ? new Vec3(-awayZ, 0, awayX) : new Vec3(fr[1][0], fr[1][1], fr[1][2]);
                BodyRig.Joints joints = BodyRig.solve(armR.pose(1), false);
                Vec3 chest = joints.mid.lerp(joints.neck, 0.4).subtract(right.scale(0.15));
                bodyPull(5, chest.x, chest.y, chest.z, c < 3 ? 0.45 : 0.2);
            }
        }
        // The legs kick in turn while they are still free.
        if (!legsDown && age > 25 && age < 200 && age % 9 < 3) {
            // Kicks take the first 3 ticks of each 9-tick window, and the leg changes from one
            // window to the next.
            int leg = (age / 9) % 2 == 0 ? 6 : 7;
            Vec3 f = leg == 6 ? footR : footL;
            double kick = age < 120 ? 0.35 : 0.18;
            bodyPull(leg, f.x + awayX * 0.15, f.y + kick, f.z + awayZ * 0.15, 0.5);
        }

        // The gaze follows whichever limb is being eaten.
        float rate = 0.1f;
        Vec3 want;
        // The gaze target is picked by the first branch that matches: the right feeder, then the
        // hand being eaten, then the foot, then the last walker.
        if (age < 30) {
            want = armR.face(1);
            rate = 0.2f;
        } else if (!rDown) {
            want = armR.face(1);
            rate = 0.2f;
        } else if (age < 100 || !lDown) {
            want = handR.lerp(armR.face(1), 0.5);
        } else if (age < 150 || !legsDown) {
            want = handL.lerp(armL.face(1), 0.5);
        } else if (age < 222) {
            int leg = age < 185 ? 6 : 7;
            Vec3 f = leg == 6 ? footR : footL;
            want = f.lerp(legs.face(1), 0.5).add(0, 0.2, 0);
            rate = 0.08f;
        } else {
            want = last.face(1);
            rate = 0.25f;
        }
        // A recent hit pulls the gaze toward it.
        if (flinch > 0 && flinchAt != null && age < 222) {
            want = flinchAt;
            rate = 0.2f;
        }
        look(want, rate);

        if (age > 130) {
            // Darkness starts ramping after age 130 and reaches its 0.7 cap at age 207, since 77 /
            // 110 = 0.7.
            darkTarget = Math.min(0.7f, (age - 130) / 110f);
            rollTarget = 10;
        }
        if (age > 250) {
            // After age 250 the view fades fully to black.
            blackTarget = 1f;
            blackRate = 0.2f;
        }
    }

    /**
     * Walks w up to the limb, kneels and chews on it in a cycle of every ticks.
     * Returns true once the walker has arrived and is feeding.
     */
    private static boolean eatLimb(Walker w, int limb, Vec3 at, Vec3 from, int every) {
        // The goal sits 0.85 past the limb, on the side away from from. If the limb lies directly
        // over from, the away direction is used instead.
        double ox = at.x - from.x;
        double oz = at.z - from.z;
        double ol = Math.sqrt(ox * ox + oz * oz);
        if (ol < 0.001) {
            ox = awayX;
            oz = awayZ;
            ol = 1;
        }
        w.goal = at.add(ox / ol * 0.85, 0, oz / ol * 0.85);
        w.faceAt = at;
        if (!w.arrived) {
            w.leanTarget = 10;
            return false;
        }
        w.kneelTarget = 1;
        // The walker's entity id shifts its cycle, so walkers sharing the same every do not chew
        // in step. For every = 20, ticks 0 to 4 dip and tick 5 tears.
        int c = Math.floorMod(age + w.zombie.getId(), every);
        boolean dip = c < 5;
        w.leanTarget = dip ? 48 : 34;
        w.leanRate = dip ? 0.4f : 0.25f;
        w.headPitch = dip ? 55 : 25;
        w.headJitter = dip ? 0 : (float) Math.sin(age * 2.1 + w.zombie.getId()) * 30;
        // Pull the limb toward the walker's mouth.
        Vec3 m = w.mouth();
        double j = dip ? 0 : (RANDOM.nextDouble() - 0.5) * 0.15;
        bodyPull(limb, m.x + j, m.y - 0.1, m.z + j, 0.4);
        // The tear comes on the tick after the dip ends; its flag is true only for the two hand
        // limbs, 4 and 5.
        if (c == 5) tear(at, w, limb == 4 || limb == 5);
        return true;
    }

}
