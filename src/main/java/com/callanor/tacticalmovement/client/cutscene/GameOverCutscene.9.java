/*
 * Runs a client-side scripted death scene in which zombies attack and kill the viewer, one tick at
 * a time. Static fields hold all scene state: the scene kind, the tick counter age, the anchor
 * point sx/sy/sz and the direction awayX/awayZ, a ragdoll body and the walkers. Each scene method
 * compares age against fixed tick thresholds to set the main walker's goal, facing, speed and
 * pose. The same methods set camera targets (look, roll, shake, darkness, black fade) and play
 * sounds and particles. The helpers point, bodyPull and bodyShift let every step run safely when
 * no ragdoll exists.
 */
package com.callanor.tacticalmovement.client.cutscene;
import com.callanor.tacticalmovement.client.BloodFx;
import com.callanor.tacticalmovement.client.cutscene.body.BodyRig;
import com.callanor.tacticalmovement.client.cutscene.body.RigBody;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public final class GameOverCutscene {


    /**
     * One shared generator supplies glance angles, blood particle velocities, sound pitches and
     * the chance rolls for splats and pain sounds.
     */
    private static final Random RANDOM = new Random();

    private static final SoundEvent ATTACK      = mz("zombie_attack");
    private static final SoundEvent HIT_PLAYER  = mz("zombie_hit_player");
    private static final SoundEvent SPRINT      = mz("zombie_sprint");
    private static final SoundEvent PLAYER_PAIN = mz("hurt");
    private static final SoundEvent BITE        = cs("bite");
    private static final SoundEvent FLESH_TEAR  = cs("flesh_tear");
    private static final SoundEvent PUNCH       = cs("punch");
    private static final SoundEvent BODY_FALL   = cs("body_fall");
    private static final SoundEvent DRAG        = cs("drag");
    private static final SoundEvent TINNITUS    = cs("tinnitus");

    private enum Kind {
        /**
         * CRAWLING carries the largest length at 380 and AMBUSHED the smallest at 180.
         */
        PINNED(270), OVERWHELMED(225), DRAGGED(285), DISMEMBERED(286), BEATEN(250),
        AMBUSHED(180), LIFTED(245), SLAMMED(235), CHOKED(255),
        CRAWLING(380), TACKLED(250), MISSED(240);
        final int length;
        Kind(int length) { this.length = length; }
    }

    private static Kind kind;
    /**
     * The scene clock that every threshold below is compared against.
     */
    private static int age;
    private static ClientLevel level;
    /**
     * sx/sy/sz is the anchor point of the scene. awayX/awayZ is a horizontal direction used as if
     * it had unit length; ambushed falls back to it with a length of 1.0.
     */
    private static double sx, sy, sz, awayX, awayZ;
    /**
     * Integer.MIN_VALUE means no body id; while it holds, tear skips the flinch, the pain sound
     * and the head jolt.
     */
    private static int bodyId = Integer.MIN_VALUE;
    /**
     * While this is null, point returns a fixed spot 0.2 above the anchor, and pulls and shifts do
     * nothing.
     */
    private static RigBody body;
    private static final List<Walker> walkers = new ArrayList<>();
    private static Walker main;
    /**
     * white is a flash level. kickYaw and kickPitch are a small random camera kick that dragged
     * rerolls on each bite.
     */
    private static float white, kickYaw, kickPitch;

    private static Vec3 glance;
    /**
     * In ambushed, a negative hitTick means the hit has not landed yet; after the hit it holds the
     * age of impact. windStart of 0 means the wind-up has not begun.
     */
    private static int hitTick, windStart;
    private static double flyDist;
    private static boolean knockedOut;

    private static double eyeHeight;
    private static boolean inBody;
    /**
     * lookOld keeps the previous camera target so a frame can blend between it and look.
     */
    private static Vec3 look, lookOld;
    private static float rollTarget, shake;
    private static Vec3 flinchAt;
    /**
     * lastPain starts at -100, so age - lastPain already exceeds 28 and the first pain sound can
     * play at once.
     */
    private static int flinch, lastPain = -100;
    private static float redPulse, darkTarget;

    /**
     * The screen fades toward blackTarget at blackRate; the scene methods set both values each
     * tick.
     */
    private static float blackTarget, blackRate = 0.2f;
    private static int sceneLength = 200;
    /**
     * -1 means the bite has not started. lastBiteSound at -100 lets the first bite sound play
     * immediately.
     */
    private static int dragBiteFrom = -1, dragBiteAt = -1, lastBiteSound = -100;

    /**
     * Before age 74 the viewer glances around while the zombie stands still. The zombie then
     * sprints in and punches, the body flies back for nine ticks and lands, and the zombie walks
     * over, kneels, winds up for 18 ticks and strikes at w == 20, knocking the viewer out.
     */
    private static void ambushed(Minecraft mc) {
        // Built from last tick's eyeHeight, before the bob below updates it.
        Vec3 eyes = new Vec3(sx, sy + eyeHeight, sz);
        if (hitTick < 0) {
            // A small bob of ±0.02 around a standing eye height of 1.62.
            eyeHeight = 1.62 + Math.sin(age * 0.55) * 0.02;
            if (age < 74) {
                // Pick a new glance target on the first tick and then every 11 ticks.
                if (glance == null || age % 11 == 0) {
                    double away = Math.atan2(awayZ, awayX);
                    // The offset from the away angle is 0.35π to 1.65π to either side, so the
                    // glance never comes within 0.35π (about 63°) of the away direction.
                    double a = away + Math.PI * (0.35 + RANDOM.nextDouble() * 1.3)
                            * (RANDOM.nextBoolean() ? 1 : -1);
                    glance = new Vec3(sx + Math.cos(a) * 6.0, sy + 1.2 + RANDOM.nextDouble() * 0.8,
                            sz + Math.sin(a) * 6.0);
                }
                look(glance, 0.38f);
                rollTarget = (float) Math.sin(age * 0.2) * 3.0f;
                darkTarget = 0.12f;
                main.faceAt = new Vec3(sx, sy + 1.0, sz);
                // The zombie's goal is its own position, so it stands still while facing the
                // viewer.
                main.goal   = new Vec3(main.x, main.y, main.z);
                return;
            }
            if (age == 74) {
                level.playLocalSound(sx, sy + 1.0, sz, SPRINT, SoundSource.HOSTILE, 1.0f, 1.0f, false);
                shake = Math.max(shake, 0.8f);
            }
            main.goal   = new Vec3(sx, sy, sz);
            main.faceAt = new Vec3(sx, sy + 1.0, sz);
            main.speed  = 0.62;
            main.leanTarget = 6.0f;
            look(main.face(1.0f), 0.45f);
            rollTarget = 0.0f;
            // Repeat the sprint sound every 12 ticks after the first: ages 86, 98, 110 and so on.
            if (age > 74 && (age - 74) % 12 == 0) {
                level.playLocalSound(sx, sy + 1.0, sz, SPRINT, SoundSource.HOSTILE, 1.0f, 1.1f, false);
            }
            double dx = main.x - sx;
            double dz = main.z - sz;
            // The hit lands once the horizontal distance is at most 1.3 (1.69 squared), or at age
            // 119 at the latest.
            if (dx * dx + dz * dz > 1.3 * 1.3 && age < 74 + 45) return;
            hitTick = age;
            main.speed = 0;
            main.arrived = false;
            main.leanTarget = 10.0f;
            main.zombie.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
            punchImpact(true, eyes, main.face(1.0f), 1.4f);
            fx(eyes, PUNCH, 1.6f, 0.8f);
            white = Math.max(white, 0.6f);
            rollTarget = 25.0f;
            fallBody(mc, 0.0);
            // The room reported along the fly-back direction, less 2, clamped to 0..4; for
            // example, a room of 5 gives 3.
            flyDist = Math.clamp(flyRoom(-awayX, -awayZ) - 2, 0, 4);
            return;
        }
        int t = age - hitTick;
        if (t < 9) {
            // The steps decay by 0.75 per tick. The nine factors 0.75^0..0.75^8 sum to about 3.70,
            // so dividing by 3.7 makes the whole flight cover about flyDist.
            double step = flyDist * Math.pow(0.75, t) / 3.7;
            // Stop the fly-back as soon as the head or hips would pass into a solid block.
            if (!blocked(point(3), -awayX * step, -awayZ * step)
                    && !blocked(point(0), -awayX * step, -awayZ * step)) {
                // A lift of 0.14 on ticks 0 to 2 gives the fall a short upward arc.
                bodyShift(-awayX * step, t < 3 ? 0.14 : 0.0, -awayZ * step);
            } else {
                // Setting flyDist to zero makes every remaining step zero, so the body stays where
                // it was stopped.
                flyDist = 0.0;
            }
        }
        if (t == 9) {
            fx(point(0), BODY_FALL, 1.2f, 0.9f);
            shake = Math.max(shake, 1.5f);
            rollTarget = 0.0f;
        }
        Vec3 head = point(3), hips = point(0);

        // After the final blow, fade fully to black fast and freeze the zombie in its reaching
        // pose.
        if (knockedOut) {
            blackTarget = 1.0f;
            blackRate = 0.6f;
            main.arms(-1.85f, 0.15f, -1.85f, 0.15f);
            main.leanTarget = 25.0f;
            return;
        }

        // The screen blacks out heavily for t 10 to 19 just after landing, then eases back to
        // 0.25.
        blackTarget = (t > 9 && t < 20) ? 0.8f : 0.25f;
        blackRate = 0.4f;
        darkTarget = 0.4f;
        lookAt(main.face(1.0f), 0.1f);

        if (t < 14) return;

        // The goal is one block from the head toward the hips, over the chest. If head and hips
        // are closer than 1e-3 apart, the away direction replaces the zero-length vector to avoid
        // dividing by zero.
        double tx = hips.x - head.x, tz = hips.z - head.z;
        double tl = Math.sqrt(tx * tx + tz * tz);
        if (tl < 1.0e-3) {
            tx = awayX;
            tz = awayZ;
            tl = 1.0;
        }
        main.goal   = head.add(tx / tl, 0.0, tz / tl);
        main.faceAt = head;
        main.speed  = 0.35;
        main.headPitch = 35.0f;
        // The kneel waits for arrival, but is forced 45 ticks before sceneLength (age 155 when the
        // length is 200).
        if (!main.arrived && age < sceneLength - 45) return;

        main.kneelTarget = 1.0f;
        // windStart of 0 marks the first kneeling tick, so the attack growl plays once.
        if (windStart == 0) {
            windStart = age;
            Vec3 m = main.face(1.0f);
            level.playLocalSound(m.x, m.y, m.z, ATTACK, SoundSource.HOSTILE, 1.2f, 0.8f, false);
        }
        int w = age - windStart;
        // An 18-tick trembling wind-up; darkness grows from 0.4 to 0.655 by w = 17.
        if (w < 18) {
            main.arms(-2.9f + (float) Math.sin(age * 1.7) * 0.06f, 0.30f, -1.85f, 0.20f);
            main.leanTarget = 18.0f;
            main.leanRate   = 0.30f;
            darkTarget = 0.4f + w * 0.015f;
            return;
        }

        main.arms(-1.4f, 0.9f, -1.85f, 0.2f);
        main.leanTarget = 42.0f;
        main.leanRate   = 0.7f;
        // The blow lands two ticks into the downswing.
        if (w == 20) {
            punchImpact(true, head, main.face(1.0f), 1.8f);
            bodyPull(3, head.x, head.y - 0.08, head.z, 0.7);
            knockedOut = true;
            blackRate  = 0.8f;
            blackTarget = 1.0f;
            inHead(TINNITUS, 0.50f, 0.9f);
        }

    }

    /**
     * The zombie approaches and swings at 34, and at 40 a blow knocks the viewer flat. The screen
     * blacks out from 46, and after 54 the zombie grips the feet. From 92 to 189 it drags the
     * body. At 190 it drops the body, circles to the head, kneels and bites until the fade to
     * black after 270.
     */
    private static void dragged(Minecraft mc) {
        if (age < 40) {
            main.goal   = new Vec3(sx + awayX * 0.9, sy, sz + awayZ * 0.9);
            main.faceAt = new Vec3(sx, sy + 1.6, sz);
            main.leanTarget = 5.0f;
            look(main.face(1.0f), 0.25f);
            if (age == 34) {
                main.zombie.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
                main.leanTarget = 20.0f;
            }
            return;
        }
        if (age == 40) {
            shake = 2.5f;
            redPulse = 1.0f;
            rollTarget = 55.0f;
            // Rate 0 snaps the camera to a point 3 blocks sideways (perpendicular to away) and 3.5
            // up, so the knock-down cuts without blending.
            look(new Vec3(sx - awayZ * 3.0, sy + 3.5, sz + awayX * 3.0), 0.0f);
            level.playLocalSound(sx, sy + 1.6, sz, HIT_PLAYER, SoundSource.HOSTILE, 1.2f, 0.7f, false);
            level.playLocalSound(sx, sy + 1.6, sz, SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.HOSTILE, 1.2f, 0.6f, false);
            fx(new Vec3(sx, sy + 1.6, sz), PUNCH, 1.5f, 0.8f);
            inHead(TINNITUS, 0.55f, 1.0f);
            BloodFx.screenSplat();
            BloodFx.screenSplat();
            fallBody(mc, 0.1);
        }
        // The midpoint of ragdoll points 6 and 7.
        Vec3 feet = point(6).lerp(point(7), 0.5);

        if (age < 92) {
            if (age == 46) {
                blackTarget = 1.0f;
                blackRate   = 0.45f;
            }
            if (age > 54) {
                // From age 55 the zombie stands 0.6 beyond the feet on the away side and grips
                // them.
                main.goal   = feet.add(awayX * 0.6, 0.0, awayZ * 0.6);
                main.faceAt = feet;
                main.speed  = 0.30;
                holdFeet();
            }
            return;
        }

        rollTarget = 8.0f;
        darkTarget = 0.55f;
        int t = age - 92;
        blackRate  = 0.07f;

        if (age < 190) {
            // The screen is 0.35 dark for the first 10 drag ticks, near black (0.92) for t 35..51
            // and 79..93 (ages 127..143 and 171..185), and 0.30 otherwise.
            blackTarget = t < 10 ? 0.35f
                    : (t > 34 && t < 52) || (t > 78 && t < 94) ? 0.92f : 0.30f;
            // A goal one block ahead along the away direction keeps the walker moving on every
            // tick.
            main.goal   = new Vec3(main.x + awayX, main.y, main.z + awayZ);
            main.faceAt = feet;
            double heave = Math.max(0.0, Math.sin(age * 0.32));
            // Negative halves of the sine are clamped to 0, so speed pulses between 0.012 and
            // 0.082. The ramp scales it from 30% at t = 0 to full strength at t = 14.
            main.speed = (0.012 + 0.070 * heave) * Math.min(1.0, t / 20.0 + 0.3);
            if (heave > 0.97 && age % 2 == 0) shake = Math.max(shake, 0.5f);
            // Let the head loll from side to side while the body is dragged.
            Vec3 hd = point(3);
            double loll = Math.sin(age * 0.16) * 0.25;
            bodyPull(3, hd.x - awayZ * loll, hd.y, hd.z + awayX * loll, 0.3);
            main.kneelTarget = 0.0f;
            holdFeet();
            // Moves the ragdoll by the walker's own horizontal movement since its last position,
            // so the body follows the hands.
            bodyShift(main.x - main.lastX, 0.0, main.z - main.lastZ);
            // Drag scrape every 22 ticks: t = 0, 22, 44 and so on.
            if (t % 22 == 0) {
                fx(point(0), DRAG, 1.0f, 1.0f);
            }
            // A blood particle under the hips every third tick leaves a trail.
            if (age % 3 == 0) {
                Vec3 hips = point(0);
                BlockParticleOption blood = new BlockParticleOption(ParticleTypes.BLOCK, Blocks.REDSTONE_BLOCK.defaultBlockState());
                level.addParticle(blood, hips.x, hips.y - 0.1, hips.z, 0, 0, 0);
            }
            Vec3 head = point(3);
            // (rx, rz) is the away direction turned 90°. Points 4 and 5 are pulled 0.35 to each
            // side of the head and 0.5 behind it.
            double rx = -awayZ, rz = awayX;
            bodyPull(4, head.x + rx * 0.35 - awayX * 0.5, head.y - 0.05, head.z + rz * 0.35 - awayZ * 0.5, 0.15);
            bodyPull(5, head.x - rx * 0.35 - awayX * 0.5, head.y - 0.05, head.z - rz * 0.35 - awayZ * 0.5, 0.15);
            // The camera aims 40% of the way from just above the feet to the zombie's face.
            look(feet.add(0.0, 0.2, 0.0).lerp(main.face(1.0f), 0.4), 0.12f);
        } else {
            Vec3 head = point(3);
            if (age == 190) {
                fx(feet, BODY_FALL, 0.7f, 1.3f);
                // Clearing arrived makes the walker report a fresh arrival for the new goals.
                main.arrived = false;
            }
            // Reach shrinks by 30% per tick, so the grip releases over a few ticks.
            main.reach *= 0.7f;
            main.arms(-1.45f, 0.15f, -1.45f, 0.15f);
            int d = age - 190;
            if (d < 14) {
                main.speed = 0;
                main.faceAt = head;
                main.leanTarget = 15.0f;
            } else {
                // Walk around to the side of the head nearest the zombie, then kneel and bite.
                Vec3 hips = point(0);
                // The head-to-hips axis; its perpendicular (sxd, szd) is flipped toward whichever
                // side the zombie is on. Then beside lies 0.75 out from the head and 0.1 back
                // toward the hips.
                double ux = head.x - hips.x, uz = head.z - hips.z;
                double ul = Math.max(1.0e-3, Math.sqrt(ux * ux + uz * uz));
                double sxd = -uz / ul, szd = ux / ul;
                if ((main.x - head.x) * sxd + (main.z - head.z) * szd < 0) {
                    sxd = -sxd;
                    szd = -szd;
                }
                Vec3 beside = head.add(sxd * 0.75 - ux / ul * 0.1, 0.0, szd * 0.75 - uz / ul * 0.1);
                double toward = Math.sqrt((main.x - beside.x) * (main.x - beside.x)
                        + (main.z - beside.z) * (main.z - beside.z));
                // Farther than 1.2 from beside, the zombie first heads for a point beside the
                // hips, which routes it along the body rather than across it.
                main.goal   = toward > 1.2 ? hips.add(sxd * 0.85, 0.0, szd * 0.85) : beside;
                main.faceAt = toward > 1.2 ? main.goal : head;
                main.speed  = 0.07;
                // The bite starts when the zombie is within 0.30 of beside, or at age 251 whatever
                // its position.
                if (dragBiteFrom < 0 && (toward < 0.30 || age > 250)) {
                    dragBiteFrom = age;
                }
                if (dragBiteFrom >= 0) {
                    main.goal   = head.add(sxd * 0.5, 0.0, szd * 0.5);
                    main.faceAt = head;
                    main.speed  = 0.05;
                    main.kneelTarget = 1.0f;
                    main.kneelRate   = 0.18f;
                    int since = age - dragBiteFrom;
                    // The zombie counts as down only when the kneel passes 0.75 and at least 10
                    // ticks have passed, so the lean-in always plays.
                    boolean down = main.kneel > 0.75f && since >= 10;
                    if (!down) {
                        // The lean-in ramps from 0 to 1 over 12 ticks.
                        float in = Math.clamp(since / 12.0f, 0.0f, 1.0f);
                        main.leanTarget = 15.0f + 30.0f * in;
                        main.leanRate   = 0.15f;
                        main.headPitch  = 10.0f + 20.0f * in;
                        main.headJitter = (float) Math.sin(age * 0.9) * 10.0f * in;
                    } else {
                        if (dragBiteAt < 0) {
                            dragBiteAt = age;
                        }
                        // An 8-tick bite cycle: deep lean on c 0–3, with the tear at c == 3, then
                        // a lighter lean on c 4–7, with the limbs twitching at c == 4.
                        int c = (age - dragBiteAt) % 8;
                        main.leanTarget = c < 4 ? 88.0f : 72.0f;
                        main.leanRate   = 0.50f;
                        main.headPitch  = c < 4 ? 60.0f : 35.0f;
                        main.headJitter = (float) Math.sin(age * 2.3) * (c < 4 ? 28 : 12);
                        main.arms(-1.25f, 0.2f, -1.25f, 0.2f);
                        if (c == 3) {
                            tear(head, main, true);
                            redPulse = Math.max(redPulse, 0.6f);
                            kickPitch = (float) ((RANDOM.nextDouble() - 0.5) * 8.0);
                            kickYaw   = (float) ((RANDOM.nextDouble() - 0.5) * 10.0);
                        }
                        if (c == 4) {
                            Vec3 hr = point(4), hl = point(5);
                            bodyPull(4, hr.x, hr.y + 0.06, hr.z, 0.30);
                            bodyPull(5, hl.x, hl.y + 0.04, hl.z, 0.30);
                        }
                        // Darkness rises by 1/90 per tick from 0.55 and caps at 0.85 after 27
                        // ticks.
                        darkTarget = Math.min(0.85f, 0.55f + (age - dragBiteAt) / 90.0f);
                    }
                } else {
                    main.kneelTarget = 0;
                    main.leanTarget = 10.0f;
                }
            }
            look(main.face(1.0f), 0.20f);
            blackTarget = age > 270 ? 1.0f : 0.30f;
            blackRate   = 0.25f;
        }
        Vec3 head = point(3);
        // Each other walker takes a slot on a 2-block ring around the head. Slots are spaced 0.7
        // rad apart, and index 2 sits on the away direction.
        for (Walker w : walkers) {
            if (w == main) {
                continue;
            }
            int i = walkers.indexOf(w);
            double a = Math.atan2(awayZ, awayX) + (i - 2) * 0.7;
            w.goal   = head.add(Math.cos(a) * 2.0, 0.0, Math.sin(a) * 2.0);
            w.faceAt = head;
            w.leanTarget = w.arrived ? 30.0f : 6.0f;
        }
    }

    /**
     * The horizontal distance from the walker to its hands, never less than 0.6.
     */
    private static double reach() {
        Vec3 h = main.hands();
        return Math.max(0.6, Math.sqrt((h.x - main.x) * (h.x - main.x) + (h.z - main.z) * (h.z - main.z)));
    }

    /**
     * The walker leans back and pulls points 6 and 7 to a grip 0.6 in front of it (opposite away)
     * at height 0.72, spread 0.11 to each side. The sign of the points' offset against the cR
     * vector of the joints solved from the walker's pose decides which hand takes which foot.
     */
    private static void holdFeet() {
        main.leanTarget  = -10.0f;
        main.leanRate    = 0.15f;
        double fx = -awayX, fz = -awayZ;
        double ox = -fz * 0.11, oz = fx * 0.11;
        Vec3 hold = new Vec3(main.x + fx * 0.6, main.y + 0.72, main.z + fz * 0.6);
        bodyPull(6, hold.x + ox, hold.y, hold.z + oz, 0.85);
        bodyPull(7, hold.x - ox, hold.y, hold.z - oz, 0.85);
        Vec3 a = point(6), b = point(7);
        BodyRig.Joints z = BodyRig.solve(main.pose(1.0f), false);
        boolean aRight = a.subtract(b).dot(z.cR) > 0;
        main.arms(-1.0f, 0.2f, -1.0f, 0.2f);
        main.reachR = (aRight ? a : b).add(0, 0.04, 0);
        main.reachL = (aRight ? b : a).add(0, 0.04, 0);
        // Seeds the old reach targets on first use so the first blended frame has a start point.
        if (main.reachROld == null) {
            main.reachROld = main.reachR;
            main.reachLOld = main.reachL;
        }
        // Reach eases 40% of the way toward 1 each tick.
        main.reach += (1.0f - main.reach) * 0.4f;
    }

    /**
     * Shows one bite at the wound. The spray is skipped within 0.5 of the eyes, and the six
     * particles are pushed 0.5 outward when the wound lies within 0.6 of the eyes. Half of splat
     * calls also splat the screen. With a body id set, the viewer flinches, the head jolts up 0.08
     * with up to ±0.15 drift, and a pain cry plays at least 29 ticks apart with a 2-in-3 chance.
     */
    private static void tear(Vec3 wound, Walker w, boolean splat) {
        w.zombie.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
        Vec3 eyes = point(3);
        double toEyes = wound.distanceTo(eyes);
        if (toEyes > 0.5) {
            BloodFx.spray(wound.add(0, 0.1, 0));
        }
        BlockParticleOption blood = new BlockParticleOption(ParticleTypes.BLOCK, Blocks.REDSTONE_BLOCK.defaultBlockState());
        // Push the splash away from the camera when the wound is close to the eyes.
        Vec3 off = toEyes < 0.60 ? wound.subtract(eyes).normalize().scale(0.5) : Vec3.ZERO;
        for (int i = 0; i < 6; i++) {
            level.addParticle(blood, wound.x + off.x, wound.y + 0.1, wound.z + off.z,
                    (RANDOM.nextDouble() - 0.5) * 0.12, 0.2 + RANDOM.nextDouble() * 0.15, (RANDOM.nextDouble() - 0.5) * 0.12);
        }
        if (splat && RANDOM.nextInt(10) < 5) {
            BloodFx.screenSplat();
        }
        if (bodyId != Integer.MIN_VALUE) {
            flinch = 5;
            flinchAt = wound.add(0, 0.2, 0);
            if (age - lastPain > 28 && RANDOM.nextInt(3) != 0) {
                lastPain = age;
                level.playLocalSound(eyes.x, eyes.y, eyes.z, PLAYER_PAIN, SoundSource.PLAYERS,
                    0.8f, 0.85f + RANDOM.nextFloat() * 0.25f, false);
            }
            bodyPull(3, eyes.x + (RANDOM.nextDouble() - 0.5) * 0.3, eyes.y + 0.08,
                    eyes.z + (RANDOM.nextDouble() - 0.5) * 0.3, 0.5);
        }
        shake = Math.max(shake, splat ? 1.2f : 0.7f);
        redPulse = Math.max(redPulse, splat ? 0.9f : 0.5f);
        float pitch = 0.8f + RANDOM.nextFloat() * 0.3f;
        // Play the bite sounds at most once every 11 ticks.
        if (age - lastBiteSound >= 11 || age < lastBiteSound) {
            lastBiteSound = age;
            level.playLocalSound(wound.x, wound.y, wound.z, BITE, SoundSource.HOSTILE,
                1.0f, 0.85f + RANDOM.nextFloat() * 0.30f, false);
            level.playLocalSound(wound.x, wound.y, wound.z, SoundEvents.GENERIC_EAT.value(), SoundSource.HOSTILE,
                0.6f, 0.8f + RANDOM.nextFloat() * 0.15f, false);
            level.playLocalSound(wound.x, wound.y, wound.z,
                RANDOM.nextBoolean() ? SoundEvents.SLIME_SQUISH
                    : SoundEvents.SLIME_BLOCK.stepSound().map(Holder::value).orElse(SoundEvents.SLIME_SQUISH),
                SoundSource.HOSTILE, 0.55f, 0.85f + RANDOM.nextFloat() * 0.20f, false);
            if (splat && RANDOM.nextInt(3) == 0) {
                fx(wound, FLESH_TEAR, 0.7f, 1.1f);
            }
            if (RANDOM.nextInt(4) == 0) {
                level.playLocalSound(w.x, w.y + 1.5, w.z, SoundEvents.ZOMBIE_AMBIENT, SoundSource.HOSTILE, 0.6f, pitch, false);
            }
        }
    }

    /**
     * lookOld keeps the previous target before the update. A rate of 0 or less snaps both so no
     * blend spans the jump. In the body, the rate is capped at 0.30 for AMBUSHED, CRAWLING and
     * TACKLED and at 0.10 otherwise.
     */
    private static void look(Vec3 at, float rate) {
        lookOld = look;
        if (rate <= 0.0f) {
            look = at;
            lookOld = at;
        } else {
            look = look.lerp(at, inBody
                    ? Math.min(rate, kind == Kind.AMBUSHED || kind == Kind.CRAWLING || kind == Kind.TACKLED ? 0.30f : 0.10f)
                    : rate);
        }
    }

    private static Vec3 point(int p) {
        return body == null ? new Vec3(sx, sy + 0.2, sz) : body.point(p, 1.0f);
    }

    private static void bodyPull(int p, double x, double y, double z, double strength) {
        if (body != null) body.pull(p, x, y, z, strength);
    }

    private static void bodyShift(double dx, double dy, double dz) {
        if (body != null) body.shift(dx, dy, dz);
    }

    /**
     * Null when there is no ragdoll, so callers must handle null.
     */
    private static double[][] bodyFrame(float pt) {
        return body == null ? null : body.frame(pt);
    }

    private static double[] arr(Vec3 v) {
        return new double[] { v.x, v.y, v.z };
    }
}
