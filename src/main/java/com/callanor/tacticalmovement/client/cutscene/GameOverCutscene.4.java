/*
 * Drives a client-side game-over cutscene from static state that the step methods read and advance
 * as age grows. Each step method, such as overwhelmed and tackled, is called once per tick: it
 * checks age against fixed tick marks to pick a phase, then sets goals, lean and kneel targets on
 * the attacking Walker and the others, moves the camera with look, and plays local sounds. A scene
 * runs in two parts. The attacker first closes in, and a knock-down is recorded in hitTick, after
 * which the times are counted from that tick. giveSword and takeSword work as a pair through
 * heldBefore, so the player's own main-hand item can be put back.
 */
package com.callanor.tacticalmovement.client.cutscene;
import com.callanor.tacticalmovement.TacticalItems;
import com.callanor.tacticalmovement.client.cutscene.body.BodyRig;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.phys.Vec3;

public final class GameOverCutscene {

    /**
     * Each scene kind stores its length from its constructor; CRAWLING has the largest value at
     * 380 and AMBUSHED the smallest at 180.
     */
    private enum Kind {
        PINNED(270), OVERWHELMED(225), DRAGGED(285), DISMEMBERED(286), BEATEN(250), AMBUSHED(180),
        LIFTED(245), SLAMMED(235), CHOKED(255), CRAWLING(380), TACKLED(250), MISSED(240);
        final int length;

        Kind(int l) {
            length = l;
        }
    }

    /**
     * One shared generator, used for the random pitch of footsteps and the random camera kick yaw
     * during bites.
     */
    private static final Random RANDOM = new Random();

    private static final SoundEvent ATTACK = mz("zombie_attack");
    private static final SoundEvent HIT_PLAYER = mz("zombie_hit_player");
    private static final SoundEvent SPRINT = mz("zombie_sprint");
    private static final SoundEvent PLAYER_PAIN = mz("hurt");
    private static final SoundEvent PUNCH = cs("punch");
    private static final SoundEvent BODY_FALL = cs("body_fall");

    private static boolean active;
    private static Kind kind;
    private static int age;
    private static ClientLevel level;

    private static double sx, sy, sz;
    private static double awayX, awayZ;
    /**
     * Integer.MIN_VALUE marks that no body exists yet; overwhelmed checks it to choose between the
     * approach and the knock-down, and showsHands requires it.
     */
    private static int bodyId = Integer.MIN_VALUE;
    private static final List<Walker> walkers = new ArrayList<>();
    private static Walker main;
    private static float kickYaw, kickPitch;
    private static Vec3 crawlDir, crawlSide, crawlOrigin;
    private static double crawlDist, crawlStride;
    private static int crawlStart, crawlPeriod;
    private static boolean crawlRight;
    private static Vec3 plantR, plantL, fromR, fromL;
    private static float weak;
    private static float lookBack, lookBackOld;
    private static double camDX, camDZ;
    private static int hitTick;
    private static double flyDist;
    private static double eyeHeight;
    private static boolean inBody;
    private static Vec3 look;
    private static float rollTarget;
    private static float shake;
    /**
     * Starting at -100 lets the first bite play its pain sound, because age - lastPain is then
     * well above 14.
     */
    private static int lastPain = -100;
    private static float redPulse;
    /**
     * blackRate defaults to 0.2; overwhelmed lowers it to 0.15 and tackled to 0.12 when they start
     * the final fade.
     */
    private static float darkTarget, blackTarget, blackRate = 0.2f;
    private static Vec3 fallFrom;
    /**
     * Default length, which tackled can only shorten, through Math.min, once a bite begins.
     */
    private static int sceneLength = 200;
    /**
     * -1 means no bite has started; tackled resets it each tick until the catch.
     */
    private static int biteStart = -1;
    private static ItemStack heldBefore;

    /**
     * Runs in three phases: a camera sweep until age 92, then the main zombie sprints in, then the
     * knock-down and a repeating bite once it is within 1.2 blocks or age reaches 142.
     */
    private static void overwhelmed(Minecraft mc) {
        double away = Math.atan2(awayZ, awayX);
        if (age < 92) {
            double t = age / 92.0;
            // t goes from 0 to 1 over 92 ticks, and sin(t * 1.5π) goes 0 → 1 → 0 → -1, so the look
            // point, 6 blocks out, swings up to 2.4 rad one way from the away direction and then
            // 2.4 rad the other way.
            double ang = away + Math.sin(t * Math.PI * 1.5) * 2.4;
            eyeHeight = 1.0 + Math.sin(age * 0.15) * 0.02;
            look(new Vec3(sx + Math.cos(ang) * 6, sy + 1.2, sz + Math.sin(ang) * 6), 0.14f);
            rollTarget = (float) (Math.sin(age * 0.05) * 3);
            darkTarget = 0.15f;
            for (Walker w : walkers) {
                if (w == main) continue;
                w.goal = new Vec3(sx, sy, sz);
                w.faceAt = new Vec3(sx, sy + 1, sz);
                w.leanTarget = 6;
                double dx = w.x - sx, dz = w.z - sz;
                // Other walkers halt once inside 2.6 blocks (compared squared), so they gather in
                // a ring instead of piling onto the player.
                if (dx * dx + dz * dz < 2.6 * 2.6) w.speed = 0;
            }
            return;
        }

        // The approach only runs before age 142; after that the knock-down below fires whatever
        // the distance.
        if (bodyId == Integer.MIN_VALUE && age < 142) {
            main.speed = 0.36;
            main.goal = new Vec3(sx, sy, sz);
            main.faceAt = new Vec3(sx, sy + 1, sz);
            main.leanTarget = 25;
            look(main.face(1), 0.4f);
            if ((age - 92) % 14 == 0)
                level.playLocalSound(sx, sy + 1.0, sz, SPRINT, SoundSource.HOSTILE, 1f, 1f, false);
            double dx = main.x - sx, dz = main.z - sz;
            // 1.44 is 1.2 squared, so the zombie keeps running until it is within 1.2 blocks.
            if (dx * dx + dz * dz > 1.44) return;
        }
        if (bodyId == Integer.MIN_VALUE) {
            awayX = main.x - sx;
            awayZ = main.z - sz;
            // The away direction is rebuilt as a unit vector toward the attacker; if both stand at
            // almost the same spot (length under 0.001), it falls back to +X to avoid dividing by
            // zero.
            double l = Math.sqrt(awayX * awayX + awayZ * awayZ);
            if (l < 0.001) {
                awayX = 1;
                awayZ = 0;
            } else {
                awayX /= l;
                awayZ /= l;
            }
            fallBody(mc, 0.12);
            hitTick = age;
            main.zombie.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
            shake = 2f;
            redPulse = 1f;
            level.playLocalSound(sx, sy + 1.0, sz, SoundEvents.PLAYER_HURT, SoundSource.PLAYERS, 1f, 0.6f, false);
            level.playLocalSound(sx, sy + 1.0, sz, HIT_PLAYER, SoundSource.HOSTILE, 1f, 0.8f, false);
            fx(new Vec3(sx, sy + 1.6, sz), PUNCH, 1.2f, 0.9f);
        }

        Vec3 head = point(3);
        Vec3 neck = point(1);
        main.goal = neck.add(awayX * 0.35, 0, awayZ * 0.35);
        main.faceAt = head;
        main.speed = 0.2;
        main.kneelTarget = 1f;
        // Clamping hitTick at 0 keeps a negative hitTick from inflating since.
        int since = age - Math.max(hitTick, 0);
        boolean biting = since >= 26 && main.kneel > 0.75f;

        if (!biting) {
            // Ramps from 0 at since 8 to 1 at since 26; at since 17, in = 0.5, giving a lean of 25
            // and a head pitch of 17.5.
            float in = Math.clamp((since - 8) / 18f, 0.0f, 1.0f);
            main.leanTarget = 10 + 30 * in;
            main.leanRate = 0.15f;
            main.headPitch = 10 + 15 * in;
            main.headJitter = (float) Math.sin(age * 0.9) * 12 * in;
            if (since == 18)
                level.playLocalSound(main.x, main.y + 1.2, main.z, SoundEvents.ZOMBIE_AMBIENT,
                        SoundSource.HOSTILE, 1f, 0.7f, false);
        } else {
            // A 7-tick cycle with 3 lunge ticks (lean 62, pitch 50) and 4 recover ticks; tear
            // fires on c == 2, the last lunge tick.
            int c = (since - 26) % 7;
            main.leanTarget = c < 3 ? 62 : 40;
            main.leanRate = 0.6f;
            main.headPitch = c < 3 ? 50 : 20;
            main.headJitter = (float) Math.sin(age * 2.7) * 20;
            if (c == 2)
                tear(neck.lerp(head, 0.4), main, true);
        }

        look(main.face(1), 0.35f);

        // (rx, rz) is the away vector turned 90° in the horizontal plane, so points 4 and 5 are
        // pulled 0.2 to either side of the face and 0.25 below it; the pull strength drops from
        // 0.3 to 0.04 after age 175.
        double rx = -awayZ, rz = awayX;
        Vec3 face = main.face(1);
        double k = age < 175 ? 0.3 : 0.04;
        bodyPull(4, face.x + rx * 0.2, face.y - 0.25, face.z + rz * 0.2, k);
        bodyPull(5, face.x - rx * 0.2, face.y - 0.25, face.z - rz * 0.2, k);

        for (Walker w : walkers) {
            if (w == main) continue;
            double dx = w.x - head.x, dz = w.z - head.z;
            double d = Math.sqrt(dx * dx + dz * dz);
            // Bystanders aim for 1.4 blocks out from the head along their own bearing; if one sits
            // within 0.01 of it, the head itself is used to avoid dividing by zero.
            w.goal = d > 0.01 ? head.add(dx / d * 1.4, 0, dz / d * 1.4) : head;
            w.faceAt = head;
            w.speed = 0.05;
            // Adding the entity id to the phase gives each arrived walker its own timing for the
            // ±6 sway.
            w.leanTarget = w.arrived ? 40 + (float) Math.sin(age * 0.3 + w.zombie.getId()) * 6 : 8;
        }
        // Darkness is 0.2 at age 112 and rises by 1/120 per tick until the 0.8 cap at age 184.
        darkTarget = Math.min(0.8f, 0.2f + (age - 112) / 120f);
        if (age > 205) {
            blackTarget = 1;
            blackRate = 0.15f;
        }
    }

    /**
     * Until the catch (hitTick < 0), the player runs along crawlDir while the main zombie chases;
     * after it, the player crawls and the zombie kneels and bites.
     */
    private static void tackled(Minecraft mc) {
        lookBackOld = lookBack;
        if (hitTick < 0) {
            biteStart = -1;
            // Distance run: 0.16 per tick from age 4, scaled during the first ticks by age / 8
            // clamped to 0.3..1 as an acceleration, and capped at flyDist; at age 20 it is 16 ×
            // 0.16 = 2.56.
            double ran = Math.min(flyDist, Math.max(0, age - 4) * 0.16
                    * Math.clamp(age / 8.0, 0.3, 1.0));
            camDX = crawlDir.x * ran;
            camDZ = crawlDir.z * ran;
            double px = sx + camDX, pz = sz + camDZ;
            // Once the run reaches flyDist (within 0.001), head bob, roll and footsteps stop.
            boolean stuck = ran >= flyDist - 0.001;
            double stride = Math.sin(age * 0.62);
            // The eye height bobs between 1.515 and 1.585 with the stride.
            eyeHeight = 1.55 + (stuck ? 0 : Math.abs(stride) * 0.07 - 0.035);
            rollTarget = (float) (stuck ? 0 : stride * 4.5);
            if (!stuck && age % 5 == 0) {
                Optional<Holder<SoundEvent>> step = (Optional) SoundEvents.STONE.stepSound();
                if (step.isPresent())
                    level.playLocalSound(px, sy, pz, step.get().value(), SoundSource.PLAYERS,
                            0.35f, 0.9f + RANDOM.nextFloat() * 0.2f, false);
            }
            Vec3 eyesNow = new Vec3(px, sy + eyeHeight, pz);
            // From age 22 through 35 the camera turns back to the pursuer, then faces ahead again.
            boolean glanceBack = age >= 22 && age < 36;
            look(glanceBack ? main.face(1) : eyesNow.add(crawlDir.scale(8)).add(0, -0.5, 0),
                    glanceBack ? 0.32f : 0.25f);
            darkTarget = 0.12f;
            if (age == 24) {
                level.playLocalSound(main.x, main.y + 1.5, main.z, SPRINT, SoundSource.HOSTILE,
                        1f, 1f, false);
                shake = Math.max(shake, 0.6f);
            }

            if (age >= 6) {
                main.goal = new Vec3(px, sy, pz);
                main.faceAt = new Vec3(px, sy + 1, pz);
                main.speed = 0.3;
                main.leanTarget = 14;
                // Repeat sprint cries fall every 14 ticks after age 30: at ages 34, 48, 62 and so
                // on.
                if ((age - 6) % 14 == 0 && age > 30)
                    level.playLocalSound(main.x, main.y + 1.5, main.z, SPRINT, SoundSource.HOSTILE,
                            0.9f, 1.1f, false);
            }
            double dx = main.x - px, dz = main.z - pz;
            // The catch happens when the zombie is within 1.15 blocks, or at age 110 at the
            // latest.
            if (dx * dx + dz * dz > 1.15 * 1.15 && age < 110) return;
            hitTick = age;
            fallFrom = eyesNow;
            main.arms(-1.6f, 0.7f, -1.6f, 0.7f);
            main.zombie.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
            fx(eyesNow, PUNCH, 1.3f, 0.7f);
            level.playLocalSound(px, sy + 1, pz, SoundEvents.PLAYER_HURT, SoundSource.PLAYERS, 1f,
                    0.8f, false);
            level.playLocalSound(main.x, main.y + 1.5, main.z, ATTACK, SoundSource.HOSTILE, 1.1f,
                    0.9f, false);
            shake = 1.4f;
            kickPitch = 18;
            // The crawl origin moves forward by the free room minus 2.2, clamped to 0..0.6; a
            // flyRoom of 2.5 gives 0.3.
            double land = Math.min(0.6, Math.max(0, flyRoom(crawlDir.x, crawlDir.z) - 2.2));
            Vec3 o = new Vec3(px, sy, pz).add(crawlDir.scale(land));
            crawlOrigin = new Vec3(o.x, ground(o.x, sy + 1.0, o.z), o.z);
            crawlStride = 0;
            crawlDist = 0;
            crawlPeriod = 30;
            // Set one full period back, so age - crawlStart already equals crawlPeriod on the
            // catch tick.
            crawlStart = age - crawlPeriod;
            crawlRight = false;
            Vec3 sh = crawlOrigin.add(crawlDir.scale(0.85));
            // Each hand's plant and from positions start equal; the right hand sits 0.3 ahead of
            // the shoulder point and the left 0.2.
            plantR = fromR = onGround(
                    sh.add(crawlSide.scale(0.34)).add(crawlDir.scale(0.3)));
            plantL = fromL = onGround(
                    sh.subtract(crawlSide.scale(0.34)).add(crawlDir.scale(0.2)));
            weak = 0;
            look(new Vec3(px, sy, pz).add(crawlDir.scale(3)), 0.3f);
            return;
        }

        // t counts ticks since the catch, and the joints are solved again each tick.
        int t = age - hitTick;
        BodyRig.Joints j = BodyRig.solve(crawlPose(1f), false);

        // The crawler is made at t 6, and the camera moves into the body at t 9.
        if (t == 6) makeCrawler(mc, j.pelvis);
        if (t == 9) {
            inBody = true;
            fx(j.pelvis, BODY_FALL, 1.2f, 0.9f);
            level.playLocalSound(j.eyes.x, j.eyes.y, j.eyes.z, PLAYER_PAIN, SoundSource.PLAYERS,
                    0.9f, 0.9f, false);
            shake = Math.max(shake, 1.6f);
            redPulse = 0.8f;
            rollTarget = 0;
            kickPitch = 10;
        }

        if (inBody) turnHeadBack();
        crawlBody(j);
        Vec3 eyes = j.eyes;

        Vec3 ahead = eyes.add(crawlDir.scale(1.2)).add(0, -0.5, 0);
        Vec3 spot = j.pelvis.add(crawlSide.scale(0.5)).add(crawlDir.scale(0.35));
        Vec3 bite = j.shoulderR.lerp(j.neck, 0.4).add(0, 0.05, 0);

        // For the first 14 ticks the zombie's goal is its own position, so it stands over the
        // fallen player.
        if (t < 14) {
            main.goal = new Vec3(main.x, main.y, main.z);
            main.faceAt = j.pelvis;
            main.leanTarget = 20;
        } else {
            main.goal = spot;
            main.faceAt = bite;
            main.speed = 0.06;
            if (main.arrived) {
                main.kneelTarget = 1;
                main.kneelRate = 0.15f;
            }
        }
        // Crawl strength stays at 1.2 for 40 ticks, then drops as weak grows, with a floor of 0.3.
        if (inBody) crawlTick(false, t < 40 ? 1.2f : Math.max(0.3f, 1.2f - weak));

        boolean onYou = main.arrived && main.kneel > 0.75f;
        if (t < 15) {
            look(ahead, 0.25f);
            darkTarget = 0.35f;
        } else if (biteStart < 0 && !onYou) {
            look(main.face(1), 0.22f);
            darkTarget = 0.2f;
            main.leanTarget = 15;
            if (t == 19)
                level.playLocalSound(main.x, main.y + 1.5, main.z, SoundEvents.ZOMBIE_AMBIENT,
                        SoundSource.HOSTILE, 1f, 0.75f, false);
        } else if (biteStart < 0) {
            biteStart = age;
            sceneLength = Math.min(sceneLength, biteStart + 14 + 50 + 28);
        }

        if (biteStart >= 0) {
            int since = age - biteStart;
            if (since < 14) {
                float in = since / 14f;
                main.leanTarget = 20 + 25 * in;
                main.leanRate = 0.15f;
                main.headPitch = 15 + 20 * in;
                main.headJitter = (float) Math.sin(age * 0.9) * 12;
                main.arms(-1.1f, 0.15f, -1.1f, 0.15f);
                look(main.face(1), 0.25f);
                if (since == 4)
                    level.playLocalSound(main.x, main.y + 1.2, main.z, SoundEvents.ZOMBIE_AMBIENT,
                            SoundSource.HOSTILE, 1.1f, 0.65f, false);
            } else {
                // An 8-tick bite cycle: 3 lunge ticks, then 5 easing back, with damage effects on
                // c == 2.
                int c = (since - 14) % 8;
                main.leanTarget = c < 3 ? 58 : 42;
                main.leanRate = 0.5f;
                main.headPitch = c < 3 ? 55 : 25;
                main.headJitter = (float) Math.sin(age * 2.7) * 20;
                main.arms(-1.15f, 0.2f, -1.15f, 0.2f);
                if (c == 2) {
                    tear(bite, main, true);
                    shake = Math.max(shake, 1.1f);
                    redPulse = Math.max(redPulse, 0.7f);
                    kickYaw = (float) ((RANDOM.nextDouble() - 0.5) * 8);
                    // Pain plays at most once per 15 ticks, and its volume fades with weak, from
                    // 1.0 at weak 0 to 0.1 at weak 1.
                    if (age - lastPain > 14) {
                        lastPain = age;
                        level.playLocalSound(eyes.x, eyes.y, eyes.z, PLAYER_PAIN,
                                SoundSource.PLAYERS, 0.9f * (1f - weak) + 0.1f, 0.9f, false);
                    }
                }
                // weak rises by 0.016 per bite tick, so it reaches 1 after about 63 ticks.
                weak = Math.min(1f, weak + 0.016f);
                look(main.face(1), 0.15f);
                darkTarget = Math.min(0.85f, 0.25f + weak * 0.6f);
            }
        }
        // The last 28 ticks fade to black, matching the 28-tick fade in the length cap above.
        if (age > sceneLength - 28) {
            blackTarget = 1;
            blackRate = 0.12f;
        }
    }

    /**
     * True only during a MISSED scene, before any body exists and while age is below sceneLength.
     */
    public static boolean showsHands() {
        return active && kind == Kind.MISSED && bodyId == Integer.MIN_VALUE && age < sceneLength;
    }

    /**
     * Keeps a copy of the current main-hand item in heldBefore, then puts the melee item in hand;
     * with no player, it does nothing and saves nothing.
     */
    private static void giveSword(Minecraft mc) {
        if (mc.player == null) return;
        heldBefore = mc.player.getMainHandItem().copy();
        mc.player.setItemInHand(InteractionHand.MAIN_HAND,
                new ItemStack(TacticalItems.MELEE));
    }

    /**
     * Restores the saved item only if the player still holds the melee item, and clears heldBefore
     * in every case, so a second call does nothing.
     */
    private static void takeSword() {
        Minecraft mc = Minecraft.getInstance();
        if (heldBefore != null && mc.player != null
                && mc.player.getMainHandItem().is(TacticalItems.MELEE))
            mc.player.setItemInHand(InteractionHand.MAIN_HAND, heldBefore);
        heldBefore = null;
    }
}
