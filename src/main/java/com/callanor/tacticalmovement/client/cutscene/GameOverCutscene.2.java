/*
 * Runs a client-side game-over cutscene in which spawned zombies close in on the spot where the
 * player fell. start stops any running scene, then picks a scene kind (the forced one if set, else
 * at random). It grounds the scene centre, scores sixteen compass directions to choose where the
 * attackers come from, resets every piece of scene state, and spawns the zombies, a fallen or
 * crawling body, or a sword, depending on the kind. All state is static and shared, so only one
 * scene exists at a time. stop removes every spawned entity, rig attachment, prop and head sound,
 * and puts the camera type back.
 */
package com.callanor.tacticalmovement.client.cutscene;
import com.callanor.tacticalmovement.client.cutscene.body.BodyRig;
import com.callanor.tacticalmovement.client.cutscene.body.RigBody;
import com.callanor.tacticalmovement.network.GameOverPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.phys.Vec3;

public final class GameOverCutscene {
    /**
     * Shared by the kind choice, the direction jitter and the randomised crowd angles, distances,
     * speeds and start ticks.
     */
    private static final Random RANDOM = new Random();
    private static final SoundEvent BODY_FALL = cs("body_fall");
    private static final SoundEvent DREAD = cs("dread");
    /**
     * stop halts every sound in this list and then empties it.
     */
    private static final List<SoundInstance> HEAD_SOUNDS = new ArrayList<>();
    private static int nextBeat;
    private static boolean active;
    private static Kind kind;
    /**
     * When non-null, start uses this kind instead of a random one.
     */
    private static Kind forced;
    private static int age;
    private static int rounds;
    private static ClientLevel level;
    /**
     * Scene centre: x and z come from the payload, and y comes from ground().
     */
    private static double sx;
    private static double sy;
    private static double sz;
    /**
     * Unit horizontal direction from the centre toward where the attackers start; start sets it
     * from the best-scoring of sixteen directions.
     */
    private static double awayX;
    private static double awayZ;
    /**
     * Integer.MIN_VALUE marks that no fallen body exists; fallBody sets it and stop puts it back.
     */
    private static int bodyId = Integer.MIN_VALUE;
    private static RigBody body;
    /**
     * walkers and byId hold the same walkers; spawn adds to both and stop clears both.
     */
    private static final List<Walker> walkers = new ArrayList<>();
    private static final Map<Integer, Walker> byId = new HashMap<>();
    private static Walker main;
    private static Walker armR;
    private static Walker armL;
    private static Walker legs;
    private static Walker last;
    /**
     * Each entity spawned here takes the current value and moves it one lower, so ids run
     * -3000000, -3000001 and so on.
     */
    private static int nextId = -3000000;
    private static int gone;
    private static final Map<Integer, Prop> props = new HashMap<>();
    private static Prop heldArm;
    private static boolean headOff;
    private static Vec3 headCam;
    private static Vec3 headCamOld;
    private static int flashCut;
    private static float white;
    private static float whiteOld;
    private static int nextPunch;
    private static int punchHand;
    private static int blink;
    private static float swell;
    private static int impactTick = -100;
    private static float kickYaw;
    private static float kickYawOld;
    private static float kickPitch;
    private static float kickPitchOld;
    private static int chokeStart;
    private static int staticOutTick;
    private static float staticLevel;
    private static float staticTarget;
    private static Vec3 crawlDir;
    private static Vec3 crawlSide;
    private static Vec3 crawlOrigin;
    private static CutsceneClone crawler;
    private static double crawlDist;
    private static double crawlStride;
    private static int crawlStart;
    private static int crawlPeriod;
    private static int legTick;
    private static int armTick;
    private static int leaveTick;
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
    private static int grabTick;
    private static int blackoutTick;
    private static double camDX;
    private static double camDZ;
    private static double camDXOld;
    private static double camDZOld;
    private static Vec3 glance;
    private static int hitTick;
    private static int windStart;
    private static double flyDist;
    private static boolean knockedOut;
    private static double eyeHeight;
    private static double eyeHeightOld;
    private static boolean inBody;
    private static Vec3 look;
    private static Vec3 lookOld;
    private static float roll;
    private static float rollOld;
    private static float rollTarget;
    private static float shake;
    private static Vec3 flinchAt;
    private static int flinch;
    private static int lastPain = -100;
    private static float redPulse;
    private static float dark;
    private static float darkOld;
    private static float darkTarget;
    private static float darkRate = 0.1F;
    private static float black;
    private static float blackOld;
    private static float blackTarget;
    private static float blackRate = 0.2F;
    private static CameraType cameraBefore;
    private static Vec3 fallFrom;
    /**
     * Holds 200 until start copies the chosen kind's length into it.
     */
    private static int sceneLength = 200;
    private static int swingTick = -1;
    private static int dodgeEnd = -1;
    private static int limpFrom = -1;
    private static int overTick;
    private static int dragBiteFrom = -1;
    private static int dragBiteAt = -1;

    // Each kind of scene with its length in ticks.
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

        /**
         * Copied into sceneLength by start.
         */
        final int length;

        Kind(int length) {
            this.length = length;
        }
    }

    private static void start(Minecraft mc, GameOverPayload p) {
        stop();
        // stop has already run by this point, so with no level or player nothing stays active.
        if (mc.level == null || mc.player == null) return;
        level = mc.level;
        active = true;
        age = 0;
        rounds = p.rounds();
        // Picks a uniform random index over all twelve kinds.
        kind = forced != null ? forced : Kind.values()[RANDOM.nextInt(Kind.values().length)];
        sceneLength = kind.length;
        sx = p.x();
        sz = p.z();
        // ground() is probed from half a block above the payload's y.
        sy = ground(sx, p.y() + 0.5, sz);
        findOpenSpot();
        // start resets these fields itself, even though stop also clears many of them, so each
        // scene begins from known values.
        main = armR = armL = legs = last = null;
        gone = 0;
        heldArm = null;
        headOff = false;
        headCam = headCamOld = null;
        flashCut = 0;
        white = whiteOld = 0.0F;
        blink = 0;
        punchHand = nextPunch = 0;
        swell = 0.0F;
        impactTick = -100;
        glance = null;
        grabTick = -1;
        blackoutTick = -1000;
        chokeStart = -1;
        overTick = -1;
        legTick = armTick = leaveTick = -1;
        legBroken = armBroken = false;
        heldHand = heldHandOld = heldFoot = heldFootOld = null;
        weak = 0.0F;
        lookBack = lookBackOld = 0.0F;
        staticOutTick = -1000;
        staticLevel = staticTarget = 0.0F;
        camDX = camDZ = camDXOld = camDZOld = 0.0;
        hitTick = -1;
        windStart = 0;
        flyDist = 0.0;
        knockedOut = false;
        kickYaw = kickYawOld = kickPitch = kickPitchOld = 0.0F;
        flinch = 0;
        flinchAt = null;
        lastPain = -100;
        redPulse = 0.0F;
        roll = rollOld = rollTarget = shake = 0.0F;
        dark = darkOld = darkTarget = 0.0F;
        black = blackOld = blackTarget = 0.0F;
        darkRate = 0.1F;
        blackRate = 0.2F;
        inBody = false;
        eyeHeight = eyeHeightOld = 1.62;
        // Turns the payload yaw in degrees into a forward vector (-sin, cos); for example, yaw 0
        // gives (0, 1), facing +z.
        double yaw = Math.toRadians(p.yaw());
        double fx = -Math.sin(yaw);
        double fz = Math.cos(yaw);
        double best = -1.0;
        // Pick the direction the attackers come from: open space that way, room behind, near where the player faced.
        for (int i = 0; i < 16; i++) {
            double a = Math.PI * i / 8.0;
            double ddx = -Math.sin(a);
            double ddz = Math.cos(a);
            // Kinds that throw the player score the space behind with flyRoom weighted by 1.5; the
            // others use room within 2.5 blocks weighted by 1.2.
            boolean thrown = kind == Kind.AMBUSHED || kind == Kind.CRAWLING || kind == Kind.TACKLED;
            // The facing term adds up to +1.2 for the direction the player faced and -1.2 for the
            // opposite one. Up to 0.4 of jitter varies the choice, and because the test is strict,
            // a tie keeps the earlier direction.
            double score = room(ddx, ddz, 8.0)
                    + (thrown ? flyRoom(-ddx, -ddz) * 1.5 : room(-ddx, -ddz, 2.5) * 1.2)
                    + (ddx * fx + ddz * fz) * 1.2
                    + RANDOM.nextDouble() * 0.4;
            if (score > best) {
                best = score;
                awayX = ddx;
                awayZ = ddz;
            }
        }
        // Initial look point: six blocks toward the attackers and 1.5 above the ground.
        look = lookOld = new Vec3(sx + awayX * 6.0, sy + 1.5, sz + awayZ * 6.0);
        // (px, pz) is the away direction turned a quarter turn; for example, away (0, 1) gives
        // (-1, 0). Side offsets below use it.
        double px = -awayZ;
        double pz = awayX;
        switch (kind) {
            case PINNED -> {
                fallBody(mc, 0.075);
                // spawn normalises its direction, so 0.6 of away plus the full side vector puts
                // this walker off to one side of the attack line.
                armR = spawn(awayX * 0.6 + px, awayZ * 0.6 + pz, 6.0);
                armR.speed = 0.14;
                armL = spawn(awayX * 0.6 - px, awayZ * 0.6 - pz, 8.0);
                // The three later walkers wait until ticks 60, 95 and 150. Each arrives more
                // slowly than the last.
                armL.startTick = 60; armL.speed = 0.10;
                legs = spawn(awayX, awayZ, 9.0);
                legs.startTick = 95; legs.speed = 0.10;
                last = spawn(-awayX + px * 0.4, -awayZ + pz * 0.4, 6.0);
                last.startTick = 150; last.speed = 0.07;
            }
            case OVERWHELMED -> {
                eyeHeight = eyeHeightOld = 1.0;
                for (int i = 0; i < 13; i++) {
                    // Angles start opposite the away direction and step about 0.4833 rad with a
                    // half-step offset. Thirteen such steps add up to about 2π, so the crowd rings
                    // the player, each angle jittered by up to ±0.15 rad.
                    double a = Math.atan2(awayZ, awayX) + Math.PI + (i + 0.5) * 0.483321946706122
                            + (RANDOM.nextDouble() - 0.5) * 0.3;
                    Walker w = spawn(Math.cos(a), Math.sin(a), 6.5 + RANDOM.nextDouble() * 5.0);
                    w.speed = 0.022 + RANDOM.nextDouble() * 0.012;
                    w.startTick = RANDOM.nextInt(20);
                }
                main = spawn(awayX, awayZ, 9.0);
                // With speed 0 the main walker stays where it spawned.
                main.speed = 0.0;
            }
            case DRAGGED -> {
                // Cleared here because they belong only to this kind.
                dragBiteAt = -1;
                dragBiteFrom = -1;
                main = spawn(awayX, awayZ, 4.0);
                main.speed = 0.055;
                for (int i = 0; i < 3; i++) {
                    // The three followers stand at 9, 11 and 13 blocks, shifted -0.5, 0 and +0.5
                    // on both axes, and all start at tick 70.
                    Walker w = spawn(awayX + (i - 1) * 0.5, awayZ + (i - 1) * 0.5, 9 + i * 2);
                    w.startTick = 70;
                    w.speed = 0.045;
                }
            }
            case DISMEMBERED -> {
                fallBody(mc, 0.075);
                main = spawn(awayX * 0.5 + px, awayZ * 0.5 + pz, 5.0);
                main.speed = 0.12;
                for (int i = 0; i < 2; i++) {
                    Walker w = spawn(awayX + (i == 0 ? px : -px) * 0.5, awayZ + (i == 0 ? pz : -pz) * 0.5, 10.0);
                    w.startTick = 60 + i * 40;
                    w.speed = 0.04;
                }
            }
            case BEATEN -> {
                main = spawn(awayX, awayZ, 3.4);
                main.speed = 0.10;
                for (int i = 0; i < 2; i++) {
                    Walker w = spawn(awayX + (i == 0 ? px : -px) * 0.8, awayZ + (i == 0 ? pz : -pz) * 0.8, 11.0);
                    w.startTick = 70 + i * 30;
                    w.speed = 0.03;
                }
            }
            case AMBUSHED -> {
                main = spawn(awayX, awayZ, 13.0);
                main.speed = 0.0;
            }
            case LIFTED, SLAMMED -> {
                double start = Math.atan2(awayZ, awayX);
                for (int i = 0; i < 11; i++) {
                    // Angles run from about start+0.79 to start+5.50 rad, leaving a gap of roughly
                    // a quarter turn centred on the away direction. The main walker stands in that
                    // gap at 4.6 blocks.
                    double a = start + 0.55 + (i + 0.5) * 0.4711986642890533
                            + (RANDOM.nextDouble() - 0.5) * 0.2;
                    double ca = Math.cos(a);
                    double sa = Math.sin(a);
                    Walker w = spawn(ca, sa, 6.0 + RANDOM.nextDouble() * 4.0);
                    w.speed = 0.03 + RANDOM.nextDouble() * 0.015;
                    w.startTick = RANDOM.nextInt(20);
                }
                main = spawn(awayX, awayZ, 4.6);
                main.speed = 0.0;
            }
            case CHOKED -> {
                main = spawn(awayX, awayZ, 3.2);
                main.speed = 0.07;
                for (int i = 0; i < 2; i++) {
                    Walker w = spawn(awayX + (i == 0 ? px : -px) * 0.9, awayZ + (i == 0 ? pz : -pz) * 0.9, 11.0);
                    w.startTick = 90 + i * 25;
                    w.speed = 0.03;
                }
            }
            case CRAWLING -> {
                // The crawl heads away from the attackers, and crawlSide is the negated side
                // vector.
                crawlDir = new Vec3(-awayX, 0, -awayZ);
                crawlSide = new Vec3(awayZ, 0, -awayX);
                crawlOrigin = new Vec3(sx, sy, sz);
                crawlStride = 0;
                crawlDist = 0;
                // crawlStart begins one full period (26 ticks) before tick 0.
                crawlPeriod = 26;
                crawlStart = -26;
                crawlRight = false;
                // Hands are planted 0.85 ahead of the origin and 0.3 to each side. The left one
                // sits a further 0.15 ahead, so the two hands start staggered.
                Vec3 shoulder = crawlOrigin.add(crawlDir.scale(0.85));
                plantR = fromR = onGround(shoulder.add(crawlSide.scale(0.3)));
                plantL = fromL = onGround(shoulder.subtract(crawlSide.scale(0.3)).add(crawlDir.scale(0.15)));
                // The player clone has no physics and no gravity, and its pose comes from
                // crawlPose through BodyRig.
                crawler = CutsceneClone.of(mc);
                crawler.setId(nextId--);
                crawler.setSilent(true);
                crawler.noPhysics = true;
                crawler.setNoGravity(true);
                crawler.snapTo(sx, sy, sz, 0, 0);
                level.addEntity(crawler);
                BodyRig.attach(crawler.getId(), GameOverCutscene::crawlPose);
                inBody = true;
                // The look point sits six blocks along the crawl direction at ground height, away
                // from the attackers.
                look = lookOld = new Vec3(sx - awayX * 6.0, sy, sz - awayZ * 6.0);
                main = spawn(awayX, awayZ, 4.0);
                main.speed = 0;
            }
            case TACKLED -> {
                crawlDir = new Vec3(-awayX, 0, -awayZ);
                crawlSide = new Vec3(awayZ, 0, -awayX);
                // Throw distance is the room behind minus 2.6, kept between 0.8 and 6. For
                // example, room 5 gives 2.4, room 2 gives 0.8 and room 10 gives 6.
                flyDist = Math.clamp(flyRoom(-awayX, -awayZ) - 2.6, 0.8, 6.0);
                look = lookOld = new Vec3(sx - awayX * 8.0, sy + 1.3, sz - awayZ * 8.0);
                eyeHeight = eyeHeightOld = 1.55;
                fallFrom = null;
                main = spawn(awayX, awayZ, 6.5);
                main.speed = 0;
                Walker w = spawn(awayX + px * 0.4, awayZ + pz * 0.4, 12.0);
                w.startTick = 95;
                w.speed = 0.045;
            }
            case MISSED -> {
                // Reset here because start's common reset leaves these three alone.
                limpFrom = -1;
                dodgeEnd = -1;
                swingTick = -1;
                main = spawn(awayX, awayZ, 6.5);
                main.speed = 0;
                Walker w = spawn(awayX - px * 0.6, awayZ - pz * 0.6, 12.0);
                w.startTick = 110;
                w.speed = 0.045;
                // stop calls takeSword first thing.
                giveSword(mc);
            }
        }
        // The hurt sound plays at chest height with pitch 0.75.
        level.playLocalSound(sx, sy + 1.0, sz, SoundEvents.PLAYER_HURT, SoundSource.PLAYERS,
                1.0f, 0.75f, false);
        nextBeat = 0;
        inHead(DREAD, 0.9f, 1.0f);
    }

    public static void stop() {
        // Steps that touch the world run only when a level is stored; level is cleared last so the
        // removals before it can still use it.
        takeSword();
        if (cameraBefore != null) {
            Minecraft.getInstance().options.setCameraType(cameraBefore);
            cameraBefore = null;
        }
        removeHanger();
        if (crawler != null) {
            // The crawler is detached from BodyRig before its entity is discarded.
            BodyRig.detach(crawler.getId());
            if (level != null) {
                level.removeEntity(crawler.getId(), Entity.RemovalReason.DISCARDED);
            }
            crawler = null;
        }
        active = false;
        for (SoundInstance s : HEAD_SOUNDS) Minecraft.getInstance().getSoundManager().stop(s);
        HEAD_SOUNDS.clear();
        if (level != null) {
            for (Walker w : walkers) {
                // Each walker's pose source is detached before its zombie is discarded.
                BodyRig.detach(w.zombie.getId());
                level.removeEntity(w.zombie.getId(), Entity.RemovalReason.DISCARDED);
            }
        }
        walkers.clear();
        byId.clear();
        main = armR = armL = legs = last = null;
        if (level != null)
            for (int id : props.keySet()) level.removeEntity(id, Entity.RemovalReason.DISCARDED);
        props.clear();
        heldArm = null;
        headOff = false;
        flashCut = 0;
        // Passes false to setGrey as part of the reset.
        setGrey(false);
        if (body != null) {
            body.remove();
            body = null;
        }
        bodyId = Integer.MIN_VALUE;
        inBody = false;
        level = null;
    }

    private static void fallBody(Minecraft mc, double push) {
        // Slide is push × 5, capped at the room behind minus 1.9 and never below 0. For example,
        // push 0.075 gives 0.375, room 2.0 cuts it to 0.1, and room 1.5 or less gives 0.
        double pushback = push * 5.0;
        double cap = flyRoom(-awayX, -awayZ) - 1.9;
        double slide = Math.max(0, Math.min(pushback, cap));
        CutsceneClone clone = CutsceneClone.of(mc);
        clone.setId(nextId--);
        clone.setSilent(true);
        clone.noPhysics = true;
        clone.setNoGravity(true);
        clone.snapTo(sx, sy, sz, 0, 0);
        level.addEntity(clone);
        // The body falls away from the attackers, opposite the away direction, starting at the
        // scene centre.
        body = RigBody.fall(clone, level, new Vec3(sx, sy, sz), new Vec3(-awayX, 0, -awayZ), slide);
        bodyId = clone.getId();
        inBody = true;
        fx(new Vec3(sx, sy + 0.2, sz), BODY_FALL, 1.0f, 1.0f);
    }

    // Turns a walker aside when a part of the fallen body lies in its path.
    private static Vec3 steer(Walker w, double ux, double uz, double dist) {
        // With no fallen body the walker keeps its heading.
        if (body == null) return new Vec3(ux, 0, uz);
        double r = 0.42;
        Vec3 origin = point(0);
        Vec3 chest = point(1);
        Vec3 mid = origin.lerp(chest, 0.5);
        Vec3 top = point(3);
        // Four sample points along the body: point(0), point(1), their midpoint, and point(3).
        // Each is treated as a disc of radius 0.42.
        Vec3[] beads = {origin, mid, chest, top};
        double px = -uz;
        double pz = ux;
        double bestAhead = Double.MAX_VALUE;
        Vec3 side = null;
        for (Vec3 bead : beads) {
            double cx = bead.x - w.x;
            double cz = bead.z - w.z;
            double ahead = cx * ux + cz * uz;
            double lateral = cx * px + cz * pz;
            double gx = bead.x - w.goal.x;
            double gz = bead.z - w.goal.z;
            // A point is ignored if it lies 0.05 or less ahead, at or beyond dist, 0.42 or more
            // off the walking line, or within 0.42 of the walker's goal. So a point lying at the
            // goal never turns the walker away.
            if (ahead <= 0.05 || ahead >= dist || Math.abs(lateral) >= r || gx * gx + gz * gz < 0.42 * 0.42) continue;
            if (ahead < bestAhead) {
                bestAhead = ahead;
                // The nearest blocking point wins, and the walker aims 0.77 past it on the side
                // opposite its offset. For example, heading +z with a point 1.0 ahead at lateral
                // 0.2 gives the target (0.57, 1.0), which normalises to about (0.50, 0, 0.87).
                double away = lateral >= 0 ? -1 : 1;
                double tx = bead.x + px * away * 0.77 - w.x;
                double tz = bead.z + pz * away * 0.77 - w.z;
                double tl = Math.sqrt(tx * tx + tz * tz);
                // A target closer than 0.001 leaves side unset, so the original heading is
                // returned.
                if (tl > 0.001) side = new Vec3(tx / tl, 0, tz / tl);
            }
        }
        return side != null ? side : new Vec3(ux, 0, uz);
    }

    private static Walker spawn(double dx, double dz, double distance) {
        // Direction is normalised here, so callers may pass any non-zero offset.
        double len = Math.sqrt(dx * dx + dz * dz);
        dx /= len;
        dz /= len;
        // Distance is first cut to the room in that direction, then raised to at least 0.8. For
        // example, 9 with room 5 gives 5, and room 0.3 gives 0.8.
        distance = Math.max(0.8, Math.min(distance, room(dx, dz, distance)));
        double x = sx + dx * distance;
        double z = sz + dz * distance;
        double y = ground(x, sy + 1.0, z);
        Entity made = EntityTypes.ZOMBIE.create(level,
                new EntitySpawnRequest(EntitySpawnReason.LOAD, true));
        // Anything other than a Zombie from the factory aborts start with an exception.
        if (!(made instanceof Zombie zombie)) {
            throw new IllegalStateException("could not make a cutscene zombie");
        }
        zombie.setId(nextId--);
        // For a walker placed along (dx, dz), this yaw gives the facing (-dx, -dz), turning it
        // toward the scene centre.
        float yaw = (float) Math.toDegrees(Math.atan2(dx, -dz));
        zombie.snapTo(x, y, z, yaw, 0);
        zombie.setYHeadRot(yaw);
        zombie.yBodyRot = yaw;
        zombie.setSilent(true);
        zombie.setAggressive(true);
        level.addEntity(zombie);
        Walker w = new Walker(zombie, x, y, z);
        w.yawOld = yaw;
        w.yaw = yaw;
        // The Walker is registered as the pose source for its own zombie.
        BodyRig.attach(zombie.getId(), w);
        // Walkers head for the scene centre on the ground and face a point one block above it.
        w.goal = new Vec3(sx, sy, sz);
        w.faceAt = new Vec3(sx, sy + 1.0, sz);
        // Default speed; start's callers usually overwrite it.
        w.speed = 0.06;
        walkers.add(w);
        byId.put(zombie.getId(), w);
        return w;
    }
}
