/*
 * Poses a player model each frame from a stance, a transition fraction and swing progress, writing
 * rotations and offsets straight onto its six main parts. apply takes one of three paths: a fixed
 * dive pose; no change beyond the sword swing when the fraction is near zero; or the prone family
 * (drop, get-up, crawl), which first copies the incoming pose into a shared scratch matrix and
 * eases away from it. After writing, apply caches the six parts so that reapply can restore them
 * if later code overwrites the model, so reapply is meant to follow apply. All state is static and
 * unsynchronized, and every model passed in shares it.
 */
package com.callanor.tacticalmovement.client.animation;

import com.callanor.tacticalmovement.client.debug.TacticalPoseDebug;
import com.callanor.tacticalmovement.movement.MovementStance;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

/**
 * Applies the tactical stance poses (prone drop, crawl, get-up, dive) and the
 * standing sword swing directly onto the {@link PlayerModel} parts every frame.
 *
 * <p>The blend value is a 0..1 fraction of the transition into the prone pose;
 * the standing pose of each part is snapshotted first and interpolated toward the
 * prone keyframes, so the live base pose is kept at both ends of the transition.</p>
 */
public final class TacticalAnimations {

    /**
     * Quarter turn in radians, the pitch that lays an upright part flat; it is the prone torso
     * pitch.
     */
    private static final float HALF_PI = (float) Math.PI / 2F;

    // Slots within each 6-float part segment, and the part segments themselves.
    private static final int X = 0, XR = 1, YR = 2, ZR = 3, Y = 4, Z = 5;
    /**
     * Row indices into the 6x6 snapshot, in the same order cachePose stores parts, so the segment
     * for part n starts at n*6 in poseCache.
     */
    private static final int BODY = 0, HEAD = 1, RARM = 2, LARM = 3, RLEG = 4, LLEG = 5;

    /** Sideways leg offset used when the legs spread apart on the ground. */
    private static final float LEG_SEP = 1.1F;

    /** The player's tactical stance this frame, as passed to {@link #apply}. */
    private static MovementStance currentStance = MovementStance.STANDING;

    /** The movement stance most recently passed to {@link #apply}. */
    public static MovementStance getCurrentStance() {
        return currentStance;
    }

    /** True after {@link #apply} wrote and cached a pose that {@link #reapply} should restore. */
    private static boolean poseApplied = false;

    /** True when the applied pose was a dive, so {@link #reapply} rebuilds the dive pose. */
    private static boolean divePose = false;

    /** Cached pose (6 floats for each of the 6 parts) restored by {@link #reapply}. */
    private static final float[] poseCache = new float[36];

    /** Enables the late re-apply of the cached pose. */
    public static boolean reapplyEnabled = true;

    /**
     * Per-frame animation entry point.
     *
     * <p>{@code holdingSword} + {@code mainArm} enable the standing sword swing on the
     * main arm while the player is upright.</p>
     *
     * @param model          the player model being posed
     * @param stance         the player's current tactical stance
     * @param holdingSword   whether the main hand holds a sword (gates the swing)
     * @param mainArm        which arm is the swing arm
     * @param swingAnimation swing progress 0..1
     */
    public static void apply(PlayerModel model, MovementStance stance, boolean holdingSword, HumanoidArm mainArm,
                             float swingAnimation, float ageInTicks, float blend, float move) {
        // Recorded before any early return, so getCurrentStance reflects every call, including
        // dive and standing frames.
        currentStance = stance;

        // The dive pose is written directly and ignores the blend; it is rebuilt on reapply.
        if (stance == MovementStance.DIVING) {
            applyDive(model);
            // The dive pose is cached as well, though reapply rebuilds it with applyDive rather
            // than loading the cache.
            cachePose(model);
            poseApplied = true;
            // reapply checks divePose before poseApplied, so the dive path wins while this flag is
            // set.
            divePose = true;
            return;
        }
        // Cleared on every non-dive frame so a leftover dive flag cannot make reapply rebuild the
        // dive after the stance changes.
        divePose = false;

        // Keeps the fraction in 0..1; for example a blend of 1.2 becomes 1.0 and -0.1 becomes 0.
        float clampedBlend = Math.clamp(blend, 0.0F, 1.0F);

        // Fully standing: leave the vanilla pose alone, only add the sword swing.
        if (clampedBlend < 0.001F) {
            // Clearing the flag makes reapply do nothing this frame, so an older cached prone pose
            // cannot replace the untouched standing pose and swing.
            poseApplied = false;
            if (stance == MovementStance.STANDING && holdingSword) {
                applySwordSwing(model, mainArm, swingAnimation);
            }
            return;
        }

        // move is clamped the same way; the last argument selects drop-to-prone when true and
        // get-up when false, unless the eased blend is effectively 1 and the crawl pose is used
        // instead.
        applyProne(model, clampedBlend, Math.clamp(move, 0.0F, 1.0F), ageInTicks, mainArm, stance.isLowProfile());

        // The swing is layered on the prone-family pose only while the stance already reads
        // STANDING with the blend still above zero; this branch, unlike the one above, also needs
        // positive progress.
        if (stance == MovementStance.STANDING && holdingSword && swingAnimation > 0.0F) {
            applySwordSwing(model, mainArm, swingAnimation);
        }
        // Caching after the swing means reapply restores the arm with the swing included.
        cachePose(model);
        poseApplied = true;
    }

    /**
     * Late override hook: restores the pose last written by {@link #apply} in case
     * something overwrote the model parts afterwards. The dive pose is rebuilt, other
     * poses are copied back from the cache; nothing happens when no pose was applied.
     */
    public static void reapply(PlayerModel model) {
        // When disabled, even the dive pose is not rebuilt and whatever later code wrote stays on
        // the model.
        if (!reapplyEnabled) return;
        if (divePose) {
            applyDive(model);
            return;
        }
        if (poseApplied) {
            writePose(model);
        }
    }

    /**
     * Standing sword-swing arm override: a side-to-side {@code zRot} sweep, an optional
     * forward thrust on {@code xRot}, then the tunable grip twist.
     */
    private static void applySwordSwing(PlayerModel model, HumanoidArm mainArm, float swingAnimation) {
        float swing = Math.clamp(swingAnimation, 0.0F, 1.0F);
        ModelPart swordArm = model.getArm(mainArm);
        int side = mainArm == HumanoidArm.RIGHT ? 1 : -1;
        float amp = TacticalPoseDebug.standingSwordSwingAmp;
        // (1 - 2*swing) runs from +1 to -1 and crosses zero at mid-swing while the envelope fades
        // it in and out; at swing 0.25 the envelope is 1, so zRot gains 0.5*amp*side, and at 0.75
        // it loses the same amount.
        swordArm.zRot += side * amp * (1.0F - 2.0F * swing) * swordEnvelope(swing);
        float thrust = TacticalPoseDebug.standingSwordSwingThrust;
        // sin(swing*pi) peaks at mid-swing, so with thrust 0.4 xRot drops by 0.4 at swing 0.5 and
        // by about 0.28 at 0.25.
        if (thrust != 0.0F) {
            swordArm.xRot -= thrust * Mth.sin(swing * Mth.PI);
        }
        // The twist gets the clamped progress, so it shares the sweep's envelope.
        applySwordTwist(model, mainArm, swing);
    }

    /**
     * Virtual progress of the slowed swing; -1 means no swing is running.
     */
    private static float virtSwing = -1.0F;
    /**
     * Time of the last computed step; it stays 0 until the first step, so that step's dt hits the
     * 0.1 s cap.
     */
    private static long virtLastNanos = 0L;
    /**
     * Real progress seen on the previous step, used to spot the start of a new swing.
     */
    private static float virtLastReal = 0.0F;
    /**
     * Value handed back to calls that arrive within 2 ms of the last step.
     */
    private static float virtLastOut = 0.0F;

    /**
     * Return a virtual swing-progress value that advances at {@code swordSwingSpeed}
     * times the normal rate. Self-clocked with {@link System#nanoTime()}; calls less than
     * 2 ms apart reuse the last value. At speed 1.0 (or a non-positive speed) the real
     * progress is returned unchanged.
     */
    public static float slowSwing(float real) {
        float speed = TacticalPoseDebug.swordSwingSpeed;
        // Resetting virtSwing and recording real here means that dropping to a slower speed
        // mid-swing starts from idle, not from an old virtual value.
        if (speed >= 0.999F || speed <= 0.0F) {
            virtSwing = -1.0F;
            virtLastReal = real;
            return real;
        }
        long now = System.nanoTime();
        // The 2 ms throttle stops several calls in one frame from each advancing the swing, which
        // would multiply its rate.
        if (virtLastNanos != 0L && now - virtLastNanos < 2_000_000L) {
            return virtLastOut;
        }
        // dt is capped at 0.1 s, so a long pause advances the swing by at most 0.1*speed/0.3.
        float dt = Math.clamp((now - virtLastNanos) / 1.0E9F, 0.0F, 0.1F);
        virtLastNanos = now;
        virtLastOut = slowSwingStep(real, dt);
        return virtLastOut;
    }

    private static float slowSwingStep(float real, float dt) {
        // A new swing starts when the real progress rises from zero or restarts lower.
        boolean newSwing = real > 0.0F && (virtLastReal <= 0.0F || real < virtLastReal);
        virtLastReal = real;
        if (virtSwing < 0.0F) {
            // Idle with no new swing: no progress is reported, whatever the real value.
            if (!newSwing) return 0.0F;
            // Starting just above zero keeps the value positive, so callers that test progress > 0
            // see the swing on its first step.
            virtSwing = 0.001F;
            return virtSwing;
        }
        // 0.3 sets the full-rate duration: a swing lasts 0.3/speed seconds, for example 0.6 s at
        // speed 0.5, advancing about 0.027 per 16 ms frame.
        virtSwing += dt * TacticalPoseDebug.swordSwingSpeed / 0.3F;
        // Finishing resets to idle and returns 0; a real value that keeps rising does not restart
        // the swing, so it takes a fresh newSwing edge.
        if (virtSwing >= 1.0F) {
            virtSwing = -1.0F;
            return 0.0F;
        }
        return virtSwing;
    }

    /** Smoothstepped envelope that is 0 at both ends of the swing and 1 through its middle. */
    private static float swordEnvelope(float swing) {
        // sin*2 reaches 1 once swing is 1/6, so the envelope stays at 1 for swing in [1/6, 5/6];
        // at swing 0.1, t is about 0.62 and the envelope about 0.67.
        float t = Math.clamp(Mth.sin(swing * Mth.PI) * 2.0F, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Rotate the swing arm by the tunable twist ({@code yRot}) and the extra
     * {@code xRot}/{@code yRot}/{@code zRot} offsets, eased in and out of the swing by
     * the smoothstep envelope; all-zero tunables are a no-op.
     */
    public static void applySwordTwist(PlayerModel model, HumanoidArm mainArm, float swingAnimation) {
        float swing = Math.clamp(swingAnimation, 0.0F, 1.0F);
        float env = swordEnvelope(swing);
        int side = mainArm == HumanoidArm.RIGHT ? 1 : -1;
        ModelPart arm = model.getArm(mainArm);
        // The twist, the Y offset and the Z offset are mirrored by side, while the X offset is
        // applied with the same sign for either arm.
        arm.yRot += side * TacticalPoseDebug.standingSwordTwist * env;
        arm.xRot += TacticalPoseDebug.standingSwordArmX * env;
        arm.yRot += side * TacticalPoseDebug.standingSwordArmY * env;
        arm.zRot += side * TacticalPoseDebug.standingSwordArmZ * env;
    }

    /**
     * Write the prone pose, or the transition into or out of it, to the model. The head
     * keeps its look direction, clamped to a natural range; {@code move}/{@code age}
     * drive the crawl motion once fully prone.
     */
    private static void applyProne(PlayerModel model, float blend, float move, float age,
                                   HumanoidArm mainArm, boolean entering) {
        // Smoothstep of the fraction: blend 0.25 gives b of about 0.16, and 0.5 stays 0.5.
        float b = smooth(Math.clamp(blend, 0.0F, 1.0F));

        // The snapshot holds this frame's incoming pose; every target below eases from it, so
        // upstream pose changes carry through the transition.
        float[][] s = snapshot(model);
        // Row 1 is the head; the look yaw and pitch are clamped to plus or minus 1.3 and 1.2
        // radians before they are laid onto the flat head.
        float cYaw = Math.clamp(s[HEAD][YR], -1.3F, 1.3F);
        float cPitch = Math.clamp(s[HEAD][XR], -1.2F, 1.2F);

        // Near-full blends switch to the crawl pose instead of finishing the transition curve.
        if (b > 0.999F) {
            animatedProne(model, s, move, age, cYaw, cPitch);
            return;
        }
        // Both transitions read the same eased value, dropToProne as 0 to 1 and getUp reversed as
        // 1 - b.
        if (entering) {
            // Coming down from the standing pose.
            dropToProne(model, s, b, cYaw, cPitch);
        } else {
            // Standing back up: progress runs 0 (on the ground) -> 1 (upright) as b falls.
            getUp(model, s, 1.0F - b, mainArm, cYaw, cPitch);
        }
    }

    /**
     * On-the-ground prone pose with speed-driven alternating limb motion.
     */
    private static void animatedProne(PlayerModel model, float[][] s, float move, float age,
                                      float cYaw, float cPitch) {
        // Alternating limb swing scaled by movement speed: no movement -> limbs hold the base pose.
        float freq = 0.18F + move * 0.55F;        // stroke rate scales with speed
        // With move 0 both strokes are zero and the limbs hold the crawl base pose; with move 1
        // the rate is 0.73 rad per tick, a stroke period of about 8.6 ticks.
        float a = Mth.sin(age * freq) * move;      // arms; left arm = opposite phase
        float b = Mth.sin(age * freq + HALF_PI) * move; // legs, a quarter phase behind the arms

        // --- Torso: flat on the ground.
        model.body.x = s[BODY][X];
        // Pitching the body a quarter turn lays it flat; y 19 lowers its pivot, while x keeps the
        // snapshot value.
        model.body.xRot = HALF_PI;
        model.body.yRot = 0.0F;
        model.body.zRot = 0.0F;
        model.body.y = 19.0F;
        model.body.z = 0.0F;

        // --- Head: flat, then turned toward the look direction.
        model.head.x = s[HEAD][X];
        // Subtracting the clamped pitch from the flat head keeps the face following the camera up
        // and down.
        model.head.xRot = HALF_PI - cPitch;
        model.head.yRot = cYaw;
        model.head.zRot = 0.0F;
        model.head.y = 21.0F;
        model.head.z = 0.0F;

        // --- Arms: reaching forward on the ground, plus the crawl stroke `a` on xRot.
        setArm(model.rightArm, s[RARM], a, +1);
        // The left arm gets -a and sgn -1, which reverses both the stroke phase and the outward
        // roll.
        setArm(model.leftArm, s[LARM], -a, -1);
        // --- Legs: resting on the ground, plus the stroke `b`.
        setLeg(model.rightLeg, s[RLEG], b, +1);
        setLeg(model.leftLeg, s[LLEG], -b, -1);
    }

    /** Arm on the ground reaching forward, with the crawl stroke `a`. */
    private static void setArm(ModelPart arm, float[] s, float a, int sgn) {
        arm.x = s[X];
        // 2.7915928 equals pi - 0.35, an arm pitched nearly straight overhead; at full speed the
        // stroke adds at most plus or minus 0.25.
        arm.xRot = 2.7915928F + 0.25F * a;
        arm.yRot = 0.0F;
        // Small outward roll.
        arm.zRot = sgn * 0.1F;
        arm.y = 19.0F;
        arm.z = 0.0F;
    }

    /** Leg resting on the ground, with the crawl stroke `b`. */
    private static void setLeg(ModelPart leg, float[] s, float b, int sgn) {
        // Both legs spread apart on the ground.
        leg.x = s[X] + sgn * 1.7F;
        // At full speed the stroke moves leg pitch by up to plus or minus 0.2 and z by up to plus
        // or minus 1 around the base z of 2.
        leg.xRot = -0.15F + 0.2F * b;
        leg.yRot = 0.0F;
        leg.zRot = sgn * 0.2F;
        leg.y = 19.0F;
        leg.z = 2.0F + b;
    }

    /**
     * Stand-up transition in two overlapping phases. {@code progress}: 0 = prone,
     * 1 = standing.
     *
     * <ol>
     *   <li><b>Push</b> — the body pushes up off the ground and the leg on the
     *       non-main-arm side tucks under it.</li>
     *   <li><b>Rise</b> — every part settles onto its standing pose.</li>
     * </ol>
     */
    private static void getUp(PlayerModel model, float[][] s, float progress, HumanoidArm mainArm,
                                      float cYaw, float cPitch) {
        // The phases overlap: r1 ramps over progress 0 to 0.55 and r2 over 0.45 to 1.0, so at
        // progress 0.5 r1 is about 0.98 and r2 about 0.02.
        float r1 = smooth(clamp01(progress / 0.55F));            // phase 1 push/tuck
        float r2 = smooth(clamp01((progress - 0.45F) / 0.55F));  // phase 2 rise

        // Main arm LEFT tucks the right leg (sign +1) and RIGHT tucks the left; the signs match
        // setLeg's +1.7 and -1.7 spread, so the get-up starts from the crawl's leg positions.
        boolean pullRight = mainArm == HumanoidArm.LEFT;
        int pullSgn = pullRight ? 1 : -1;       // tucked leg sits on the NON-main-arm side
        int pushSgn = -pullSgn;                 // planted leg sits on the MAIN-ARM side
        ModelPart pullLeg = pullRight ? model.rightLeg : model.leftLeg;
        ModelPart pushLeg = pullRight ? model.leftLeg : model.rightLeg;
        float[] pullS = pullRight ? s[RLEG] : s[LLEG];
        float[] pushS = pullRight ? s[LLEG] : s[RLEG];

        // ---- Torso: tilts up off the ground, then settles onto the standing pose.
        float bodyXr = Mth.lerp(r1, HALF_PI, 0.55F);
        bodyXr = Mth.lerp(r2, bodyXr, s[BODY][XR]);
        float bodyY = Mth.lerp(r1, 19.0F, 4.0F);
        bodyY = Mth.lerp(r2, bodyY, s[BODY][Y]);
        model.body.x = s[BODY][X];
        model.body.xRot = bodyXr;
        // Rotations with no push target blend on r2 alone, so they hold their ground values until
        // the rise begins.
        model.body.yRot = Mth.lerp(r2, 0.0F, s[BODY][YR]);
        model.body.zRot = Mth.lerp(r2, 0.0F, s[BODY][ZR]);
        model.body.y = bodyY;
        model.body.z = Mth.lerp(r2, 0.0F, s[BODY][Z]);

        // ---- Head: follows the torso up.
        float headXr = Mth.lerp(r1, HALF_PI, s[HEAD][XR] + 0.15F);
        headXr = Mth.lerp(r2, headXr, s[HEAD][XR]);
        float headY = Mth.lerp(r1, 21.0F, 4.0F);
        headY = Mth.lerp(r2, headY, s[HEAD][Y]);
        model.head.x = s[HEAD][X];
        model.head.xRot = headXr;
        model.head.yRot = cYaw;
        model.head.yRot = Mth.lerp(r2, model.head.yRot, s[HEAD][YR]);
        model.head.zRot = Mth.lerp(r2, 0.0F, s[HEAD][ZR]);
        model.head.y = headY;
        model.head.z = Mth.lerp(r2, 0.0F, s[HEAD][Z]);

        // ---- Arms: swing back from the forward reach, then settle onto the standing arms.
        float rArmXr = Mth.lerp(r1, 2.7915928F, -0.5F);
        rArmXr = Mth.lerp(r2, rArmXr, s[RARM][XR]);
        float rArmY = Mth.lerp(r1, 19.0F, 6.0F);
        rArmY = Mth.lerp(r2, rArmY, s[RARM][Y]);
        model.rightArm.x = s[RARM][X];
        model.rightArm.xRot = rArmXr;
        model.rightArm.yRot = Mth.lerp(r2, 0.0F, s[RARM][YR]);
        model.rightArm.zRot = Mth.lerp(r2, 0.1F, s[RARM][ZR]);
        model.rightArm.y = rArmY;
        model.rightArm.z = Mth.lerp(r2, 0.0F, s[RARM][Z]);

        float lArmXr = Mth.lerp(r1, 2.7915928F, -0.5F);
        lArmXr = Mth.lerp(r2, lArmXr, s[LARM][XR]);
        float lArmY = Mth.lerp(r1, 19.0F, 6.0F);
        lArmY = Mth.lerp(r2, lArmY, s[LARM][Y]);
        model.leftArm.x = s[LARM][X];
        model.leftArm.xRot = lArmXr;
        model.leftArm.yRot = Mth.lerp(r2, 0.0F, s[LARM][YR]);
        model.leftArm.zRot = Mth.lerp(r2, -0.1F, s[LARM][ZR]);
        model.leftArm.y = lArmY;
        model.leftArm.z = Mth.lerp(r2, 0.0F, s[LARM][Z]);

        // ---- Tucked leg: pulls in under the body during the push, then settles.
        float pullXr = Mth.lerp(r1, -0.15F, 0.0F);
        pullXr = Mth.lerp(r2, pullXr, pullS[XR]);
        float pullY = Mth.lerp(r1, 19.0F, 12.0F);
        pullY = Mth.lerp(r2, pullY, pullS[Y]);
        // Only r1 drives the tucked leg's x, moving it from the spread position back to the
        // snapshot x during the push.
        pullLeg.x = Mth.lerp(r1, pullS[X] + pullSgn * 1.7F, pullS[X]);
        pullLeg.xRot = pullXr;
        pullLeg.yRot = Mth.lerp(r2, 0.0F, pullS[YR]);
        pullLeg.zRot = Mth.lerp(r2, pullSgn * 0.2F, pullS[ZR]);
        pullLeg.y = pullY;
        pullLeg.z = Mth.lerp(r1, 2.0F, 0.0F);
        pullLeg.z = Mth.lerp(r2, pullLeg.z, pullS[Z]);

        // ---- Planted leg: stays on the ground until the rise, then settles.
        float pushXr = -0.15F;
        pushXr = Mth.lerp(r2, pushXr, pushS[XR]);
        float pushY = 19.0F;
        pushY = Mth.lerp(r2, pushY, pushS[Y]);
        pushLeg.x = Mth.lerp(r2, pushS[X] + pushSgn * 1.7F, pushS[X]);
        pushLeg.xRot = pushXr;
        pushLeg.yRot = Mth.lerp(r2, 0.0F, pushS[YR]);
        pushLeg.zRot = Mth.lerp(r2, pushSgn * 0.2F, pushS[ZR]);
        pushLeg.y = pushY;
        pushLeg.z = Mth.lerp(r2, 2.0F, pushS[Z]);
    }

    /**
     * Transition from standing to prone in three overlapping phases: squat, lean
     * forward, then lie flat. {@code v}: 0 = standing, 1 = prone.
     */
    private static void dropToProne(PlayerModel model, float[][] s, float v, float cYaw, float cPitch) {
        // Phase windows: squat over v 0 to 0.45, lean over 0.35 to 0.75, flat over 0.65 to 1.0; at
        // v 0.4 squat is about 0.97 and lean about 0.04, while flat is still 0.
        float squat = smooth(clamp01(v / 0.45F));
        float lean = smooth(clamp01((v - 0.35F) / 0.4F));
        float flat = smooth(clamp01((v - 0.65F) / 0.35F));

        // ---- Torso
        float bodyXr = Mth.lerp(squat, s[BODY][XR], 0.35F);
        bodyXr = Mth.lerp(lean, bodyXr, 1.1F);
        bodyXr = Mth.lerp(flat, bodyXr, HALF_PI);
        float bodyY = Mth.lerp(squat, s[BODY][Y], 20.0F);
        bodyY = Mth.lerp(lean, bodyY, 16.0F);
        bodyY = Mth.lerp(flat, bodyY, 19.0F);
        model.body.x = s[BODY][X];
        model.body.xRot = bodyXr;
        // Yaw and roll change only in the flat phase and hold the snapshot values through the
        // squat and lean.
        model.body.yRot = Mth.lerp(flat, s[BODY][YR], 0.0F);
        model.body.zRot = Mth.lerp(flat, s[BODY][ZR], 0.0F);
        model.body.y = bodyY;
        // The forward z offsets are relative to the snapshot (+2, then +5), but the flat phase
        // brings z to an absolute 0.
        float bodyZ = Mth.lerp(squat, s[BODY][Z], s[BODY][Z] + 2.0F);
        bodyZ = Mth.lerp(lean, bodyZ, s[BODY][Z] + 5.0F);
        bodyZ = Mth.lerp(flat, bodyZ, 0.0F);
        model.body.z = bodyZ;

        // ---- Head: ends turned toward the look direction.
        float headXr = Mth.lerp(squat, s[HEAD][XR], 0.15F);
        headXr = Mth.lerp(lean, headXr, 0.85F);
        // The head ends at the same pitch and yaw that animatedProne uses, so the switch at full
        // blend does not jump.
        headXr = Mth.lerp(flat, headXr, HALF_PI - cPitch);
        float headY = Mth.lerp(squat, s[HEAD][Y], 22.0F);
        headY = Mth.lerp(lean, headY, 18.0F);
        headY = Mth.lerp(flat, headY, 21.0F);
        model.head.x = s[HEAD][X];
        model.head.xRot = headXr;
        model.head.yRot = Mth.lerp(flat, s[HEAD][YR], cYaw);
        model.head.zRot = Mth.lerp(flat, s[HEAD][ZR], 0.0F);
        model.head.y = headY;
        float headZ = Mth.lerp(squat, s[HEAD][Z], s[HEAD][Z] + 2.0F);
        headZ = Mth.lerp(lean, headZ, s[HEAD][Z] + 5.0F);
        headZ = Mth.lerp(flat, headZ, 0.0F);
        model.head.z = headZ;

        // ---- Arms: swing forward into the reach on the ground.
        float rArmXr = Mth.lerp(squat, s[RARM][XR], 0.7F);
        rArmXr = Mth.lerp(lean, rArmXr, 1.2F);
        // Arms end at the crawl reach with a roll of plus or minus 0.1, matching setArm.
        rArmXr = Mth.lerp(flat, rArmXr, 2.7915928F);
        float rArmY = Mth.lerp(squat, s[RARM][Y], 20.0F);
        rArmY = Mth.lerp(lean, rArmY, 16.0F);
        rArmY = Mth.lerp(flat, rArmY, 19.0F);
        model.rightArm.x = s[RARM][X];
        model.rightArm.xRot = rArmXr;
        model.rightArm.yRot = Mth.lerp(flat, s[RARM][YR], 0.0F);
        model.rightArm.zRot = Mth.lerp(flat, s[RARM][ZR], 0.1F);
        model.rightArm.y = rArmY;
        float rArmZ = Mth.lerp(squat, s[RARM][Z], s[RARM][Z] + 2.0F);
        rArmZ = Mth.lerp(lean, rArmZ, s[RARM][Z] + 5.0F);
        rArmZ = Mth.lerp(flat, rArmZ, 0.0F);
        model.rightArm.z = rArmZ;

        float lArmXr = Mth.lerp(squat, s[LARM][XR], 0.7F);
        lArmXr = Mth.lerp(lean, lArmXr, 1.2F);
        lArmXr = Mth.lerp(flat, lArmXr, 2.7915928F);
        float lArmY = Mth.lerp(squat, s[LARM][Y], 20.0F);
        lArmY = Mth.lerp(lean, lArmY, 16.0F);
        lArmY = Mth.lerp(flat, lArmY, 19.0F);
        model.leftArm.x = s[LARM][X];
        model.leftArm.xRot = lArmXr;
        model.leftArm.yRot = Mth.lerp(flat, s[LARM][YR], 0.0F);
        model.leftArm.zRot = Mth.lerp(flat, s[LARM][ZR], -0.1F);
        model.leftArm.y = lArmY;
        float lArmZ = Mth.lerp(squat, s[LARM][Z], s[LARM][Z] + 2.0F);
        lArmZ = Mth.lerp(lean, lArmZ, s[LARM][Z] + 5.0F);
        lArmZ = Mth.lerp(flat, lArmZ, 0.0F);
        model.leftArm.z = lArmZ;

        // ---- Legs: bend through the squat, then spread apart flat on the ground.
        float rLegXr = Mth.lerp(squat, s[RLEG][XR], 0.15F);
        rLegXr = Mth.lerp(lean, rLegXr, 0.8F);
        rLegXr = Mth.lerp(flat, rLegXr, -0.15F);
        float rLegY = Mth.lerp(squat, s[RLEG][Y], 20.0F);
        rLegY = Mth.lerp(lean, rLegY, 16.0F);
        rLegY = Mth.lerp(flat, rLegY, 19.0F);
        float rLegZ = Mth.lerp(squat, s[RLEG][Z], s[RLEG][Z] + 3.0F);
        rLegZ = Mth.lerp(lean, rLegZ, s[RLEG][Z] + 8.0F);
        rLegZ = Mth.lerp(flat, rLegZ, 2.0F);
        // LEG_SEP + 0.6 is 1.7, the spread setLeg uses, so the legs meet the crawl pose at full
        // blend.
        model.rightLeg.x = Mth.lerp(flat, s[RLEG][X], s[RLEG][X] + LEG_SEP + 0.6F);
        model.rightLeg.xRot = rLegXr;
        model.rightLeg.yRot = Mth.lerp(flat, s[RLEG][YR], 0.0F);
        model.rightLeg.zRot = Mth.lerp(flat, s[RLEG][ZR], 0.2F);
        model.rightLeg.y = rLegY;
        model.rightLeg.z = rLegZ;

        float lLegXr = Mth.lerp(squat, s[LLEG][XR], 0.15F);
        lLegXr = Mth.lerp(lean, lLegXr, 0.8F);
        lLegXr = Mth.lerp(flat, lLegXr, -0.15F);
        float lLegY = Mth.lerp(squat, s[LLEG][Y], 20.0F);
        lLegY = Mth.lerp(lean, lLegY, 16.0F);
        lLegY = Mth.lerp(flat, lLegY, 19.0F);
        float lLegZ = Mth.lerp(squat, s[LLEG][Z], s[LLEG][Z] + 3.0F);
        lLegZ = Mth.lerp(lean, lLegZ, s[LLEG][Z] + 8.0F);
        lLegZ = Mth.lerp(flat, lLegZ, 2.0F);
        model.leftLeg.x = Mth.lerp(flat, s[LLEG][X], s[LLEG][X] - LEG_SEP - 0.6F);
        model.leftLeg.xRot = lLegXr;
        model.leftLeg.yRot = Mth.lerp(flat, s[LLEG][YR], 0.0F);
        model.leftLeg.zRot = Mth.lerp(flat, s[LLEG][ZR], -0.2F);
        model.leftLeg.y = lLegY;
        model.leftLeg.z = lLegZ;
    }

    /** Copy the current pose of all six parts into the cache. */
    private static void cachePose(PlayerModel model) {
        // Segments are written in BODY to LLEG order with slots X, XR, YR, ZR, Y, Z, so writePose
        // must read the parts in this same sequence.
        int i = 0;
        i = store(model.body, i);
        i = store(model.head, i);
        i = store(model.rightArm, i);
        i = store(model.leftArm, i);
        i = store(model.rightLeg, i);
        store(model.leftLeg, i);
    }

    /** Write all cached part segments back onto the model. */
    private static void writePose(PlayerModel model) {
        int i = 0;
        i = load(model.body, i);
        i = load(model.head, i);
        i = load(model.rightArm, i);
        i = load(model.leftArm, i);
        i = load(model.rightLeg, i);
        load(model.leftLeg, i);
    }

    /**
     * Returns the offset six floats on, so the callers can chain one part after another.
     */
    private static int store(ModelPart part, int i) {
        poseCache[i + X] = part.x;
        poseCache[i + XR] = part.xRot;
        poseCache[i + YR] = part.yRot;
        poseCache[i + ZR] = part.zRot;
        poseCache[i + Y] = part.y;
        poseCache[i + Z] = part.z;
        return i + 6;
    }

    private static int load(ModelPart part, int i) {
        part.x = poseCache[i + X];
        part.xRot = poseCache[i + XR];
        part.yRot = poseCache[i + YR];
        part.zRot = poseCache[i + ZR];
        part.y = poseCache[i + Y];
        part.z = poseCache[i + Z];
        return i + 6;
    }

    /** One scratch matrix reused every frame so the prone blend allocates nothing.
     *  All reads from it happen before the model parts are written. */
    private static final float[][] SNAPSHOT = new float[6][6];

    /**
     * Returns the shared matrix, so its contents are valid only until the next snapshot call
     * overwrites them.
     */
    private static float[][] snapshot(PlayerModel m) {
        float[][] s = SNAPSHOT;
        grab(m.body, s[BODY]);
        grab(m.head, s[HEAD]);
        grab(m.rightArm, s[RARM]);
        grab(m.leftArm, s[LARM]);
        grab(m.rightLeg, s[RLEG]);
        grab(m.leftLeg, s[LLEG]);
        return s;
    }

    private static void grab(ModelPart p, float[] out) {
        out[X] = p.x;
        out[XR] = p.xRot;
        out[YR] = p.yRot;
        out[ZR] = p.zRot;
        out[Y] = p.y;
        out[Z] = p.z;
    }

    /** Smoothstep easing for the blend so transitions off/onto standing stay smooth. */
    private static float smooth(float t) {
        // For t in 0..1: 0.25 gives 0.156, 0.5 gives 0.5 and 0.75 gives 0.844; callers clamp first
        // because values outside that range overshoot.
        return t * t * (3F - 2F * t);
    }

    /** Clamp t to [0,1]. */
    private static float clamp01(float t) {
        return t < 0F ? 0F : (t > 1F ? 1F : t);
    }

    /**
     * Write the dive pose: all rotations are reset, then the body, head, arms and legs
     * are pitched forward near horizontal with the arms reaching ahead and slightly
     * spread and the legs trailing behind.
     */
    private static void applyDive(PlayerModel model) {
        // Each pitch below is an offset from a quarter turn.
        float bodyXr = HALF_PI - 0.2000f;
        float bodyZ = 0.0f;
        // 24 - 9 puts the body pivot at y 15; the arms sit at 13 and the head at 17.
        float bodyY = 24.0f - 9.0f;
        // Arms reach forward past the head and spread slightly to the sides.
        float armXr = HALF_PI + 0.5000f;
        float armYr = 0.3000f;
        float armY = bodyY - 2.0f;
        float armZ = 0.0f;
        float headXr = HALF_PI - 0.4000f;
        float headZ = bodyZ;
        float headY = bodyY + 2.0f;

        // All rotations, the hat's included, are zeroed first so yaw or roll from earlier posing
        // does not carry into the dive; x offsets are left as they were.
        resetRotations(model);
        model.body.xRot = bodyXr;
        model.body.y = bodyY;
        model.body.z = bodyZ;

        model.head.xRot = headXr;
        model.head.y = headY;
        model.head.z = headZ;

        model.rightArm.xRot = armXr;
        // Opposite yaw signs on the two arms spread them apart symmetrically.
        model.rightArm.yRot = armYr;
        model.rightArm.y = armY;
        model.rightArm.z = armZ;

        model.leftArm.xRot = armXr;
        model.leftArm.yRot = -armYr;
        model.leftArm.y = armY;
        model.leftArm.z = armZ;

        // Legs together, trailing behind the body.
        float legXr = HALF_PI + 0.3000f;
        float legY = bodyY;
        // Both legs share the body's y and a z of 12, so they stay together behind it.
        float legZ = 12.0f;
        model.rightLeg.xRot = legXr;
        model.rightLeg.y = legY;
        model.rightLeg.z = legZ;
        model.leftLeg.xRot = legXr;
        model.leftLeg.y = legY;
        model.leftLeg.z = legZ;
    }

    private static void resetRotations(PlayerModel model) {
        zeroRotations(model.body);
        zeroRotations(model.head);
        zeroRotations(model.hat);
        zeroRotations(model.rightArm);
        zeroRotations(model.leftArm);
        zeroRotations(model.rightLeg);
        zeroRotations(model.leftLeg);
    }

    private static void zeroRotations(ModelPart part) {
        part.xRot = 0f;
        part.yRot = 0f;
        part.zRot = 0f;
    }

    /**
     * Static-only holder; the private constructor blocks instances.
     */
    private TacticalAnimations() {
    }
}
