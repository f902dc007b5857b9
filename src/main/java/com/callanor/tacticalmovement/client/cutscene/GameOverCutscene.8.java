/*
 * Runs a first-person death cutscene on the client by changing shared static state on each call,
 * timed by age: the camera offset, eye height, roll, shake and screen-darkening targets, plus the
 * goals and poses of the walkers that close in. The lifted sequence waits until the main walker is
 * within reach. It then spawns a client-only clone of the player at the camera and attaches
 * hangPose to it through BodyRig, and plays a timed choke; the slammed kind hands off to slam
 * instead. placeHanger keeps the clone and its kick and limp values in step with the camera, and
 * hangPose builds the rendered pose from them with partial-tick interpolation. Both sequences end
 * by forcing the screen fully black, and removeHanger detaches and discards the clone.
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
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public final class GameOverCutscene {

    /**
     * Shared source for the camera jitter and the particle spread.
     */
    private static final Random RANDOM = new Random();

    private static final SoundEvent ATTACK       = mz("zombie_attack");
    private static final SoundEvent HIT_PLAYER   = mz("zombie_hit_player");
    private static final SoundEvent SPRINT       = mz("zombie_sprint");
    private static final SoundEvent PLAYER_PAIN  = mz("hurt");
    private static final SoundEvent FLESH_TEAR   = cs("flesh_tear");
    private static final SoundEvent BONE_SNAP    = cs("bone_snap");
    private static final SoundEvent BLOOD_GUSH   = cs("blood_gush");
    private static final SoundEvent SPLAT        = cs("splat");
    private static final SoundEvent PUNCH        = cs("punch");
    private static final SoundEvent BODY_FALL    = cs("body_fall");
    private static final SoundEvent STRAIN       = cs("strain");

    private enum Kind {
        PINNED(270), OVERWHELMED(225), DRAGGED(285), DISMEMBERED(286), BEATEN(250),
        AMBUSHED(180), LIFTED(245), SLAMMED(235), CHOKED(255), CRAWLING(380),
        TACKLED(250), MISSED(240);

        final int length;

        Kind(int length) {
            this.length = length;
        }
    }

    private static Kind kind;
    private static int age;

    private static ClientLevel level;

    private static double sx, sy, sz;      // death spot — the body lies here
    /**
     * Horizontal direction used as the fallback forward in hangPose; slam resets it to the unit
     * vector from the landing point toward the main walker.
     */
    private static double awayX, awayZ;
    private static RigBody body;

    private static final List<Walker> walkers = new ArrayList<>();
    private static Walker main;

    private static float kickYaw, kickPitch, roll, rollOld, rollTarget, shake, white;
    private static float redPulse, darkTarget;
    /**
     * All three are set to 1 together so the fade cannot interpolate in from an earlier value.
     */
    private static float black, blackOld, blackTarget;
    private static boolean debugView;

    /** Camera offset from the death spot. */
    private static double camDX, camDZ, camDXOld, camDZOld;
    /**
     * Height of the camera above sy; eyeHeightOld holds the previous value for partial-tick
     * interpolation in hangPose.
     */
    private static double eyeHeight, eyeHeightOld;
    private static Vec3 look;

    private static boolean knockedOut;
    /**
     * Stays negative until the grab happens, then holds the age of the grab; lifted uses this to
     * run its approach block only once.
     */
    private static int grabTick;
    private static int blackoutTick;

    /** Clone of the player, held up by the zombie. */
    private static CutsceneClone hanger;
    /**
     * hangKick scales how much the legs and hands swing, and hangLimp eases from 0 to 1 as the
     * clone goes limp.
     */
    private static float hangKick, hangLimp, hangLimpOld;

    private static void lifted(Minecraft mc) {
        Vec3 eyes = new Vec3(sx + camDX, sy + eyeHeight, sz + camDZ);
        for (Walker w : walkers) {
            if (w == main) {
                continue;
            }
            w.goal = new Vec3(sx, sy, sz);
            w.faceAt = eyes;
            w.leanTarget = 6f;
            double cx = w.x - sx;
            double cz = w.z - sz;
            // 6.25 is 2.5 squared, so any other walker within 2.5 blocks of the death spot stops
            // moving.
            if (cx * cx + cz * cz < 6.25) {
                w.speed = 0;
            }
        }

        if (grabTick < 0) {
            eyeHeight = 1.62 + Math.sin(age * 0.5) * 0.015;
            // Darkness creeps up over time; at age 40 the target is 0.12 + 0.06 = 0.18.
            darkTarget = 0.12f + age * 0.0015f;
            if (age < 60) {
                // For the first 60 ages the gaze swings around the away direction by up to 2.3
                // radians through 2.2 sine cycles, on a 6-block circle 1.3 above the ground.
                double a = Math.atan2(awayZ, awayX)
                        + Math.sin(age / 60.0 * Math.PI * 2.2) * 2.3;
                look(new Vec3(sx + Math.cos(a) * 6.0, sy + 1.3, sz + Math.sin(a) * 6.0), 0.15f);
            } else {
                look(main.face(1f), 0.1f);
            }
            // The main walker only starts to approach from age 30, with its arms raised.
            if (age >= 30) {
                main.goal = new Vec3(sx, sy, sz);
                main.faceAt = eyes;
                main.speed = 0.042;
                main.arms(-1.6f, 0.1f, -1.6f, 0.1f);
            }
            double gx = main.x - sx;
            double gz = main.z - sz;
            // wait until the zombie is close enough to grab, or give up waiting
            if (gx * gx + gz * gz > 0.7224999999999999 && age < 125) {
                return;
            }

            // This is reached at 0.85 blocks (0.7225 is 0.85 squared) or at age 125, whichever
            // comes first; grabTick is then non-negative, so this block never runs again.
            grabTick = age;
            hanger = CutsceneClone.of(mc);
            // nextId counts down, so each clone gets a new negative id.
            hanger.setId(nextId--);
            hanger.setSilent(true);
            // With no physics and no gravity, the clone stays exactly where placeHanger puts it.
            hanger.noPhysics = true;
            hanger.setNoGravity(true);
            hanger.snapTo(sx, sy, sz, 0f, 0f);
            level.addEntity(hanger);
            // The pose callback is keyed by the clone's id; removeHanger detaches it with the same
            // id.
            BodyRig.attach(hanger.getId(), GameOverCutscene::hangPose);
            hangKick = 0.5f;
            hangLimp = hangLimpOld = 0f;
            main.speed = 0;
            main.goal = new Vec3(main.x, main.y, main.z);

            shake = Math.max(shake, 1.2f);
            redPulse = 0.6f;
            Vec3 f = main.face(1f);
            level.playLocalSound(f.x, f.y, f.z, ATTACK, SoundSource.HOSTILE,
                    1.3f, 0.8f, false);
            level.playLocalSound(eyes.x, eyes.y, eyes.z, PLAYER_PAIN,
                    SoundSource.PLAYERS, 0.8f, 0.75f, false);
        }

        // Ticks since the grab; t is 0 on the grab call itself.
        int t = age - grabTick;
        Vec3 f = main.face(1f);
        double ex = main.x - sx;
        double ez = main.z - sz;
        // The floor of 0.001 avoids dividing by zero, so (is, js) is the unit direction from the
        // death spot to the main walker.
        double elen = Math.max(0.001, Math.sqrt(ex * ex + ez * ez));
        double is = ex / elen, js = ez / elen;
        double u, v;

        // SLAMMED shares the approach and the grab, then follows its own timeline.
        if (kind == Kind.SLAMMED) {
            slam(t, eyes, f, is, js, elen);
            return;
        }

        if (t < 96) {
            // Smoothstep over 50 ticks: at t = 25, u = 0.5, so the eye lifts by 0.3; from t = 50
            // the lift is the full 0.6 and the camera sits 0.3 toward the zombie.
            u = Math.clamp(t / 50.0, 0, 1);
            u = u * u * (3 - 2 * u);
            eyeHeight = 1.62 + u * 0.6 + Math.sin(age * 0.9) * 0.012;
            camDX = is * u * 0.3;
            camDZ = js * u * 0.3;
            main.arms(-1.75f - (float) u * 0.75f, 0.15f, -1.75f - (float) u * 0.75f, 0.15f);
            main.leanTarget = (float) (-8 * u);
            main.headPitch = (float) (-25 * u);
            look(f.add(0, -0.05, 0), 0.25f);
            shake = Math.max(shake, 0.35f + (float) u * 0.3f);
            // Every ninth age adds a random kick of up to ±2 in pitch and yaw.
            if (age % 9 == 0) {
                kickPitch += (float) ((RANDOM.nextDouble() - 0.5) * 4);
                kickYaw += (float) ((RANDOM.nextDouble() - 0.5) * 4);
            }
            if (t == 18 || t == 44) {
                level.playLocalSound(eyes.x, eyes.y, eyes.z, PLAYER_PAIN,
                        SoundSource.PLAYERS, 0.7f, 0.6f, false);
            }

            darkTarget = 0.25f + (float) u * 0.15f;
        }

        // Struggle phase: v runs linearly from 0 to 1 over 44 ticks and roll grows with v squared,
        // so at t = 74, v = 0.5 and rollTarget is 18.75.
        if (t >= 52 && t < 96) {
            v = (t - 52) / 44.0;
            rollTarget = (float) (75 * v * v);
            darkTarget = 0.40f + (float) v * 0.35f;
            redPulse = Math.max(redPulse, (float) v * 0.4f);
            shake = Math.max(shake, 0.5f + (float) v * 1.2f);
            eyeHeight += v * 0.12;
            // The strain sound plays at t = 52, 64, 76 and 88, louder and lower as v grows.
            if ((t - 52) % 12 == 0) {
                fx(eyes.add(0, -0.3, 0), STRAIN, 0.9f + (float) v * 0.6f, 1.0f - (float) v * 0.3f);
            }
            if (t == 76) {
                level.playLocalSound(eyes.x, eyes.y, eyes.z, PLAYER_PAIN,
                        SoundSource.PLAYERS, 0.9f, 0.5f, false);
            }
        }
        // Only at t = 96 does the neck break: sounds and blood, a large roll and shake, and
        // knockedOut, which makes placeHanger lower the kick.
        if (t == 96) {

            Vec3 neck = eyes.add(0, -0.35, 0);
            fx(neck, BONE_SNAP, 1.6f, 0.75f);
            fx(neck, FLESH_TEAR, 1.5f, 0.8f);
            fx(neck, BLOOD_GUSH, 1.3f, 0.9f);
            fx(neck, PUNCH, 1.2f, 0.5f);
            level.playLocalSound(f.x, f.y, f.z, ATTACK, SoundSource.HOSTILE, 1.3f, 0.7f, false);
            for (int i = 0; i < 4; i++) {
                // Four gush calls, all pointing straight up.
                gush(neck, new Vec3(0, 1, 0), 6);
            }
            rollTarget = 160;
            roll += 40;
            shake = 3.0f;
            redPulse = 1f;
            blackoutTick = age;
            knockedOut = true;
        }
        // After the break the eye keeps rising by 0.04 per call, and from t = 109 the screen is
        // forced black.
        if (t > 96) {
            eyeHeight += 0.04;
            if (t > 108) {
                blackTarget = 1f;
                blackOld = 1f;
                black = 1f;
            }
        }
    }

    private static int nextId = -3_000_000;

    /** Keeps the clone just in front of the camera, turned toward the zombie, and eases its kicking and going limp. */
    private static void placeHanger() {
        double cx = sx + camDX;
        double cy = sy + eyeHeight;
        double cz = sz + camDZ;
        double hx = main.x - cx;
        double hz = main.z - cz;
        double hlen = Math.max(0.001, Math.sqrt(hx * hx + hz * hz));
        // Yaw in degrees from atan2(-dx, dz); a zombie due +z of the camera gives yaw 0.
        float yaw = (float) Math.toDegrees(Math.atan2(-hx, hz));
        // The previous position is stored before setPos, so rendering can interpolate between the
        // two placements.
        hanger.xo = hanger.getX();
        hanger.yo = hanger.getY();
        hanger.zo = hanger.getZ();
        // Feet sit 1.62 below the camera, and the body sits 0.08 behind it, away from the zombie.
        hanger.setPos(cx - hx / hlen * 0.08, cy - 1.62, cz - hz / hlen * 0.08);
        hanger.yBodyRotO = hanger.yBodyRot;
        hanger.yBodyRot = yaw;
        hanger.setYRot(yaw);
        hanger.setYHeadRot(yaw);
        hangLimpOld = hangLimp;
        if (kind == Kind.LIFTED && grabTick >= 0) {
            int t = age - grabTick;
            // The limp target goes from 0 at t = 60 to 1 at t = 96, and hangLimp closes 15% of the
            // gap on each call.
            float want = (float) Math.clamp((t - 52 - 8) / 36.0, 0, 1);
            hangLimp += (want - hangLimp) * 0.15f;
        }

        // Kicking eases toward 0.5 while conscious and 0.08 once knocked out, scaled down by
        // limpness; for example, limp 0.5 while conscious gives a target of 0.25.
        float targetKick = knockedOut ? 0.08f : 0.5f;
        hangKick += ((targetKick * (1f - hangLimp)) - hangKick) * 0.2f;
    }

    private static BodyRig.Pose hangPose(float pt) {
        BodyRig.Pose p = new BodyRig.Pose();

        Vec3 eyes = new Vec3(sx + Mth.lerp(pt, camDXOld, camDX),
                sy + Mth.lerp(pt, eyeHeightOld, eyeHeight),
                sz + Mth.lerp(pt, camDZOld, camDZ));
        // Without a main walker, the clone faces the away direction.
        Vec3 to = main == null ? eyes.add(awayX, 0, awayZ) : main.face(pt);
        Vec3 fwd = new Vec3(to.x - eyes.x, 0, to.z - eyes.z);
        // A near-zero horizontal vector would normalize badly, so the away direction is used
        // instead.
        fwd = fwd.lengthSqr() < 1.0e-6 ? new Vec3(awayX, 0, awayZ) : fwd.normalize();
        p.up = new Vec3(0, 1, 0);
        p.front = fwd;
        Vec3 shoulder = eyes.subtract(0, 0.27, 0).subtract(fwd.scale(0.08));
        p.pelvis = shoulder.subtract(0, 0.75, 0);
        p.headPitch = -0.35f;
        // The head is drawn only in debugView.
        p.hideHead = !debugView;
        Vec3 right = p.right();
        float t = age + pt;
        float kick = hangKick;
        float limp = Mth.lerp(pt, hangLimpOld, hangLimp);

        // The grip point drops by up to 0.22 as limp reaches 0.5, then stays there.
        Vec3 grip = shoulder.add(fwd.scale(0.3)).add(0, -0.05 - 0.22 * Math.min(1.0, limp * 2f), 0);
        double sway = Math.sin(t * 1.1) * 0.04 * kick;
        Vec3 handHang = grip.add(right.scale(0.12 + sway)).add(0, Math.sin(t * 0.9) * 0.05 * kick, 0);
        Vec3 handLimp = grip.subtract(right.scale(0.12 - sway)).add(0, Math.cos(t * 0.9) * 0.05 * kick, 0);
        // Maps limp 0.45..1 onto a smoothstep; limp 0.725 gives 0.5 before easing and g = 0.5
        // after it.
        double g = Math.clamp((limp - 0.45) / 0.55, 0, 1);
        g = g * g * (3 - 2 * g);

        Vec3 limpR = shoulder.add(right.scale(0.42)).subtract(0, 0.72, 0).add(fwd.scale(0.04));
        Vec3 limpL = shoulder.subtract(right.scale(0.42)).subtract(0, 0.72, 0).add(fwd.scale(0.04));
        // The arm wobble is zero at both ends of the blend and largest in between.
        double wgl = Math.sin(t * 0.5) * 0.06 * g * (1 - g * 0.5);
        p.handR = handHang.lerp(limpR, g).add(fwd.scale(wgl));
        p.handL = handLimp.lerp(limpL, g).add(fwd.scale(-wgl));
        // Elbow hints move from out-and-down toward pointing backward as the arms go limp.
        p.elbowR = right.add(new Vec3(0, -1, 0)).lerp(fwd.scale(-1), g);
        p.elbowL = right.scale(-1).add(new Vec3(0, -1, 0)).lerp(fwd.scale(-1), g);

        // The two legs are half a cycle apart; pull keeps only the positive half of the sine, so
        // with kick 0.5 a foot rises up to 0.35 and reaches forward up to 0.30.
        for (int f = 0; f < 2; f++) {
            double pull = Math.max(0, Math.sin(t * 0.45 + f * Math.PI)) * kick * 2.0;
            Vec3 h = p.pelvis.add(right.scale(f == 0 ? 0.125 : -0.125));
            Vec3 foot = h.subtract(0, 0.74 - 0.35 * pull, 0).add(fwd.scale(0.30 * pull));
            if (f == 0) {
                p.footR = foot;
            } else {
                p.footL = foot;
            }
        }
        return p;
    }

    /**
     * A null level skips removing the entity but still detaches the pose and clears the field.
     */
    private static void removeHanger() {
        if (hanger != null) {
            BodyRig.detach(hanger.getId());
        }
        if (hanger != null && level != null) {
            level.removeEntity(hanger.getId(), Entity.RemovalReason.DISCARDED);
        }
        hanger = null;
    }

    /**
     * bx, bz is the unit direction from the death spot to the zombie, and gap is the distance
     * between them.
     */
    private static void slam(int t, Vec3 eyes, Vec3 f, double bx, double bz, double gap) {
        double u, v;
        // Lift phase: u eases over 40 ticks, then v eases over ticks 40 to 62.
        if (t < 70) {
            u = Math.clamp(t / 40.0, 0, 1);
            u = u * u * (3 - 2 * u);
            v = Math.clamp((t - 40) / 22.0, 0, 1);
            v = v * v * (3 - 2 * v);
            eyeHeight = 1.62 + u * 0.45 + v * 0.15 + Math.sin(age * 0.9) * 0.012;

            // The camera moves toward the zombie until it is 0.75 away; a gap of 1.0 gives a push
            // of 0.25 × u.
            double push = Math.max(0, gap - 0.75) * u;
            if (push < 0) {
                push = 0;
            }
            camDX = bx * push;
            camDZ = bz * push;
            float arms = -1.75f - (float) u * 0.45f - (float) v * 0.15f;
            main.arms(arms, 0.15f, arms, 0.15f);
            main.leanTarget = (float) (-4 * u - 6 * v);
            main.headPitch = (float) (-20 * u - 10 * v);
            look(f.add(0, -0.1, 0), 0.25f);
            rollTarget = (float) Math.sin(age * 0.15) * 4f * (float) v;
            darkTarget = 0.25f + (float) (u * 0.10 + v * 0.15);
            shake = Math.max(shake, 0.35f + (float) (u * 0.3 + v * 0.5));
            if (age % 9 == 0) {
                kickPitch += (float) ((RANDOM.nextDouble() - 0.5) * 4);
                kickYaw += (float) ((RANDOM.nextDouble() - 0.5) * 4);
            }
            if (t == 18) {
                level.playLocalSound(eyes.x, eyes.y, eyes.z, PLAYER_PAIN,
                        SoundSource.PLAYERS, 0.7f, 0.6f, false);
            }

            if (t == 44) {
                level.playLocalSound(f.x, f.y, f.z, ATTACK, SoundSource.HOSTILE,
                        1.4f, 0.65f, false);
                level.playLocalSound(f.x, f.y, f.z, SPRINT, SoundSource.HOSTILE,
                        0.9f, 0.7f, false);
            }
            if (t >= 62) {
                shake = Math.max(shake, 1.1f);
            }
        } else {

            // The landing point lies 2.45 from the zombie along the line back toward the death
            // spot, and the new death spot lies 0.85 from it.
            double zx = main.x - bx * 2.45;
            double zz = main.z - bz * 2.45;
            double zy = ground(zx, sy + 1.0, zz);
            double slx = main.x - bx * 0.85;
            double slz = main.z - bz * 0.85;
            // The 7-tick throw uses c = progress squared, so it speeds up; the arc adds up to 0.35
            // of height halfway through.
            if (t < 77) {

                double c = (t - 70) / 7.0;
                c = c * c;
                double s0 = Math.max(0, gap - 0.75);
                double ax = bx * s0, az = bz * s0;
                double lx = zx - sx, lz = zz - sz;
                camDX = Mth.lerp(c, ax, lx);
                camDZ = Mth.lerp(c, az, lz);
                // 2.22 matches the eye height at the end of the lift: 1.62 + 0.45 + 0.15.
                double h0 = 2.22;
                eyeHeight = Mth.lerp(c, h0, zy - sy + 0.18) + Math.sin(c * Math.PI) * 0.35;
                main.arms(-0.7f, 0.6f, -0.7f, 0.6f);
                main.leanTarget = 45f;
                main.leanRate = 0.6f;
                main.headPitch = 40f;
                look(new Vec3(zx - bx * 1.5, zy - 0.3, zz - bz * 1.5), 0.5f);
                rollTarget = -25f;
                shake = Math.max(shake, 1.5f);
                if (t == 70) {
                    level.playLocalSound(f.x, f.y, f.z, ATTACK, SoundSource.HOSTILE,
                            1.4f, 0.6f, false);
                }
            } else {
                if (t == 77) {

                    // Impact, on t = 77 only: sounds, 25 redstone-block particles, two screen
                    // splats and knockedOut.
                    Vec3 hit = new Vec3(zx, zy + 0.2, zz);
                    fx(hit, BODY_FALL, 1.8f, 0.6f);
                    fx(hit, PUNCH, 1.6f, 0.45f);
                    fx(hit, BONE_SNAP, 1.5f, 0.7f);
                    fx(hit, SPLAT, 1.2f, 0.7f);
                    level.playLocalSound(hit.x, hit.y, hit.z, HIT_PLAYER,
                            SoundSource.HOSTILE, 1.3f, 0.6f, false);
                    BlockParticleOption chunks = new BlockParticleOption(
                            ParticleTypes.BLOCK, Blocks.REDSTONE_BLOCK.defaultBlockState());
                    for (int i = 0; i < 25; i++) {
                        level.addParticle(chunks,
                                hit.x + (RANDOM.nextDouble() - 0.5) * 0.6,
                                hit.y,
                                hit.z + (RANDOM.nextDouble() - 0.5) * 0.6,
                                (RANDOM.nextDouble() - 0.5) * 0.4,
                                0.15 + RANDOM.nextDouble() * 0.25,
                                (RANDOM.nextDouble() - 0.5) * 0.4);
                    }
                    BloodFx.screenSplat();
                    BloodFx.screenSplat();

                    kickPitch = 18f;
                    roll -= 25f;
                    shake = 4.0f;
                    redPulse = 1f;
                    white = Math.max(white, 0.6f);
                    blackoutTick = age;
                    knockedOut = true;

                    // The clone is discarded at impact, and the body is then laid down at the new
                    // spot.
                    removeHanger();
                    double ax = main.x - zx;
                    double az = main.z - zz;
                    double alen = Math.sqrt(ax * ax + az * az);
                    // The away direction is kept unchanged when the landing point coincides with
                    // the zombie.
                    if (alen > 0.001) {
                        awayX = ax / alen;
                        awayZ = az / alen;
                    }

                    sx = slx;
                    sy = ground(slx, sy + 1.0, slz);
                    sz = slz;
                    // The old offsets are zeroed too, so the camera jumps to the new death spot
                    // instead of interpolating across.
                    camDXOld = camDZOld = camDX = camDZ = 0;
                    fallBody(Minecraft.getInstance(), 0);
                    body.layDown();

                    // All three roll values are zeroed together so the view does not roll back
                    // from the throw angle.
                    rollTarget = rollOld = roll = 0f;
                    look(main.face(1f), 0f);
                    main.arms(-0.35f, 0.3f, -0.35f, 0.3f);
                    main.leanTarget = 25f;
                    main.leanRate = 0.3f;
                    main.headPitch = 45f;
                }
                // From t = 90 the screen is forced fully black.
                if (t > 89) {
                    blackTarget = 1f;
                    blackOld = 1f;
                    black = 1f;
                }
            }
        }
    }

}
