/*
 * Plays a scripted death sequence on the client, one tick at a time, from shared static state. age
 * is the shared clock, and missed and dismembered each compare it against fixed or recorded tick
 * marks to decide what the attacker (main) and the camera do that tick. They steer main through
 * its goal, speed, lean, kneel and arm targets, and steer the view through the look, shake,
 * darkness, flash and kick fields. In dismembered, torn arms become CutsceneClone entities kept in
 * props; the one in his hands is heldArm, which placeProp moves each tick and toss drops. Both
 * endings finish by raising blackTarget toward 1.
 */
package com.callanor.tacticalmovement.client.cutscene;
import com.callanor.tacticalmovement.TacticalMovement;
import com.callanor.tacticalmovement.client.BloodFx;
import com.callanor.tacticalmovement.client.ScreenFx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
     * A spawned arm entity and the side it came from. right picks which side of the pivot
     * placeProp offsets it to, and armX is an angle in radians: it swings by ±0.4 while held and
     * is set to -π/2 when tossed.
     */
    private static final class Prop {
        final CutsceneClone entity;
        final boolean right;
        float armX;

        Prop(CutsceneClone entity, boolean right) {
            this.entity = entity;
            this.right = right;
        }
    }

    /**
     * One shared generator for glance directions, jitter, tear kicks and blood velocities, so each
     * run plays out slightly differently.
     */
    private static final Random RANDOM = new Random();

    // ---------- sounds ----------
    private static final SoundEvent ATTACK = mz("zombie_attack");
    private static final SoundEvent HIT_PLAYER = mz("zombie_hit_player");
    private static final SoundEvent PLAYER_PAIN = mz("hurt");
    private static final SoundEvent FLESH_TEAR = cs("flesh_tear");
    private static final SoundEvent BONE_SNAP = cs("bone_snap");
    private static final SoundEvent BLOOD_GUSH = cs("blood_gush");
    private static final SoundEvent SPLAT = cs("splat");
    private static final SoundEvent PUNCH = cs("punch");
    private static final SoundEvent HEARTBEAT = cs("heartbeat");
    private static final SoundEvent STRAIN = cs("strain");
    private static final SoundEvent FLASHBACK = cs("flashback");

    // ---------- state ----------
    private static int age;
    private static ClientLevel level;
    private static double sx, sy, sz;      // player position
    private static double awayX, awayZ;    // horizontal direction from player to attacker
    /**
     * Integer.MIN_VALUE is the sentinel that keeps missed in its pre-fall branch.
     */
    private static int bodyId = Integer.MIN_VALUE;

    // ---------- crowd ----------
    private static final List<Walker> walkers = new ArrayList<>();
    private static Walker main;                 // the one that attacks

    // ---------- dismemberment ----------
    private static int nextId = -3_000_000;
    private static int gone; // bit0 right arm, bit1 left arm
    /**
     * Keyed by each arm's entity id. Entries are added at tear time and never removed here, so a
     * tossed arm stays listed.
     */
    private static final Map<Integer, Prop> props = new HashMap<>();
    /**
     * Null unless an arm is in his hands. While it is set, dismembered repositions the arm every
     * tick, and toss clears it.
     */
    private static Prop heldArm;

    // ---------- separation ----------
    private static boolean headOff;
    private static Vec3 headCam, headCamOld;
    private static int flashCut; // 0 normal, 1 first stutter, 2 second stutter
    /**
     * white is set to 1 at the separation. grey mirrors whether the grayscale effect was applied,
     * as kept by setGrey.
     */
    private static float white, whiteOld; private static boolean grey;

    // ---------- scene shaping ----------
    private static float kickYaw, kickPitch; // one-shot camera kick
    private static Vec3 glance;              // wandering look target before the strike
    private static int hitTick;              // when the player was struck (onset of injury)

    // ---------- camera ----------
    private static double eyeHeight;   // camera height above the feet
    private static boolean inBody;
    private static Vec3 look;          // current look target
    private static float rollTarget;   // camera roll target
    private static float shake;        // camera shake strength
    private static Vec3 flinchAt;      // world point the view snaps toward while flinching
    private static int flinch;         // frames of flinch left
    private static float redPulse;     // red flash strength
    private static float darkTarget;   // target tunnel darkness
    private static float blackTarget;  // final fade-to-black toward this
    /**
     * The default 0.2 is replaced by 0.12 for missed's final fade and by 0.35 after the head comes
     * off.
     */
    private static float blackRate = 0.2f;
    /**
     * missed can only shorten this, to age + 80. For example, settling on the body at age 90 gives
     * 170, and the fade starts after age 140.
     */
    private static int sceneLength = 200;

    /**
     * Stays -1 until the player swings, then holds the age of the swing; the dodge's st counts
     * from it.
     */
    private static int swingTick = -1;

    // ---------- the dodge-and-limp ----------
    private static int dodgeEnd = -1;   // when the dodge started
    /**
     * Set to dodgeEnd plus 24, 32 or 40, a whole number of 8-tick tear cycles.
     */
    private static int limpFrom = -1;   // when the limping cadence takes over

    /**
     * One tick of the ending where the player's swing misses. Until age 58 the player glances
     * away; then the attacker charges, the player swings, and the attacker ducks aside for 12
     * ticks before striking. After the fall, he kneels over the body while its hands push at him
     * until they go limp. Each early return ends that tick's work.
     */
    private static void missed(Minecraft mc) {
        Vec3 eyes = new Vec3(sx, sy + eyeHeight, sz);
        Vec3 you = new Vec3(sx, sy, sz);
        // This branch runs for as long as bodyId holds its sentinel.
        if (bodyId == Integer.MIN_VALUE) {
            // Before the blow: breathing bob, shake and a slight roll.
            eyeHeight = 1.6 + Math.sin(age * 0.5) * 0.025;
            // Math.max keeps any stronger shake already set. The floor is 0.32 before the swing
            // and 0.2 after it.
            shake = Math.max(shake, swingTick < 0 ? 0.32f : 0.2f);
            rollTarget = (float) Math.sin(age * 0.23) * 3f;
            darkTarget = 0.15f;
            main.faceAt = new Vec3(sx, sy + 1.0, sz);
            if (age < 58) {
                // Glance around at random points turned away from the attacker.
                if (glance == null || age % 10 == 0) {
                    double away = Math.atan2(awayZ, awayX);
                    // The offset from the attacker's bearing is between 0.4π and 1.6π in either
                    // direction, and 1.6π is 2π minus 0.4π. So the glance always lands at least
                    // 72° away from him.
                    double a = away + Math.PI * (0.4 + RANDOM.nextDouble() * 1.2) * (RANDOM.nextBoolean() ? 1 : -1);
                    // The target sits 6 blocks out, between 1.0 and 1.9 above the feet.
                    glance = new Vec3(sx + Math.cos(a) * 6, sy + 1.0 + RANDOM.nextDouble() * 0.9, sz + Math.sin(a) * 6);
                }
                look(glance, 0.36f);
                // From age 22 he already walks toward the player's feet at 0.05 while the glancing
                // goes on.
                if (age >= 22) { main.goal = you; main.speed = 0.05; } // already shuffling toward him
                return;
            }
            // Exactly one tick at age 58 plays the attack cry.
            if (age == 58) {
                level.playLocalSound(main.x, main.y + 1.5, main.z, ATTACK, SoundSource.HOSTILE, 1.1f, 0.85f, false);
                shake = Math.max(shake, 0.9f);
            }
            // The attacker charges; once it is close the player swings at it.
            double dx = main.x - sx, dz = main.z - sz;
            double d = Math.sqrt(dx * dx + dz * dz);
            if (swingTick < 0) {
                look(main.face(1f), 0.4f);
                main.goal = you;
                main.speed = 0.11;
                main.leanTarget = 12f;
                main.arms(-1.4f, 0.2f, -1.4f, 0.2f);
                // He keeps charging until within 1.9 blocks horizontally, or until age 118
                // whatever the distance. The first tick past this records swingTick.
                if (d > 1.9 && age < 118) return;
                swingTick = age;
                // The player's own swing, which hits nothing.
                if (mc.player != null) mc.player.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
                level.playLocalSound(sx, sy + 1.4, sz, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.0f, 1.1f, false);
                level.playLocalSound(sx, sy + 1.4, sz, SoundEvents.PLAYER_ATTACK_NODAMAGE, SoundSource.PLAYERS, 0.8f, 0.9f, false);
                return;
            }
            // st counts ticks since the swing: the kick runs for st 0–2 and the duck for st 0–11.
            int st = age - swingTick;
            look(main.face(1f), 0.35f);
            // Short camera kick to the side as the swing goes out.
            if (st < 3) kickYaw = -6f * (st + 1);
            if (st < 12) {
                // He ducks low and steps aside.
                Vec3 side = new Vec3(-dz, 0, dx).normalize();
                main.goal = new Vec3(main.x, main.y, main.z).add(side.scale(0.04));
                main.speed = 0.04;
                // For st 0–7 he leans 48, kneels 0.35 and pitches his head 35; for st 8–11 these
                // ease to 20, 0 and 10.
                main.leanTarget = st < 8 ? 48f : 20f;
                main.leanRate = 0.45f;
                main.kneelTarget = st < 8 ? 0.35f : 0f;
                main.kneelRate = 0.4f;
                main.headPitch = st < 8 ? 35f : 10f;
                main.arms(-0.6f, 0.4f, -0.6f, 0.4f);
                if (st == 3) level.playLocalSound(main.x, main.y + 1.2, main.z, SoundEvents.ZOMBIE_AMBIENT, SoundSource.HOSTILE, 1.0f, 0.7f, false);
                return;
            }
            // Get up and strike for real.
            main.goal = you; main.speed = 0.16; main.kneelTarget = 0f;
            main.leanTarget = 15f; main.headPitch = 0f; main.arms(-1.6f, 0.5f, -1.6f, 0.5f);
            // The blow lands once he is within 0.95 blocks, or at st 34 at the latest.
            if (d > 0.95 && st < 34) return;
            // This is the unit direction from the player to him at impact. Math.max stops a divide
            // by zero when the positions coincide, and later placement and side vectors all derive
            // from it.
            awayX = dx / Math.max(0.001, d);
            awayZ = dz / Math.max(0.001, d);
            fallBody(mc, 0.10);
            // since in the fallen phase is measured from this tick.
            hitTick = age;
            main.zombie.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
            // the player is struck: camera kick, red flash, heavy shake
            shake = 1.8f;
            redPulse = 0.8f;
            kickPitch = -12f;
            fx(eyes, PUNCH, 1.2f, 0.8f);
            level.playLocalSound(sx, sy + 1.0, sz, SoundEvents.PLAYER_HURT, SoundSource.PLAYERS, 1.0f, 0.7f, false);
            level.playLocalSound(main.x, main.y + 1.5, main.z, HIT_PLAYER, SoundSource.HOSTILE, 1.0f, 0.85f, false);
            takeSword();
            return;
        }
        // ---- the player is down ----
        Vec3 head = point(3), neck = point(1);
        // The attacker kneels over the fallen body, beside the neck.
        main.goal = neck.add(awayX * 0.35, 0, awayZ * 0.35);
        main.faceAt = head;
        main.speed = 0.15;
        main.kneelTarget = 1f;
        main.kneelRate = 0.18f;
        look(main.face(1f), 0.30f);
        int since = age - hitTick;
        // He has settled over the body once he is kneeling low enough.
        boolean onYou = since >= 22 && main.kneel > 0.75f;
        // (rx, rz) is the away direction turned 90°. It spreads the two hand targets 0.2 to either
        // side of his face.
        double rx = -awayZ, rz = awayX;
        Vec3 face = main.face(1f);
        if (!onYou && dodgeEnd < 0) {
            // While he closes in, the body's hands rise toward his face and the view darkens.
            float in = Math.clamp((since - 6) / 16f, 0, 1);
            main.leanTarget = 10f + 30f * in;
            main.leanRate = 0.15f;
            main.headPitch = 10f + 15f * in;
            main.headJitter = (float) Math.sin(age * 0.9) * 12f * in;
            darkTarget = 0.3f;
            bodyPull(4, face.x + rx * 0.2, face.y - 0.25, face.z + rz * 0.2, 0.25 * in);
            bodyPull(5, face.x - rx * 0.2, face.y - 0.25, face.z - rz * 0.2, 0.25 * in);
            return;
        }
        if (dodgeEnd < 0) {
            // First tick on the body: pick when the arms go limp and shorten the scene.
            dodgeEnd = age;
            // nextInt(3) gives 0–2, so the limp starts 24, 32 or 40 ticks after settling.
            limpFrom = age + 8 * (3 + RANDOM.nextInt(3));
            // Math.min keeps this from ever lengthening the scene. The last 30 of the 80 ticks are
            // the fade.
            sceneLength = Math.min(sceneLength, age + 50 + 30);
        }
        main.goal = head.add(awayX * 0.55, 0, awayZ * 0.55);
        // c cycles 0–7 from dodgeEnd. Ticks 0–3 are the deep lunge (lean 88, pitch 60, strong
        // jitter) and ticks 4–7 ease back to 72 and 35.
        int c = (age - dodgeEnd) % 8;
        main.leanTarget = c < 4 ? 88f : 72f;
        main.leanRate = 0.5f;
        main.headPitch = c < 4 ? 60f : 35f;
        main.headJitter = (float) Math.sin(age * 2.3) * (c < 4 ? 28 : 12);
        main.arms(-1.25f, 0.2f, -1.25f, 0.2f);
        // Once every eight ticks he tears at the head.
        if (c == 3) {
            tear(head, main, true);
            redPulse = Math.max(redPulse, 0.7f);
            // Random camera kicks of up to ±4° pitch and ±5° yaw.
            kickPitch = (float) ((RANDOM.nextDouble() - 0.5) * 8);
            kickYaw = (float) ((RANDOM.nextDouble() - 0.5) * 10);
        }
        if (age < limpFrom) {
            // the body's hands still push at his face, weakening over time
            double t = (age - dodgeEnd) / (double) Math.max(1, limpFrom - dodgeEnd);
            double k = 0.30 * (1 - 0.6 * t);
            bodyPull(4, face.x + rx * 0.2, face.y - 0.25, face.z + rz * 0.2, k);
            bodyPull(5, face.x - rx * 0.2, face.y - 0.25, face.z - rz * 0.2, k);
        } else {
            // ---- the limp: the arms drop to the ground beside the shoulders
            double[][] fr = bodyFrame(1f);
            // When bodyFrame returns null, the horizontal side vector stands in.
            Vec3 right = fr == null ? new Vec3(rx, 0, rz) : new Vec3(fr[1][0], fr[1][1], fr[1][2]);
            // A point 25% of the way from the neck toward the hips.
            Vec3 sh = neck.lerp(point(0), 0.25);
            // The ground is sampled from 0.5 above that point, and the hands rest 0.07 above it.
            double gy = ground(sh.x, sh.y + 0.5, sh.z) + 0.07;
            // A small twitch on the beat after each tear.
            double twitch = (c == 4) ? 0.06 : 0.0;
            Vec3 limpR = sh.add(right.scale(0.62));
            Vec3 limpL = sh.subtract(right.scale(0.62));
            bodyPull(4, limpR.x, gy + twitch, limpR.z, 0.12);
            bodyPull(5, limpL.x, gy + twitch * 0.5, limpL.z, 0.12);
        }
        // Darkness grows by 1/70 per tick from 0.3 and reaches its 0.85 cap after about 38 ticks.
        darkTarget = Math.min(0.85f, 0.3f + (age - dodgeEnd) / 70f);
        // Fade to black over the last 30 ticks of the scene.
        if (age > sceneLength - 30) {
            blackTarget = 1f;
            blackRate = 0.12f;
        }
    }

    /**
     * One tick of the ending with dismemberment, driven by fixed ages: the right arm comes away at
     * 78, the left at 160, and the head is hauled from 205 and comes off at 246. The camera eases
     * toward each wound while the other walkers gather at the hips.
     */
    private static void dismembered(Minecraft mc) {
        Vec3 head = point(3), neck = point(1), hips = point(0);
        Vec3 handR = point(4), handL = point(5);
        double[][] frame = bodyFrame(1f);
        // Frame row 0 is used as the body's up and row 1 as its right. Without a frame, world up
        // and the side vector from the away direction stand in.
        Vec3 up = frame == null ? new Vec3(0, 1, 0) : new Vec3(frame[0][0], frame[0][1], frame[0][2]);
        Vec3 right = frame == null ? new Vec3(-awayZ, 0, awayX) : new Vec3(frame[1][0], frame[1][1], frame[1][2]);
        // Each shoulder sits 0.32 out from the neck and 0.12 down along the body's up.
        Vec3 shoulderR = neck.add(right.scale(0.32)).subtract(up.scale(0.12));
        Vec3 shoulderL = neck.subtract(right.scale(0.32)).subtract(up.scale(0.12));

        // The window runs past the rip at 78 so that he can recover and the stump can seep before
        // age 102.
        if (age < 102) {
            // ---- right arm first
            tearArm(4, handR, shoulderR, right, 78, true);
            // The camera aims 30% of the way from the hand toward his face.
            lookAt(handR.lerp(main.face(1f), 0.3), 0.10f);
        } else if (age < 184) {
            if (age == 102) toss();
            // The left arm's outward direction is the mirror of right.
            tearArm(5, handL, shoulderL, right.scale(-1), 160, false);
            // Look at him first, then toward the left hand.
            lookAt(age < 120 ? main.face(1f) : handL.lerp(main.face(1f), 0.3), 0.08f);
        } else {
            if (age == 184) toss();
            // ---- the head: he moves to the far side of it
            main.goal = head.add(-awayX * 0.85, 0, -awayZ * 0.85);
            main.faceAt = head;
            main.speed = 0.07;
            // Kneel over the head once there (or once time runs out).
            if (main.arrived || age > 205) {
                main.kneelTarget = headOff ? 0.3f : 1f;
                main.leanTarget = headOff ? 8f : 34f;
                main.leanRate = 0.12f;
            }
            if (age >= 205 && !headOff) {
                // He hauls the head up and away from the neck, harder as time goes on.
                double u = Math.clamp((age - 205) / 41.0, 0, 1);
                Vec3 h = main.hands();
                // The head target rises from 0.15 to 0.5 along up, then blends 30% toward his
                // hands.
                Vec3 to = head.add(up.scale(0.15 + u * 0.35)).lerp(h, 0.3);
                double j = (RANDOM.nextDouble() - 0.5) * 0.06 * u;
                bodyPull(3, to.x + j, to.y + j, to.z + j, 0.35);
                shake = Math.max(shake, (float) (0.3 + u * 1.2));
                darkTarget = (float) (0.2 + u * 0.55);
                // Every 6 ticks, between 2 and 6 drops as u grows.
                if (age % 6 == 0) gush(neck.lerp(head, 0.5), up, 2 + (int) (u * 4));
                if (age == 209 || age == 229) level.playLocalSound(head.x, head.y, head.z, PLAYER_PAIN, SoundSource.PLAYERS, 0.9f, 0.6f, false);
                // Fires at ages 205, 219 and 233, with volume rising from 0.8 toward 1.5 and pitch
                // falling toward 0.7.
                if ((age - 205) % 14 == 0) fx(neck, STRAIN, 0.8f + (float) u * 0.7f, 1.0f - (float) u * 0.3f);
            }
            // Runs once, at age 246. headCam and headCamOld start equal, so the head view opens
            // without a jump.
            if (age == 246) {
                headOff = true;
                inBody = false;
                headCamOld = head;
                headCam = head;
                // White flash, then greyscale.
                whiteOld = 1f;
                white = 1f;
                setGrey(true);
                shake = 2.5f;
                fx(neck, FLESH_TEAR, 1.5f, 0.75f);
                fx(neck, BONE_SNAP, 1.5f, 0.8f);
                fx(neck, BLOOD_GUSH, 1.2f, 0.9f);
                level.playLocalSound(head.x, head.y, head.z, HIT_PLAYER, SoundSource.HOSTILE, 1.0f, 0.5f, false);
                inHead(FLASHBACK, 1.0f, 1.0f);
                inHead(HEARTBEAT, 0.9f, 0.7f);
            }
            if (headOff) {
                // The camera rides in his hands with the head, looking back at the bleeding neck.
                headCam = headCam.lerp(main.hands().add(0, 0.15, 0), 0.25);
                gush(neck, up, 3);
                look(neck, 0.4f);
                // Two short flash cuts, then the fade to black.
                int t = age - 246;
                // t is ticks since the separation. flashCut is 1 for t 4–8, 2 for t 14–17 and 0
                // otherwise, and white is raised to at least 0.7 as each cut begins.
                flashCut = (t >= 4 && t < 9) ? 1 : (t >= 14 && t < 18) ? 2 : 0;
                if (t == 4 || t == 14) white = Math.max(white, 0.7f);
                // From t 24, at age 270, the fade to black runs at the faster rate.
                if (t >= 24) { blackTarget = 1f; blackRate = 0.35f; }
            } else if (age > 194) {
                lookAt(main.face(1f), 0.08f);
            }
        }

        // The held arm follows his hands during both arm phases until toss clears it.
        if (heldArm != null) {
            // Sway the held arm in his hands.
            Vec3 h = main.hands();
            placeProp(heldArm, h, main.zombie.yBodyRot);
            heldArm.armX = (float) Math.sin(age * 0.35) * 0.4f;
        }

        // The other walkers gather on either side of the body.
        for (Walker w : walkers) {
            // Only the walker at index 1 takes the +0.7 radian side. Every other walker except
            // main aims for the same -0.7 point, 1.8 blocks from the hips.
            if (w == main) continue;
            int i = walkers.indexOf(w);
            double a = Math.atan2(awayZ, awayX) + (i == 1 ? 0.7 : -0.7);
            w.goal = hips.add(Math.cos(a) * 1.8, 0, Math.sin(a) * 1.8);
            w.faceAt = hips;
            w.leanTarget = w.arrived ? 20f : 6f;
        }
        // This ramps up by 1/150 per tick from age 130 and caps at 0.5. Math.max keeps anything
        // stronger; at age 205 it outweighs the head haul's 0.2.
        if (age > 130 && !headOff) darkTarget = Math.max(darkTarget, Math.min(0.5f, (age - 130) / 150f));
    }

    /** The grip-and-tear on one arm. @param rip age at which it comes away. */
    private static void tearArm(int hand, Vec3 at, Vec3 shoulder, Vec3 outward, int rip, boolean first) {
        // The outward direction is flattened to horizontal. If it is nearly vertical (squared
        // length under 1e-4), the away-based side vector replaces it.
        Vec3 out = new Vec3(outward.x, 0, outward.z);
        if (out.lengthSqr() < 1e-4) out = new Vec3(-awayZ, 0, awayX);
        out = out.normalize();
        if (age < rip) {
            // Approach: stand just outside the shoulder, then kneel and pull.
            main.goal = shoulder.add(out.scale(1.25));
            main.faceAt = shoulder;
            main.speed = first ? 0.12 : 0.07;
            // Until he arrives he just walks there upright, and nothing is pulled.
            if (!main.arrived) { main.leanTarget = 8f; main.kneelTarget = 0f; return; } // still closing in
            main.kneelTarget = 1f;
            main.leanTarget = 26f;
            main.leanRate = 0.2f;
            // u ramps over the last 40 ticks before rip; rip 78 at age 58 gives 0.5.
            double u = Math.clamp((age - (rip - 40)) / 40.0, 0, 1);
            Vec3 h = main.hands();
            // The hand is pulled toward his grip with growing jitter, up and outward as the tear nears.
            double j = (RANDOM.nextDouble() - 0.5) * (0.05 + u * 0.15);
            Vec3 to = h.add(out.scale(u * 0.35)).add(0, u * 0.2, 0);
            bodyPull(hand, to.x + j, to.y + j, to.z - j, 0.45);
            shake = Math.max(shake, (float) (0.2 + u * 0.8));
            // Cries come 30 and 12 ticks before the rip; for the right arm that is ages 48 and 66.
            if (age == rip - 30 || age == rip - 12) level.playLocalSound(at.x, at.y, at.z, PLAYER_PAIN, SoundSource.PLAYERS, 0.8f, 0.9f, false);
            if (main.arrived && age % 16 == 0) fx(at, STRAIN, 0.6f + (float) u * 0.6f, 1.1f - (float) u * 0.2f);
            return;
        }
        // The rip tick runs once. It sets this arm's bit in gone and spawns the loose arm.
        if (age == rip) {
            gone |= (first ? 1 : 2);
            CutsceneClone arm = CutsceneClone.of(Minecraft.getInstance());
            // The id is assigned before the entity is added to the level.
            arm.setId(nextId--);
            arm.setSilent(true);
            arm.noPhysics = true;
            arm.setNoGravity(true);
            Vec3 h = main.hands();
            // Spawn so its shoulder-top meets the hands (the pivot sits 1.375 below it).
            arm.snapTo(h.x, h.y - 1.375, h.z, main.zombie.yBodyRot, 0);
            level.addEntity(arm);
            // The new arm is both the one in his hands and a tracked prop.
            heldArm = new Prop(arm, first);
            props.put(arm.getId(), heldArm);
            shake = 2.2f;
            redPulse = 1.0f;
            // Screen splats, sounds and a flinch toward the wound.
            BloodFx.screenSplat();
            BloodFx.screenSplat();
            level.playLocalSound(shoulder.x, shoulder.y, shoulder.z, HIT_PLAYER, SoundSource.HOSTILE, 1.2f, 0.6f, false);
            fx(shoulder, FLESH_TEAR, 1.4f, 0.9f);
            fx(shoulder, BONE_SNAP, 1.3f, 1.0f);
            fx(shoulder, BLOOD_GUSH, 1.0f, 1.0f);
            level.playLocalSound(shoulder.x, shoulder.y, shoulder.z, PLAYER_PAIN, SoundSource.PLAYERS, 1.0f, 0.7f, false);
            // For 6 ticks lookAt turns the view toward this shoulder.
            flinch = 6;
            flinchAt = shoulder;
        }
        // From the rip onward he stands and straightens.
        main.kneelTarget = 0f;
        main.leanTarget = 0f;
        main.headPitch = 0f;
        // The stump seeps while he recovers.
        if (age < rip + 24) gush(shoulder, out, 3);
    }

    /** Drop the held arm on the ground in front of him. */
    private static void toss() {
        // If no arm was taken, the toss calls at ages 102 and 184 do nothing.
        if (heldArm == null) return;
        double yaw = Math.toRadians(main.zombie.yBodyRot);
        // This is the forward vector from body yaw, in Minecraft's convention of (-sin, cos).
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double px = main.x + fx * 0.9, pz = main.z + fz * 0.9;
        heldArm.armX = -1.5707964f; // lay it flat
        // The arm lands 0.9 ahead of him, 0.12 above the sampled ground, turned 60° from his
        // facing.
        placeProp(heldArm, new Vec3(px, ground(px, main.y + 0.6, pz) + 0.12, pz), main.zombie.yBodyRot + 60f);
        fx(new Vec3(px, main.y, pz), SPLAT, 1.0f, 1.0f);
        heldArm = null;
    }

    // ---------- props ----------

    /** Place a loose arm so that its shoulder-top sits at the pivot. */
    private static void placeProp(Prop prop, Vec3 pivot, float yawDeg) {
        double yaw = Math.toRadians(yawDeg);
        // (rx, rz) is the negated (cos, sin) of the yaw. At yaw 0 it is (-1, 0), so a right arm at
        // side 0.3125 lands at pivot.x + 0.3125.
        double rx = -Math.cos(yaw), rz = -Math.sin(yaw);
        double side = prop.right ? 0.3125 : -0.3125; // the arm hangs on ITS own side of the torso
        // The entity origin goes 1.375 below the pivot, matching the offset used when the arm
        // spawns.
        Vec3 pos = new Vec3(pivot.x - rx * side, pivot.y - 1.375, pivot.z - rz * side);
        prop.entity.moveOrInterpolateTo(pos, yawDeg, 0f);
        // Body, previous-body and head yaw are all set alike so the arm shows no turning.
        prop.entity.yBodyRot = yawDeg;
        prop.entity.yBodyRotO = yawDeg;
        prop.entity.setYHeadRot(yawDeg);
    }

    /** Blood from a seam. */
    private static void gush(Vec3 at, Vec3 dir, int drops) {
        // Redstone-block break particles serve as the blood.
        BlockParticleOption blood = new BlockParticleOption(
                ParticleTypes.BLOCK,
                Blocks.REDSTONE_BLOCK.defaultBlockState());
        for (int i = 0; i < drops; i++) {
            // Each drop moves 0.12 along dir horizontally with up to ±0.05 jitter and rises at
            // 0.12–0.24; dir.y is not used.
            level.addParticle(blood,
                    at.x, at.y + 0.05, at.z,
                    dir.x * 0.12 + (RANDOM.nextDouble() - 0.5) * 0.1,
                    0.12 + RANDOM.nextDouble() * 0.12,
                    dir.z * 0.12 + (RANDOM.nextDouble() - 0.5) * 0.1);
        }
        // About one call in four adds a BloodFx spray.
        if (RANDOM.nextInt(4) == 0) BloodFx.spray(at);
    }

    /** Look toward a target with a flinch override while one is recent. */
    private static void lookAt(Vec3 want, float rate) {
        // While flinch is positive, the flinch point and a 0.2 rate replace the caller's target.
        if (flinch > 0 && flinchAt != null) { want = flinchAt; rate = 0.2f; }
        look(want, rate);
    }

    private static void setGrey(boolean on) {
        Minecraft mc = Minecraft.getInstance();
        // ScreenFx is only touched when a player exists and the state changes. An empty list
        // clears the base effects.
        if (mc.player != null && grey != on) {
            grey = on;
            ScreenFx.base(on ? List.of(TacticalMovement.id("grayscale_9")) : List.of());
        } else {
            // With no player, grey stays false even when on is true, so a later call can still
            // apply the effect.
            grey = on && mc.player != null;
        }
    }

}
