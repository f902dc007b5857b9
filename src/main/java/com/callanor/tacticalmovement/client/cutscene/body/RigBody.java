/*
 * Drives a cutscene figure split into ticks and frames. tick() eases the pelvis anchor, hip
 * offset, torso bend, head turn and four limb points toward targets that pull() set during that
 * tick, then clears the targets, so a driver must pull every tick or the figure relaxes to rest.
 * Each eased value keeps a start-of-tick copy, and pose() lerps the two by partial tick; joints()
 * and point() pass that pose through BodyRig.solve. fall() is the only constructor path: it plays
 * a scripted tip-over before the ground-following ease takes over, and registers the figure with
 * BodyRig until remove().
 */
package com.callanor.tacticalmovement.client.cutscene.body;

import net.minecraft.util.Mth;

/**
 * A rig-driven figure for cutscenes: the cutscene aims joint points at world
 * positions and the body follows.
 *
 * <p>Each {@link #pull} sets a target for one tick; joints ease toward their
 * targets, and undriven joints ease back to the rest pose. The result is
 * published as one {@link BodyRig.Pose} per frame for the rig to solve.
 */
public final class RigBody implements BodyRig.Animator {
    // ── Part identifiers for pull() and point(). ──
    public static final int HIPS = 0, NECK = 1, SHOULDER = 2, HEAD = 3;
    public static final int R_HAND = 4, L_HAND = 5, R_FOOT = 6, L_FOOT = 7;

    public final net.minecraft.world.entity.Entity entity;
    private final net.minecraft.client.multiplayer.ClientLevel level;

    /**
     * base is the pelvis anchor, from the fall curve or the ground ease, and off is the hip offset
     * added on top. Each *Old field holds the value from the start of the current tick.
     */
    private net.minecraft.world.phys.Vec3 base, baseOld, off = net.minecraft.world.phys.Vec3.ZERO, offOld = net.minecraft.world.phys.Vec3.ZERO;
    private net.minecraft.world.phys.Vec3 up, upOld, front, frontOld;

    private float bend, bendOld, bendWant;
    private float headYaw, headYawOld, headYawWant;
    private float headPitch, headPitchOld, headPitchWant;
    /**
     * Index 0 to 3 is right hand, left hand, right foot, left foot, matching rest() and pose();
     * pull maps IDs 4 to 7 onto it with p - R_HAND.
     */
    private final net.minecraft.world.phys.Vec3[] limb = new net.minecraft.world.phys.Vec3[4], limbOld = new net.minecraft.world.phys.Vec3[4], want = new net.minecraft.world.phys.Vec3[4];
    private final double[] rate = new double[4];

    // Fall/land progress; -1 when no fall was started.
    private int fallTick = -1;
    /**
     * The frame turns from upright to lying over 11 ticks, and tick() keeps calling applyFall
     * until tick 17 so the landing bounce plays.
     */
    private static final int FALL_TICKS = 11;
    private net.minecraft.world.phys.Vec3 feet, toHead;
    private double slide;

    /// Parts the rig should skip drawing.
    public boolean hideHead, hideArmR, hideArmL;

    // ── Lifecycle ──────────────────────────────────────────────────────

    private RigBody(net.minecraft.world.entity.Entity entity, net.minecraft.client.multiplayer.ClientLevel level) {
        this.entity = entity;
        this.level = level;
    }

    /**
     * Starts a figure standing at {@code feet} that tips over toward
     * {@code toHead} (horizontal only), sliding {@code slide} blocks, and
     * attaches it to the rig; see {@link #applyFall}.
     */
    public static RigBody fall(net.minecraft.world.entity.Entity entity,
                               net.minecraft.client.multiplayer.ClientLevel level,
                               net.minecraft.world.phys.Vec3 feet, net.minecraft.world.phys.Vec3 toHead, double slide) {
        RigBody b = new RigBody(entity, level);
        b.feet = feet;
        // Only the horizontal part is kept, so the figure always tips sideways, never up or down.
        b.toHead = new net.minecraft.world.phys.Vec3(toHead.x, 0, toHead.z).normalize();
        b.slide = slide;
        b.fallTick = 0;
        // Snapshots are set equal to current values so pose() has both halves before the first
        // tick.
        b.applyFall(0);
        b.baseOld = b.base;
        b.upOld = b.up;
        b.frontOld = b.front;
        for (int i = 0; i < 4; i++) {
            b.limb[i] = b.rest(i);
            b.limbOld[i] = b.limb[i];
        }
        BodyRig.attach(entity.getId(), b);
        return b;
    }

    /// Snap to the settled landing pose.
    public void layDown() {
        // Tick 21 is past the last fall tick, so tick() skips the curve and goes straight to the
        // ground ease. Old snapshots match current values, so the snap shows no interpolation.
        fallTick = FALL_TICKS + 10;
        applyFall(fallTick);
        baseOld = base;
        upOld = up;
        frontOld = front;
        for (int i = 0; i < 4; i++) {
            limb[i] = rest(i);
            limbOld[i] = limb[i];
        }
    }

    public void remove() {
        BodyRig.detach(entity.getId());
        level.removeEntity(entity.getId(), net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
    }

    /// The fall curve at tick t: the frame rotates from upright to lying
    /// toward the head while the body slides, then bounces once on landing.
    private void applyFall(int t) {
        // Example at t = 5: k ≈ 0.455 and a ≈ 0.325. From t = 11, k is 1 and a is π/2, so up
        // equals toHead and front equals world up.
        double k = Math.min(1, t / (double) FALL_TICKS);
        double a = (Math.PI / 2) * k * k; // ease-in
        // Up turns from world up toward the head direction.
        var v = new net.minecraft.world.phys.Vec3(0, 1, 0);
        up = v.scale(Math.cos(a)).add(toHead.scale(Math.sin(a))).normalize();
        front = toHead.scale(-Math.cos(a)).add(v.scale(Math.sin(a))).normalize();
        // The bounce is half a sine of height 0.06 over ticks 11 to 15; at t = 13 it lifts about
        // 0.057.
        double bounce = (t >= FALL_TICKS && t < FALL_TICKS + 5)
                ? Math.sin(((t - FALL_TICKS) / 5.0) * Math.PI) * 0.06
                : 0;
        // The anchor slides slide·k along toHead, sits 0.75 along up from the feet, and rises by
        // up to 0.13 as the body lies flat.
        base = feet.add(toHead.scale(slide * k))
                .add(up.scale(0.75)) // feet sit 0.75 below the pelvis
                .add(0, 0.13 * Math.sin(a) + bounce, 0);
    }

    public boolean down() {
        return fallTick >= FALL_TICKS;
    }

    // ── Driving ────────────────────────────────────────────────────────

    /**
     * Aim joint {@code p} (the IDs above) at a world point for this tick.
     * {@code strength} sets how fast hips, head and limbs follow; the neck and
     * shoulder bend the torso toward the point.
     */
    public void pull(int p, double x, double y, double z, double strength) {
        var t = new net.minecraft.world.phys.Vec3(x, y, z);
        switch (p) {
            case HIPS -> {
                // Stored as an offset from base. Strength 1 gives a rate of 0.6, kept within 0.05
                // to 0.8.
                offWant = t.subtract(base);
                offRate = Math.clamp(strength * 0.6, 0.05, 0.8);
            }
            case NECK, SHOULDER -> {
                // Neck and shoulder add to bendWant, so several pulls in one tick sum before the
                // -0.4 to 1.0 clamp. Only the forward component counts, times 2.5, and strength is
                // unused. Example: a point 0.2 ahead adds 0.5.
                var curled = t.subtract(point(NECK, 1));
                bendWant = (float) Math.clamp(bendWant + curled.dot(front) * 2.5, -0.4, 1.0);
            }
            // The head turns toward the point, clamped to a natural range.
            case HEAD -> {
                // Measured from the end-of-tick pose (pt 1). Example: a point 0.1 to the right
                // with strength 0.5 gives yaw 0.1·4·0.5·2 = 0.4, inside the ±1.2 clamp.
                var d = t.subtract(point(HEAD, 1));
                var right = front.cross(up).normalize();
                headYawWant = (float) Math.clamp(d.dot(right) * 4 * strength * 2, -1.2, 1.2);
                headPitchWant = (float) Math.clamp(d.dot(front) * 3 * strength * 2, -0.9, 0.9);
            }
            case R_HAND, L_HAND, R_FOOT, L_FOOT -> {
                int i = p - R_HAND;
                want[i] = t;
                // Strength 0 still gives 0.15 per tick, and strength 1 gives 0.85.
                rate[i] = Math.clamp(0.15 + strength * 0.7, 0.05, 0.9);
            }
            default -> {
            }
        }
    }

    private double offRate;
    private net.minecraft.world.phys.Vec3 offWant;

    /**
     * Translate the whole figure by a world delta. The feet anchor moves too
     * while the figure is still falling.
     */
    public void shift(double dx, double dy, double dz) {
        var d = new net.minecraft.world.phys.Vec3(dx, dy, dz);
        base = base.add(d);
        // feet moves only while the fall curve runs, because applyFall rebuilds base from feet each
        // fall tick and would otherwise undo the shift. Old snapshots are not moved.
        if (feet != null && fallTick < FALL_TICKS + 6) feet = feet.add(d);
        for (int i = 0; i < 4; i++) limb[i] = limb[i].add(d);
    }

    public void tick() {
        baseOld = base;
        offOld = off;
        upOld = up;
        frontOld = front;
        bendOld = bend;
        headYawOld = headYaw;
        headPitchOld = headPitch;
        for (int i = 0; i < 4; i++) limbOld[i] = limb[i];

        if (fallTick >= 0 && fallTick < FALL_TICKS + 6) {
            var from = base;
            applyFall(++fallTick);
            if (fallTick == 1) baseOld = from; // the motion starts this tick
        } else {
            // Ease toward the ground: faster when below it than when above.
            double g = ground(base) + 0.13;
            // The ground ease sets g to ground plus 0.13. base closes 35% of the gap when above g
            // and 60% when below. Example: 1 block above g, it drops 0.35.
            base = new net.minecraft.world.phys.Vec3(base.x, base.y + (g - base.y) * (base.y > g ? 0.35 : 0.6), base.z);
        }
        // The hip offset follows its target, or eases home when undriven.
        var offTarget = offWant != null ? offWant : net.minecraft.world.phys.Vec3.ZERO;
        // When driven, off closes offRate of the gap; when undriven, it closes 20% toward zero.
        off = off.add(offTarget.subtract(off).scale(offWant != null ? offRate : 0.2));
        if (down()) {
            // Lying down: limit the horizontal offset and the lift.
            double horiz = Math.sqrt(off.x * off.x + off.z * off.z), slack = 0.08;
            // Lying down, the horizontal offset is scaled to at most 0.08 and the lift is capped
            // at 0.02. Example: (0.3, 0.1, 0.4) has horiz 0.5 and becomes (0.048, 0.02, 0.064).
            off = new net.minecraft.world.phys.Vec3(
                    horiz > slack ? off.x * slack / horiz : off.x,
                    Math.min(off.y, 0.02),
                    horiz > slack ? off.z * slack / horiz : off.z);
        }
        offWant = null;
        // These close 30% of their gap, then the wants reset to 0, so without pulls they relax to
        // neutral.
        bend += (bendWant - bend) * 0.3f;
        headYaw += (headYawWant - headYaw) * 0.3f;
        headPitch += (headPitchWant - headPitch) * 0.3f;
        headPitchWant = 0;
        headYawWant = 0;
        bendWant = 0;
        double floor = ground(base) + 0.06;
        for (int i = 0; i < 4; i++) {
            // An undriven limb chases rest(i) at 22% per tick. While down, no limb may sink below
            // ground plus 0.06.
            var target = want[i] != null ? want[i] : rest(i);
            double r = want[i] != null ? rate[i] : 0.22;
            var next = limb[i].add(target.subtract(limb[i]).scale(r));
            if (down() && next.y < floor) {
                next = new net.minecraft.world.phys.Vec3(next.x, floor, next.z);
            }
            limb[i] = next;
            want[i] = null;
        }

        var pel = base.add(off);
        // Move the entity to the pelvis, keeping its previous position for interpolation.
        entity.xo = entity.getX();
        entity.yo = entity.getY();
        entity.zo = entity.getZ();
        entity.setPos(pel.x, pel.y, pel.z);
    }

    /**
     * Rest point for limb i (hands, then feet), derived from the current torso
     * frame; while standing the hands and feet sit further forward.
     */
    private net.minecraft.world.phys.Vec3 rest(int i) {
        // Right is front × up. Standing (fold 1), hands sit 0.18 below the neck and 0.35 forward,
        // and feet sit 0.15 forward. Lying (fold 0), hands drop 0.68 along -up with no forward
        // push.
        var right = front.cross(up).normalize();
        var pel = base.add(off);
        var neck = pel.add(up.scale(0.75));
        double fold = down() ? 0 : 1;
        return switch (i) {
            case 0 -> neck.add(right.scale(0.495))
                    .subtract(up.scale(0.68 - 0.5 * fold))
                    .add(front.scale(0.35 * fold));
            case 1 -> neck.subtract(right.scale(0.495))
                    .subtract(up.scale(0.68 - 0.5 * fold))
                    .add(front.scale(0.35 * fold));
            case 2 -> pel.add(right.scale(0.15)).subtract(up.scale(0.74))
                    .add(front.scale(0.15 * fold));
            default -> pel.subtract(right.scale(0.15)).subtract(up.scale(0.74))
                    .add(front.scale(0.15 * fold));
        };
    }

    /**
     * Ground height under a point, via
     * {@link com.callanor.tacticalmovement.client.cutscene.GameOverCutscene#groundUnder}.
     */
    private double ground(net.minecraft.world.phys.Vec3 at) {
        return com.callanor.tacticalmovement.client.cutscene.GameOverCutscene
                .groundUnder(level, at.x, at.y + 0.8, at.z, 0.15, 3.8, at.y - 0.13);
    }

    /// Joint world points at frame time.
    public net.minecraft.world.phys.Vec3 point(int p, float pt) {
        BodyRig.Joints j = joints(pt);
        return switch (p) {
            // HIPS is 0.05 up the pelvis frame from the pelvis, SHOULDER gives the left shoulder,
            // and unknown IDs fall to the left foot.
            case HIPS -> j.pelvis.add(j.pU.scale(0.05));
            case NECK -> j.neck;
            case SHOULDER -> j.shoulderL;
            case HEAD -> j.headCenter;
            case R_HAND -> j.handR;
            case L_HAND -> j.handL;
            case R_FOOT -> j.footR;
            default -> j.footL;
        };
    }

    /// The pelvis frame's up, right and negated front axes at frame time.
    public double[][] frame(float pt) {
        BodyRig.Joints j = joints(pt);
        return new double[][] {
                {j.pU.x, j.pU.y, j.pU.z},
                {j.pR.x, j.pR.y, j.pR.z},
                {-j.pF.x, -j.pF.y, -j.pF.z},
        };
    }

    // ── Solving: frame-time joints from the tick snapshots ──────────────
    @Override
    public BodyRig.Pose pose(float pt) {
        BodyRig.Pose p = new BodyRig.Pose();
        // up and front are renormalised because lerping two unit vectors gives a shorter one.
        p.pelvis = baseOld.add(offOld).lerp(base.add(off), pt);
        p.up = upOld.lerp(up, pt).normalize();
        p.front = frontOld.lerp(front, pt).normalize();
        p.bend = Mth.lerp(pt, bendOld, bend);
        p.headYaw = Mth.lerp(pt, headYawOld, headYaw);
        p.headPitch = Mth.lerp(pt, headPitchOld, headPitch);
        p.handR = limbOld[0].lerp(limb[0], pt);
        p.handL = limbOld[1].lerp(limb[1], pt);
        p.footR = limbOld[2].lerp(limb[2], pt);
        p.footL = limbOld[3].lerp(limb[3], pt);
        p.hideHead = hideHead;
        p.hideArmR = hideArmR;
        p.hideArmL = hideArmL;
        return p;
    }

    public BodyRig.Joints joints(float pt) {
        // Each call solves a new pose, so point() and frame() each pay a full solve.
        return BodyRig.solve(pose(pt), false);
    }
}
