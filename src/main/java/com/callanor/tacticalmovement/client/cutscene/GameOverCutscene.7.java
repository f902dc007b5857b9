/*
 * Runs a client-side death cutscene from static state: a Kind picks the scene, and per-tick scene
 * methods such as crawlingScene and choked read the age counter and the player body's solved
 * joints. They steer the zombie Walker held in main by setting its goal, facing, speed, lean,
 * kneel and arm targets. Screen effects are set as targets (darkTarget, blackTarget, staticTarget,
 * shake, redPulse) that ease at separate rates, alongside sounds and particles. Each scene is a
 * chain of stages whose start ticks live in fields, with a negative value meaning the stage has
 * not begun, and a scene ends by setting knockedOut.
 */
package com.callanor.tacticalmovement.client.cutscene;

import com.callanor.tacticalmovement.client.cutscene.body.BodyRig;
import java.util.Random;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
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
     * Shared source for flickers, jitter and kick choices, so two runs of the same scene differ.
     */
    private static final Random RANDOM = new Random();

    private static final SoundEvent ATTACK = mz("zombie_attack");
    private static final SoundEvent HIT_PLAYER = mz("zombie_hit_player");
    private static final SoundEvent PLAYER_PAIN = mz("hurt");
    private static final SoundEvent PUNCH = cs("punch");
    private static final SoundEvent STRAIN = cs("strain");
    private static final SoundEvent TV_STATIC = cs("tv_static");

    private static Kind kind;
    private static int age;

    private static ClientLevel level;
    private static double sx, sy, sz;
    private static double awayX, awayZ;
    /**
     * Integer.MIN_VALUE is the sentinel choked tests to stay in its approach-and-strike stage.
     */
    private static int bodyId = Integer.MIN_VALUE;

    private static Walker main;
    private static Walker armR;
    private static Walker armL;

    /**
     * Counts down on every makeCrawler call, so each clone gets its own negative id starting at
     * -3000000.
     */
    private static int nextId = -3000000;

    private static int blink;
    private static float kickYaw, kickPitch;
    /**
     * Start ticks of the choke stages; choked treats a negative chokeStart or overTick as not
     * reached yet.
     */
    private static int chokeStart;
    private static int staticOutTick;
    private static float staticLevel;
    private static float staticTarget;

    private static Vec3 crawlDir;
    private static Vec3 crawlSide;
    private static Vec3 crawlOrigin;
    private static CutsceneClone crawler;
    private static double crawlDist;
    private static int legTick;
    private static int armTick;
    private static int leaveTick;
    private static boolean legBroken;
    /**
     * Held foot and hand positions with their previous-tick values; the leg and arm stages set
     * them while gripping and null them when the bone snaps.
     */
    private static boolean armBroken;
    private static Vec3 heldFoot;
    private static Vec3 heldFootOld;
    private static Vec3 heldHand;
    private static Vec3 heldHandOld;
    private static float weak;
    private static float lookBack;
    /**
     * Only ever set to 1 or -1 by turnHeadBack, which keeps the last side when the look target is
     * nearly straight ahead or behind.
     */
    private static float lookSide = 1.0f;

    private static boolean knockedOut;
    private static Vec3 look;
    private static float shake;
    private static float redPulse;

    /**
     * Each target pairs with a rate; the scene stages overwrite both per stage, so the values here
     * only hold until the first stage sets them.
     */
    private static float darkTarget;
    private static float darkRate = 0.1f;
    private static float black;
    private static float blackOld;
    private static float blackTarget;
    private static float blackRate = 0.2f;

    /**
     * crawlingScene times its final fade against this, aiming to finish 25 ticks before it.
     */
    private static int sceneLength = 200;
    private static int overTick;

    /**
     * Each scene carries its own length.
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

    /**
     * Eases lookBack toward how far the look point lies behind the crawl direction, measured from
     * a point 0.9 ahead of the pelvis on the crawl line.
     */
    private static void turnHeadBack() {
        if (look == null) {
            return;
        }
        Vec3 pel = crawlOrigin.add(crawlDir.scale(crawlDist));
        Vec3 lv = look.subtract(pel.add(crawlDir.scale(0.9)));
        double lh = Math.sqrt(lv.x * lv.x + lv.z * lv.z);
        if (lh > 0.001) {
            // Projections of the horizontal look vector onto crawlDir and crawlSide, divided by
            // its length; with unit crawl vectors these are the cosines of the angles.
            double fwd = (lv.x * crawlDir.x + lv.z * crawlDir.z) / lh;
            double sd = (lv.x * crawlSide.x + lv.z * crawlSide.z) / lh;
            // Maps fwd onto 0..1: fwd 0.35 or more gives 0, fwd -0.75 gives (0.35 + 0.75) / 1.1 =
            // 1. Outside TACKLED, weak fades the turn out as the player weakens.
            float target = (float) Math.clamp((0.35 - fwd) / 1.1, 0, 1)
                    * (kind == Kind.TACKLED ? 1 : 1 - weak);
            // The side only switches when the turn is real and clearly off-centre, which stops the
            // head flipping sides near dead-centre.
            if (target > 0.05f && Math.abs(sd) > 0.15) {
                lookSide = sd > 0 ? 1 : -1;
            }
            lookBack += (target - lookBack) * 0.18f;
        }
    }

    private static void crawlBody(BodyRig.Joints j) {
        if (crawler == null) {
            return;
        }
        // The previous position must be saved before setPos, otherwise render interpolation
        // between ticks would jump.
        crawler.xo = crawler.getX();
        crawler.yo = crawler.getY();
        crawler.zo = crawler.getZ();

        crawler.setPos(j.pelvis.x, j.pelvis.y, j.pelvis.z);
    }

    /**
     * Spawns a silent, physics-free clone at the given point and hands its pose to BodyRig through
     * crawlPose; the id is set before addEntity and attach, both of which rely on it.
     */
    private static void makeCrawler(Minecraft mc, Vec3 at) {
        crawler = CutsceneClone.of(mc);
        crawler.setId(nextId--);
        crawler.setSilent(true);
        crawler.noPhysics = true;
        crawler.setNoGravity(true);
        crawler.snapTo(at.x, at.y, at.z, 0, 0);
        level.addEntity(crawler);
        BodyRig.attach(crawler.getId(), GameOverCutscene::crawlPose);
    }

    /**
     * Stages follow one another through legTick, armTick and leaveTick: approach the feet, grab
     * and snap the right knee, move to the right hand, grab and snap the right elbow, stand over
     * the player, then walk away while the screen fades. Each stage ends in return, so only one
     * runs per tick.
     */
    private static void crawlingScene(Minecraft mc, BodyRig.Joints j) {
        Vec3 eyes = j.eyes;
        Vec3 hips = j.pelvis;
        Vec3 dir = crawlDir;
        Vec3 feet = j.footR.lerp(j.footL, 0.5);
        Vec3 ahead = eyes.add(dir.scale(1.0)).add(0, -0.45, 0);

        if (legTick < 0) {
            crawlTick(true, 1.0f);
            // The zombie only starts moving after age 15; until then the crawl runs alone.
            Vec3 goal = feet.subtract(dir.scale(0.9));
            if (age >= 15) {
                main.goal = goal;
                main.faceAt = feet;
                main.speed = 0.04;
                main.leanTarget = 10f;
            }
            double zd = main.zombie.position().distanceTo(feet);
            // The player glances back during two fixed windows, and for 12 of every 30 ticks once
            // the zombie is within 1.8 blocks.
            boolean back = (age >= 45 && age < 62) || (age >= 95 && age < 110)
                    || (zd < 1.8 && age % 30 < 12);
            look(back ? main.face(1) : ahead, back ? 0.2f : 0.15f);
            darkTarget = 0.15f;
            // age 170 is a fallback so the grab starts even if the zombie never reaches its goal.
            if ((age > 20 && near(main, goal)) || age >= 170) {
                legTick = age;
                heldFoot = heldFootOld = j.footR;
            }
            return;
        }
        int lt = age - legTick;

        if (!legBroken) {
            main.goal = feet.subtract(dir.scale(0.75));
            main.faceAt = j.footR;
            main.speed = 0.03;
            main.kneelTarget = 1f;
            main.kneelRate = 0.15f;
            main.leanTarget = 32f;
            main.leanRate = 0.2f;
            main.arms(-1f, 0.2f, -1f, 0.2f);
            main.armIn += (0.3f - main.armIn) * 0.2f;
            // Twist ramps from 0 at lt 14 to 1 at lt 32, where the knee snaps; lt 23 gives (23 -
            // 14) / 18 = 0.5, pulling the foot 0.175 sideways and 0.06 up.
            double tw = Math.clamp((lt - 14) / 18.0, 0, 1);
            Vec3 grip = main.hands().add(crawlSide.scale(tw * 0.35)).add(0, tw * 0.12, 0);
            // For the first 6 ticks the foot eases 30% per tick toward the grip instead of jumping
            // into the zombie's hands.
            heldFoot = lt < 6 ? heldFoot.lerp(grip, 0.3) : grip;
            crawlTick(false, 1.3f);
            look(lt < 8 ? main.face(1) : j.footR, 0.2f);
            // Shake floor grows from 0.2 to 1.0 with the twist.
            shake = Math.max(shake, 0.2f + (float) tw * 0.8f);
            if (lt == 6) {
                Vec3 m = main.face(1);
                level.playLocalSound(m.x, m.y, m.z, ATTACK, SoundSource.HOSTILE, 1.2f, 0.8f, false);
                level.playLocalSound(eyes.x, eyes.y, eyes.z, PLAYER_PAIN, SoundSource.PLAYERS, 0.8f, 0.9f, false);
            }
            if (lt == 16) {
                fx(j.footR, STRAIN, 0.9f, 1.0f);
            }
            if (lt == 32) {
                snapBone(j.kneeR, eyes);
                legBroken = true;
                heldFootOld = null;
                heldFoot = null;
            }
            return;
        }
        if (armTick < 0) {
            // Ticks since the knee snapped; lt keeps counting from legTick, so the snap sits at lt
            // 32.
            int since = lt - 32;
            crawlTick(true, 0.8f);
            // Stays kneeling for 14 ticks after the snap, then rises before walking over at tick
            // 18.
            main.kneelTarget = since < 14 ? 1f : 0f;
            main.kneelRate = 0.12f;
            main.leanTarget = 12f;
            main.arms(-0.6f, 0.15f, -0.6f, 0.15f);
            main.armIn *= 0.8f;
            Vec3 goal = j.handR.add(crawlSide.scale(0.85)).add(dir.scale(0.2));
            if (since >= 18) {
                main.goal = goal;
                main.faceAt = j.handR;
                main.speed = 0.045;
            }
            look(since < 20 ? j.footR : main.face(1), 0.15f);
            if (since == 24) {
                Vec3 m = main.face(1);
                level.playLocalSound(m.x, m.y, m.z, SoundEvents.ZOMBIE_AMBIENT, SoundSource.HOSTILE, 1f, 0.75f, false);
            }
            // since > 90 forces the arm grab if the zombie never reaches the hand.
            if ((since >= 24 && near(main, goal)) || since > 90) {
                armTick = age;
                heldHand = heldHandOld = j.handR;
            }
            return;
        }
        int at = age - armTick;

        if (!armBroken) {
            main.faceAt = j.handR;
            main.speed = 0.02;
            main.kneelTarget = 1f;
            main.kneelRate = 0.15f;
            main.leanTarget = 30f;
            main.arms(-1.05f, 0.2f, -1.05f, 0.2f);
            main.armIn += (0.3f - main.armIn) * 0.2f;
            // Ramps from 0 at at 10 to 1 at at 26, two ticks before the elbow snaps at 28. No goal
            // is set here, so the zombie keeps the goal beside the hand.
            double tw = Math.clamp((at - 10) / 16.0, 0, 1);
            Vec3 behind = j.shoulderR.add(dir.scale(-0.3)).add(0, 0.45, 0);
            // Pulls the hand from the zombie's grip toward a point 0.3 behind and 0.45 above the
            // right shoulder.
            Vec3 grip = main.hands().lerp(behind, tw);
            heldHand = at < 5 ? heldHand.lerp(grip, 0.3) : grip;
            look(at < 6 ? main.face(1) : j.handR, 0.2f);
            shake = Math.max(shake, 0.2f + (float) tw * 0.8f);
            if (at == 5) {
                Vec3 m = main.face(1);
                level.playLocalSound(m.x, m.y, m.z, ATTACK, SoundSource.HOSTILE, 1.2f, 0.85f, false);
                level.playLocalSound(eyes.x, eyes.y, eyes.z, PLAYER_PAIN, SoundSource.PLAYERS, 0.9f, 0.85f, false);
            }
            if (at == 12) {
                fx(j.elbowR, STRAIN, 0.9f, 1.1f);
            }
            if (at == 28) {
                snapBone(j.elbowR, eyes);
                armBroken = true;
                heldHandOld = null;
                heldHand = null;
            }
            return;
        }
        if (leaveTick < 0) {
            // Ticks since the elbow snapped; after 22 the zombie turns to leave.
            int since = at - 28;
            main.kneelTarget = 0f;
            main.leanTarget = 15f;
            main.headPitch = 30f;
            main.faceAt = eyes;
            main.arms(-0.4f, 0.15f, -0.4f, 0.15f);
            main.armIn *= 0.8f;
            look(main.face(1), 0.12f);
            crawlTick(false, 0.5f);
            if (since == 8) {
                Vec3 m = main.face(1);
                level.playLocalSound(m.x, m.y, m.z, ATTACK, SoundSource.HOSTILE, 1.3f, 0.7f, false);
            }
            if (since >= 22) {
                leaveTick = age;
                main.armL = main.armR = Float.NaN;
                main.headPitch = 0f;
                // Walks 14 blocks along the away direction from the scene's start position.
                main.goal = new Vec3(sx + awayX * 14, sy, sz + awayZ * 14);
                main.speed = 0.03;
            }
            return;
        }
        int d = age - leaveTick;
        // Progress reaches 1 at 25 ticks before sceneLength; Math.max keeps the divisor at least
        // 1. With sceneLength 380 and leaveTick 200 the divisor is 155, so d 62 gives p 0.4.
        double p = Math.clamp((double) d / Math.max(1, sceneLength - 25 - leaveTick), 0, 1);
        // weak reaches 1 at p about 0.83, which also ends the head turn in turnHeadBack.
        weak = (float) Math.min(1, p * 1.2);
        main.faceAt = main.goal.add(0, 1.5, 0);
        main.leanTarget = 8f;
        if (p < 0.7) {
            crawlTick(false, (float) (0.7 * (1 - p)));
        }
        look(d < 50 ? main.face(1) : ahead.add(0, -0.2, 0), 0.06f);
        darkTarget = 0.3f + (float) p * 0.6f;
        darkRate = 0.04f;
        // Past p 0.75 black ramps linearly to 1 at p 1; between 0.4 and 0.75 a 1-in-40 tick
        // flicker jumps to 0.6; otherwise a faint p * 0.2.
        blackTarget = p > 0.75 ? (float) ((p - 0.75) / 0.25)
                : p > 0.4 && RANDOM.nextInt(40) == 0 ? 0.6f : (float) (p * 0.2);
        blackRate = 0.08f;
        // Blood every 6 ticks at both broken joints.
        if (age % 6 == 0) {
            BlockParticleOption blood = new BlockParticleOption(ParticleTypes.BLOCK, Blocks.REDSTONE_BLOCK.defaultBlockState());
            level.addParticle(blood, j.kneeR.x, j.kneeR.y + 0.1, j.kneeR.z, 0, 0, 0);
            level.addParticle(blood, j.elbowR.x, j.elbowR.y + 0.1, j.elbowR.z, 0, 0, 0);
        }
        // A weak groan at d 20, 60, 100 and so on, stopping past p 0.8.
        if (d % 40 == 20 && p < 0.8) {
            level.playLocalSound(eyes.x, eyes.y, eyes.z, PLAYER_PAIN, SoundSource.PLAYERS, 0.3f, 0.55f, false);
        }
        if (p >= 0.97) {
            knockedOut = true;
        }
    }

    /**
     * Places both reach points on either side of the neck along the horizontal perpendicular (tz,
     * -tx) to the torso direction; full squeeze pulls them from 0.09 to 0.065 apart from the neck
     * and 0.03 lower.
     */
    private static void throatGrip(Vec3 neck, double tx, double tz, float rate, float squeeze) {
        double sideX = tz;
        double sideZ = -tx;
        double in = 0.09 - 0.025 * squeeze;
        main.reachR = new Vec3(neck.x + sideX * in, neck.y + 0.06 - 0.03 * squeeze, neck.z + sideZ * in);
        main.reachL = new Vec3(neck.x - sideX * in, neck.y + 0.06 - 0.03 * squeeze, neck.z - sideZ * in);
        // The first call seeds the previous reach points so interpolation does not start from
        // null.
        if (main.reachROld == null) {
            main.reachROld = main.reachR;
            main.reachLOld = main.reachL;
        }
        main.reach += (1f - main.reach) * rate;
    }

    /**
     * First stage walks the zombie in and punches until a body exists; after that it stands over
     * the head, kneels into a throat grip, and strangles for 150 ticks while the screen greys,
     * fills with static and goes black.
     */
    private static void choked(Minecraft mc) {
        if (bodyId == Integer.MIN_VALUE) {
            main.goal = new Vec3(sx + awayX * 0.9, sy, sz + awayZ * 0.9);
            main.faceAt = new Vec3(sx, sy + 1.6, sz);
            main.speed = 0.07;
            main.leanTarget = 8f;
            look(main.face(1), 0.3f);
            double dx = main.x - sx;
            double dz = main.z - sz;
            boolean close = dx * dx + dz * dz < 1.15 * 1.15;
            // Strikes when close after age 28, or at age 68 regardless.
            if (age >= 28 && (close || age >= 68)) {
                main.arms(-1.75f, 0.9f, -1.75f, 0.9f);
                main.leanTarget = 20f;
                main.zombie.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
                Vec3 eyes = new Vec3(sx, sy + 1.62, sz);
                fx(eyes, PUNCH, 1.3f, 0.7f);
                level.playLocalSound(eyes.x, eyes.y, eyes.z, HIT_PLAYER, SoundSource.HOSTILE, 1.1f, 0.8f, false);
                level.playLocalSound(eyes.x, eyes.y, eyes.z, SoundEvents.PLAYER_HURT, SoundSource.PLAYERS, 1f, 0.7f, false);
                shake = 2f;
                redPulse = 0.9f;
                kickPitch = -12f;
                fallBody(mc, 0.16);
                blackTarget = 0.7f;
                blackRate = 0.6f;
                blink = 4;
                return;
            }
            // Arms held higher while still approaching than once within 1.15 blocks.
            main.arms(close ? -0.9f : -1.6f, 0.3f, close ? -0.9f : -1.6f, 0.3f);
            return;
        }
        // Body points used here: 0 hips, 1 neck, 3 head, 4 and 5 pulled toward the wrists, 6 and 7
        // feet.
        Vec3 head = point(3);
        Vec3 hips = point(0);
        Vec3 neck = point(1);
        // Horizontal head-to-hips direction; if the two are stacked within 0.001 it falls back to
        // the away direction so the divide below stays valid.
        double tx = hips.x - head.x;
        double tz = hips.z - head.z;
        double tl = Math.sqrt(tx * tx + tz * tz);
        if (tl < 0.001) {
            tx = awayX;
            tz = awayZ;
            tl = 1;
        }
        tx /= tl;
        tz /= tl;
        if (blink > 0) {
            blink--;
        }
        // Stands 0.95 past the head along the torso line.
        main.goal = head.add(tx * 0.95, 0, tz * 0.95);
        main.faceAt = head;
        main.speed = 0.05;
        main.headPitch = 30f;

        if (main.arrived && overTick < 0) {
            overTick = age;
        }
        if (chokeStart < 0) {
            blackTarget = blink > 0 ? 0.7f : 0.1f;
            blackRate = 0.4f;
            darkTarget = 0.2f;
            look(main.face(1), 0.1f);
            // over stays -1 until the zombie first arrives, which also keeps it in the standing
            // branch.
            int over = overTick < 0 ? -1 : age - overTick;
            if (over < 22) {
                main.arms(-0.5f, 0.15f, -0.5f, 0.15f);
                main.armIn = 0f;
                main.leanTarget = 18f;
                main.leanRate = 0.15f;
                if (over == 6) {
                    Vec3 m = main.face(1);
                    level.playLocalSound(m.x, m.y, m.z, SoundEvents.ZOMBIE_AMBIENT, SoundSource.HOSTILE, 1f, 0.7f, false);
                }
                // From age 138 the zombie goes on to kneel even before standing over the body for
                // 22 ticks.
                if (age < 138) {
                    return;
                }
            }
            main.kneelTarget = 1f;
            main.kneelRate = 0.06f;
            main.leanTarget = 28f;
            main.leanRate = 0.08f;
            main.arms(-1.43f, 0.08f, -1.43f, 0.08f);
            throatGrip(neck, tx, tz, 0.06f, 0f);
            main.armIn += (0.38f - main.armIn) * 0.08f;
            // Choking starts when mostly kneeling, or at age 169 at the latest.
            if (main.kneel > 0.8f || age > 168) {
                chokeStart = age;
                Vec3 m = main.face(1);
                level.playLocalSound(m.x, m.y, m.z, ATTACK, SoundSource.HOSTILE, 1.2f, 0.75f, false);
                level.playLocalSound(head.x, head.y, head.z, PLAYER_PAIN, SoundSource.PLAYERS, 0.8f, 0.6f, false);
                shake = Math.max(shake, 1f);
            }
            return;
        }
        int c = age - chokeStart;
        // p reaches 1 at c 150, the tick of the knockout.
        double p = Math.clamp(c / 150.0, 0, 1);
        // Only the positive half of the sine counts, so with period 2π / 0.45, about 14 ticks, the
        // hands squeeze for roughly half of each cycle.
        float squeeze = (float) Math.max(0, Math.sin(age * 0.45));
        // Added to one arm and subtracted from the other so the arms shake against each other.
        float tremble = (float) Math.sin(age * 1.9) * 0.035f;
        main.arms(-1.43f + squeeze * 0.06f + tremble, 0.35f,
                -1.43f + squeeze * 0.06f - tremble, 0.35f);
        throatGrip(neck, tx, tz, 0.3f, squeeze);
        main.armIn += (0.34f + squeeze * 0.08f - main.armIn) * 0.35f;
        main.leanTarget = 30f + squeeze * 4f;
        main.leanRate = 0.3f;
        main.headPitch = 38f + squeeze * 10f;
        main.headJitter = (float) Math.sin(age * 1.3) * 5f;
        if (squeeze > 0.95f) {
            shake = Math.max(shake, 0.5f);
        }
        bodyPull(1, neck.x, neck.y - 0.02, neck.z, 0.2);
        // The struggle fades as p grows and stops at p about 0.714, near c 107.
        double fight = Math.max(0, 1 - p * 1.4);
        if (fight > 0) {
            // Solves the zombie's current pose to find each wrist, 30% of the way from hand to
            // elbow, and drags the body's points 4 and 5 toward them with jitter.
            BodyRig.Joints z = BodyRig.solve(main.pose(1), false);
            Vec3 wristR = z.handR.lerp(z.elbowR, 0.3);
            Vec3 wristL = z.handL.lerp(z.elbowL, 0.3);
            double j = (RANDOM.nextDouble() - 0.5) * 0.08 * fight;
            bodyPull(4, wristR.x + j, wristR.y + j, wristR.z - j, 0.25 * fight);
            bodyPull(5, wristL.x - j, wristL.y - j, wristL.z + j, 0.25 * fight);
            // On about one tick in six a random foot kicks upward by up to 0.3.
            if (RANDOM.nextInt(6) == 0) {
                int foot = RANDOM.nextBoolean() ? 6 : 7;
                Vec3 f = point(foot);
                bodyPull(foot, f.x, f.y + 0.3 * fight, f.z, 0.5);
            }
            kickYaw += (float) ((RANDOM.nextDouble() - 0.5) * 3 * fight);
            kickPitch += (float) ((RANDOM.nextDouble() - 0.5) * 3 * fight);
        }
        look(main.face(1), 0.1f);
        shake = Math.max(shake, 0.25f + (float) fight * 0.3f);
        darkTarget = 0.2f + (float) p * 0.7f;
        darkRate = 0.05f;
        // Adds a 1-in-24 tick flicker only while p is between 0.6 and 0.85.
        blackTarget = (float) (p * 0.2) + (p > 0.6 && p < 0.85 && RANDOM.nextInt(24) == 0 ? 0.4f : 0f);
        blackRate = 0.3f;
        if (p > 0.6) {
            setGrey(true);
        }
        // Static starts at p 0.4 and reaches full at p 1; squaring makes it slow to build, so p
        // 0.7 gives sp 0.5 and a target of about 0.225 plus noise of up to ±0.03.
        double sp = Math.clamp((p - 0.4) / 0.6, 0, 1);
        staticTarget = (float) (sp * sp * 0.9) + (float) (sp * (RANDOM.nextFloat() - 0.5) * 0.12);
        // Groans at c 10, 44 and 78; after that fight has fallen to 0.1 or below.
        if (c % 34 == 10 && fight > 0.1) {
            level.playLocalSound(head.x, head.y, head.z, PLAYER_PAIN, SoundSource.PLAYERS, 0.25f + (float) fight * 0.5f, 0.5f, false);
        }
        if (c % 22 == 0) {
            fx(neck, STRAIN, 0.5f, 1.2f);
        }
        if (c == 70) {
            Vec3 m = main.face(1);
            level.playLocalSound(m.x, m.y, m.z, ATTACK, SoundSource.HOSTILE, 1.1f, 0.7f, false);
        }
        // At c 150 the static sound plays and knockedOut is set; static is cleared ten ticks
        // later.
        if (c == 150) {
            staticOutTick = age;
            knockedOut = true;
            inHead(TV_STATIC, 0.9f, 1f);
        }
        if (c > 160) {
            // Hold a full blackout once the static has played out
            blackTarget = 1f;
            // Setting black and blackOld as well as the target skips the fade, so the screen is
            // fully black at once.
            blackOld = 1f;
            black = 1f;
            staticLevel = 0f;
            staticTarget = 0f;
        }
    }
}
