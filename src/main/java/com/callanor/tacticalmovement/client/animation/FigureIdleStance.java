/*
 * Poses a standing figure model once per render call: it blends in a relaxed stance with staggered
 * feet, soft knees and swaying hips, and while the figure stays still it plays one hashed idle per
 * world-clock slot on the free arms. apply runs the frame in a fixed order. entry fetches the
 * per-figure array, weight advances the stand blend and sets frameDt and hardOff, schedule writes
 * the idle kind, progress, flip and envelope into static fields, fade records or restores them,
 * and then stand and one arm pose write the model rotations. Those static fields are scratch
 * shared by these calls, so schedule and fade must run after weight in each apply.
 */
package com.callanor.tacticalmovement.client.animation;

import com.callanor.tacticalmovement.client.cosmetics.FigurePose;
import com.callanor.tacticalmovement.client.cosmetics.physics.FigureKind;
import com.callanor.tacticalmovement.client.debug.IdleTrace;
import com.callanor.tacticalmovement.client.debug.TacticalPoseDebug;
import com.callanor.tacticalmovement.movement.MovementStance;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Pose;

/**
 * Relaxed idle stance for the figure model: the knees soften, the hips sway from side to
 * side, and while the figure stands still it occasionally plays a scheduled idle on its
 * free arms.
 *
 * <ul>
 *   <li>{@link #KIND_SHIFT}: the weight shifts to the other leg, relaxing one knee.</li>
 *   <li>{@link #KIND_HIP}: one hand is placed on the hip.</li>
 *   <li>{@link #KIND_HEAD}: an idle head turn, which turns the torso and arms with it
 *       when both arms are free.</li>
 *   <li>{@link #KIND_STRETCH}: both arms are raised overhead with the head tipped back.</li>
 * </ul>
 */
public final class FigureIdleStance {
    /**
     * Length of each leg segment. Thigh plus shin hang LEG*(cos thigh + cos(thigh+shin)) below the
     * mount, so a straight leg reaches 12, matching the +12 ground offset in stand.
     */
    private static final float LEG = 6.0f;

    /**
     * Kind codes are stored as doubles in s[8] and read back with an int cast. KIND_STRETCH must
     * stay the highest, because forceIdle is clamped to it.
     */
    private static final int KIND_NONE = 0;
    private static final int KIND_SHIFT = 1;
    private static final int KIND_HIP = 2;
    private static final int KIND_HEAD = 3;
    private static final int KIND_STRETCH = 4;

    /**
     * Tunables read on every frame. Angles are in radians, durations and slot lengths in seconds,
     * rates are multiplied by seconds of frame time, and chances are compared against unit()
     * values in [0,1).
     */
    public static float width = 0.13f;
    public static float frontStep = 0.18f;
    public static float backStep = 0.07f;
    public static float softKnee = 0.08f;
    public static float hipShift = 0.55f;
    public static float shiftSway = 0.18f;
    public static float shiftRate = 0.45f;
    public static float rateIn = 3.0f;
    public static float rateOut = 25.0f;
    public static float walkGate = 0.12f;
    public static float walkStill = 0.03f;
    public static float climbSpeed = 0.35f;
    public static float settle = 0.05f;
    public static float slotLen = 12.0f;
    public static float skipChance = 0.15f;
    public static float stillLead = 2.5f;
    public static float shiftMin = 5.5f;
    public static float shiftMax = 7.5f;
    public static float relaxKnee = 0.22f;
    public static float hipMin = 4.5f;
    public static float hipMax = 6.5f;
    public static float hipHandOut = 4.4f;
    public static float hipHandDown = 7.6f;
    public static float elbowBack = 0.28f;
    public static float upperLen = 4.0f;
    public static float handLen = 5.5f;
    public static float lookMin = 4.0f;
    public static float lookMax = 5.5f;
    public static float lookYaw = 0.6f;
    public static float lookBody = 0.22f;
    public static float lookDip = 0.06f;
    public static float stretchMin = 3.0f;
    public static float stretchMax = 3.8f;
    public static float stretchRaise = 2.75f;
    public static float stretchSpread = 0.3f;
    public static float stretchElbow = 0.35f;
    public static float stretchHead = 0.22f;
    public static float stretchChance = 0.4f;
    public static float armRate = 12.0f;
    public static float idleOut = 0.35f;
    /**
     * A positive forceIdle replaces the hashed schedule with that kind, clamped to at most
     * KIND_STRETCH. A forcePhase of zero or more pins the progress, and a negative one loops the
     * idle.
     */
    public static int forceIdle = 0;
    public static float forcePhase = -1.0f;

    private FigureIdleStance() {}

    /**
     * Loosens the standing pose of the figure and plays the scheduled idle on the arms
     * that are currently free.
     */
    public static void apply(AvatarRenderState state, PlayerModel model) {
        // The pattern binding supplies the tactical stance and blend values; any other render
        // state is left untouched.
        if (!(state instanceof TacticalRenderStateAccess pose)) return;
        // Only the female figure with jointed shins gets the relaxed stance.
        if (state.id == FigurePose.ID || !FigureKind.of(state).female()) return;
        // stand fetches both shins with getChild, so a model without them is skipped here.
        if (!model.rightLeg.hasChild("right_shin") || !model.leftLeg.hasChild("left_shin")) {
            return;
        }

        double[] s = entry(state);
        float weight = weight(state, pose, s);
        // Returns only when the stance is fully off and no idle is still fading, so a running idle
        // can finish its fade-out after the stand blend has reached zero.
        if (weight <= 0.001f && s[7] <= 0.0) return;

        boolean rightMain = state.mainArm != HumanoidArm.LEFT;
        // A busy figure counts neither arm as free, even with empty hands.
        boolean busy = state.isUsingItem || state.swingAnimation > 0.0f
            || state.currentSwing != null || GunAnim.posed(state);
        boolean rightFree = !busy && state.rightHandItemStack.isEmpty();
        boolean leftFree = !busy && state.leftHandItemStack.isEmpty();
        // Each arm's free value eases toward 1 or 0 at armRate per second. At a frameDt of 0.0167
        // it moves 12*0.0167, about 20% of the gap. When frameDt is 0 it does not move.
        s[5] = ease(s[5], rightFree ? 1.0 : 0.0, armRate * frameDt);
        s[6] = ease(s[6], leftFree ? 1.0 : 0.0, armRate * frameDt);

        // schedule sets kind to this slot's idle or to KIND_NONE, and fade then stores it or
        // brings back the held one that is fading out, so the two must run in this order.
        schedule(state, pose, s, rightFree, leftFree);
        fade(s);

        IdleTrace.note(kind, prog, env, weight, (float) s[7]);

        // A weight shift swings the hips over to the other side and relaxes one knee.
        float side = rightMain ? 1f : -1f;
        float relax = 0f;
        // side starts at +1 for a right main arm. A shift moves it through side*(1-2*env): env 0.5
        // gives 0, with the hips centred, and env 1 gives -1, with the hips on the far side.
        if (kind == KIND_SHIFT) {
            side *= 1f - 2f * env;
            relax = relaxKnee * env;
        }
        // The arm idles below can still play while the stand weight is zero, as long as the fade
        // is open.
        if (weight > 0.001f) stand(state, model, weight, side, relax);

        // env here already includes the fade factor applied in fade.
        float a = env;
        if (a <= 0.001f) return;
        if (kind == KIND_HIP) {
            // The hand picked when the slot started, scaled by how free that arm is.
            boolean right = s[14] > 0.5;
            // The envelope is scaled by the chosen arm's free value, so if that arm becomes busy
            // its hip pose eases out.
            handToHip(model, right, a * (float) (right ? s[5] : s[6]));
        } else if (kind == KIND_STRETCH) {
            // The stretch uses both arms, so both have to be free.
            stretch(model, a * (float) Math.min(s[5], s[6]));
        } else if (kind == KIND_HEAD) {
            // The torso only follows the head when both arms are free.
            look(model, a, (float) Math.min(s[5], s[6]));
        }
    }

    /**
     * Per-figure animation state: [0] stand blend, [1] last update nanos, [2] last y,
     * [3] last moved nanos, [4] world seconds when the figure last was not idle-ready,
     * [5] right-arm-free ease, [6] left-arm-free ease, [7] idle fade, [8] held idle kind,
     * [9] held progress, [10] held flip, [11] held envelope, [12] slot the arms were chosen
     * for, [13] both hands free at that slot, [14] hip pose uses the right arm.
     */
    private static final Map<Integer, double[]> STATE = new HashMap<>();

    /**
     * These are set afresh on each apply call and are not per figure. schedule writes them, fade
     * may overwrite them with held values, and apply, look and stand read them.
     */
    private static int kind;
    private static float env;
    private static float prog;
    private static boolean flip;
    /**
     * frameDt is zero when less than 2 ms has passed since the last sample, which freezes every
     * rate-based ease for that call.
     */
    private static float frameDt;
    /**
     * hardOff is computed in weight and read in fade, where it clears the idle at once.
     */
    private static boolean hardOff;

    /**
     * Entries are keyed by render id. When more than 64 are stored, any entry whose last sample
     * time s[1] is over 5 s old is dropped.
     */
    private static double[] entry(AvatarRenderState state) {
        long now = System.nanoTime();
        if (STATE.size() > 64) {
            STATE.values().removeIf(v -> now - (long) v[1] > 5_000_000_000L);
        }
        return STATE.computeIfAbsent(state.id, i -> {
            double[] fresh = new double[15];
            fresh[1] = now;
            fresh[2] = state.y;
            fresh[3] = now;
            fresh[4] = worldSeconds(state);
            fresh[5] = fresh[6] = 1;
            // Because NaN equals nothing, the first slot always sees s[12] != window and chooses
            // the arms.
            fresh[12] = Double.NaN; // no slot chosen yet
            return fresh;
        });
    }

    /**
     * Returns the stand weight in [0,1]. It also stamps movement times into s and sets frameDt and
     * hardOff for the later calls.
     */
    private static float weight(AvatarRenderState state, TacticalRenderStateAccess pose, double[] s) {
        long now = System.nanoTime();
        // dt is clamped to [0, 0.1] s, so a long pause advances the blends by at most one 0.1 s
        // step.
        float dt = (float) Math.min(0.1, Math.max(0.0, (now - (long) s[1]) / 1.0e9));
        // Steps shorter than 2 ms are not sampled, so the fades only advance on real steps.
        frameDt = 0;
        if (dt > 0.002f) {
            // Vertical movement faster than the climb speed counts as moving.
            if (Math.abs(state.y - s[2]) / dt > climbSpeed) {
                // A vertical speed above climbSpeed marks movement. For example, 0.01 up in 0.02 s
                // is 0.5 per second.
                s[3] = now;
            }
            s[1] = now;
            s[2] = state.y;
            frameDt = dt;
        }

        float speed = state.walkAnimationSpeed;
        // States in which the layer is switched off at once instead of fading out.
        hardOff = TacticalPoseDebug.enabled || CustomPoses.isActive(state.id)
            || state.isPassenger || state.isFallFlying || state.isVisuallySwimming
            || state.isAutoSpinAttack || state.swimAmount > 0.01f || state.deathTime > 0.0f
            || (state.pose != null && state.pose != Pose.STANDING && state.pose != Pose.CROUCHING);

        // plain means a fully upright stance with no crouch, prone, water or custom pose active.
        boolean plain = !hardOff
            && pose.tacticalMovement$getStance() == MovementStance.STANDING
            && pose.tacticalMovement$getProneBlend() < 0.001f
            && pose.tacticalMovement$getCrouchBlend() < 0.001f
            && !state.isCrouching
            && !state.isInWater && (state.pose == null || state.pose == Pose.STANDING)
            // A figure in a custom pose is left alone.
            && !FigurePoses.isActive(state.id);
        // Walking faster than walkGate also marks movement, which restarts the settle wait.
        if (speed > walkGate) s[3] = now;
        boolean settled = (now - (long) s[3]) / 1.0e9 > settle;
        float target = (plain && settled) ? 1f : 0f;
        // s[4] keeps moving forward while the figure is not ready, so the stillLead wait in
        // schedule counts from the moment it came to rest.
        if (target < 1f) s[4] = worldSeconds(state);
        float b = (float) s[0];
        if (frameDt > 0) {
            // The blend rises at rateIn and falls at rateOut. With dt 0.02, rising closes 6% of
            // the gap and falling closes 50%.
            float k = target > b ? rateIn : rateOut;
            b += (target - b) * Math.min(1f, dt * k);
        }
        if (hardOff) b = 0f;
        s[0] = b;

        // Fade out with walking speed and with any crouch, prone or sneak blend.
        float gate = 1f - Math.clamp((speed - walkStill) / (walkGate - walkStill), 0f, 1f);
        float crouch = Math.clamp(Math.max(pose.tacticalMovement$getCrouchBlend(),
            pose.tacticalMovement$getProneBlend()), 0f, 1f);
        float sneak = Math.clamp(pose.tacticalMovement$getSneakBlend(), 0f, 1f);
        // The walk gate is 1 at speed 0.03 or below and 0 at 0.12 or above; at 0.075 it is 0.5.
        // The product of the blends is then passed through smooth.
        return smooth(b * gate * (1f - crouch) * (1f - sneak));
    }

    /**
     * The fade s[7] rises to 1 over 0.15 s while an idle is scheduled. With no idle it falls over
     * idleOut seconds, never less than 0.05, and replays the last stored kind, progress, flip and
     * envelope frozen in place.
     */
    private static void fade(double[] s) {
        if (hardOff) {
            s[7] = 0;
            s[8] = KIND_NONE;
            kind = KIND_NONE;
            env = 0f;
            return;
        }
        if (kind != KIND_NONE) {
            // The current idle is stored so it can be held if its slot ends or the schedule
            // returns early.
            s[7] = Math.min(1.0, s[7] + frameDt / 0.15);
            s[8] = kind;
            s[9] = prog;
            s[10] = flip ? 1.0 : 0.0;
            s[11] = env;
        } else {
            // No idle is scheduled: keep the last one held while it fades out.
            s[7] = Math.max(0.0, s[7] - frameDt / Math.max(0.05f, idleOut));
            if (s[7] > 0 && s[8] != KIND_NONE) {
                kind = (int) s[8];
                prog = (float) s[9];
                flip = s[10] > 0.5;
                env = (float) s[11];
            } else {
                s[8] = KIND_NONE;
            }
        }
        // The envelope is scaled by the smoothed fade, so a held idle eases out without moving.
        env *= smooth((float) s[7]);
    }

    /**
     * Picks the idle for the current time slot of the world clock, and its progress within
     * that slot.
     */
    private static void schedule(AvatarRenderState state, TacticalRenderStateAccess pose,
            double[] s, boolean rightFree, boolean leftFree) {
        // Cleared first so that every early return means no idle.
        kind = KIND_NONE;
        env = 0f;
        double t = worldSeconds(state);
        // A negative clock value schedules nothing.
        if (t < 0) return;
        float p;
        int k;
        if (forceIdle > 0) {
            // A forced idle for testing: played at a fixed phase, or looped once the figure
            // has stood still.
            k = Math.min(forceIdle, KIND_STRETCH);
            // A forced idle uses the middle of its duration range; for a shift that is lerp(0.5,
            // 5.5, 7.5) = 6.5 s.
            float dur = duration(k, 0.5f);
            if (forcePhase >= 0f) {
                p = Math.min(forcePhase, 1f);
            } else {
                // The forced idle plays for dur and then pauses for 1.5 s, with the cycle counted
                // from 0.5 s after the figure came to rest (s[4]).
                double cycle = dur + 1.5;
                double u = (t - s[4] - 0.5) % cycle;
                if (u < 0 || u > dur) return;
                p = (float) (u / dur);
            }
            flip = false;
            // A NaN window means s[12] never matches a real slot number.
            choose(state, s, Double.NaN, rightFree, leftFree);
        } else {
            // Offset per character so they do not all move together.
            double offset = unit(mix(state.id, Long.MIN_VALUE)) * slotLen;
            // The offset lies in [0, slotLen) and is fixed per id, so each figure's slots start at
            // a different time.
            double tt = t + offset;
            // With slotLen 12 and tt 30, window is 2 and u is 6 s into that slot.
            long window = (long) Math.floor(tt / slotLen);
            double u = tt - window * slotLen;
            long h = mix(state.id, window);
            if (unit(h) < skipChance) return; // not every slot does anything
            // The hash picks k in 1..3 (shift, hip or head). A stretch only comes from upgrading a
            // head turn.
            k = 1 + Math.min(2, (int) (unit(h * 31 + 7) * 3));
            // A head turn may become a stretch when both hands were free at the slot start.
            if (k == KIND_HEAD && unit(h * 17 + 3) < stretchChance && s[12] == window
                && s[13] > 0.5) {
                // The s[12] == window test holds only on calls after the arms were chosen in this
                // slot; the first call of a slot is handled by the matching check below.
                k = KIND_STRETCH;
            }
            // Duration and start offset come from the slot hash, so they stay the same on every
            // call within the slot.
            float dur = duration(k, (float) unit(h * 13 + 5));
            // offs places the idle inside the slot. For example, a 6.5 s idle in a 12 s slot
            // starts somewhere in [0, 5.5).
            double offs = unit(h * 29 + 11) * Math.max(0, slotLen - dur);
            // The idle must start a while after the figure came to rest.
            if (window * slotLen - offset + offs < s[4] + stillLead) return;
            // The idle's absolute start time must be at least stillLead seconds after s[4]. p is
            // the fraction of the idle that has elapsed.
            p = (float) ((u - offs) / dur);
            if (p < 0 || p > 1) return;

            // The arms are chosen once per slot, when the idle starts.
            if (s[12] != window) {
                // Recording the window here makes later calls in this slot skip the choice, so the
                // arms stay fixed.
                choose(state, s, window, rightFree, leftFree);
                // This repeats the stretch upgrade with the freshly chosen s[13]. Because a
                // stretch has its own duration range, dur, offs and p are recomputed.
                if (k == KIND_HEAD && s[13] > 0.5 && unit(h * 17 + 3) < stretchChance) {
                    k = KIND_STRETCH;
                    dur = duration(k, (float) unit(h * 13 + 5));
                    offs = unit(h * 29 + 11) * Math.max(0, slotLen - dur);
                    p = (float) ((u - offs) / dur);
                    if (p < 0 || p > 1) return;
                }
            }
            // The low bit of the slot hash decides which way the head turns first.
            flip = (h & 1) != 0;
        }

        // True only for the local player while the camera is in first person.
        boolean firstPerson = pose.tacticalMovement$isLocalPlayer()
            && Minecraft.getInstance().options.getCameraType().isFirstPerson();
        // In first person only the weight shift plays.
        if (k != KIND_SHIFT && firstPerson) return;
        // For first-person views this line is reached only by a shift.
        kind = k;
        prog = p;
        // A head turn uses an envelope of 1, because look's own curve already starts and ends at
        // zero.
        env = switch (k) {
            case KIND_SHIFT -> envelope(p, 0.22f, 0.22f);
            case KIND_HIP -> envelope(p, 0.16f, 0.16f);
            case KIND_STRETCH -> envelope(p, 0.35f, 0.40f);
            default -> 1f;
        };
    }

    /**
     * window is stored in s[12] and whether both hands are free in s[13]. s[14] picks the hip arm:
     * with a right main arm, the right arm is used if it is free or the left is busy; with a left
     * main arm, the right arm is used only if the left is busy and the right is free.
     */
    private static void choose(AvatarRenderState state, double[] s, double window, boolean rightFree, boolean leftFree) {
        boolean rightMain = state.mainArm != HumanoidArm.LEFT;
        s[12] = window;
        // The stretch needs both hands free.
        s[13] = rightFree && leftFree ? 1 : 0;
        // The hip pose prefers the main arm when it is free.
        s[14] = ((rightMain ? rightFree || !leftFree : !leftFree && rightFree)) ? 1 : 0;
    }

    /**
     * r in [0,1] places the duration inside the kind's range; any other kind uses the head-turn
     * range.
     */
    private static float duration(int k, float r) {
        return switch (k) {
            case KIND_SHIFT -> Mth.lerp(r, shiftMin, shiftMax);
            case KIND_HIP -> Mth.lerp(r, hipMin, hipMax);
            case KIND_STRETCH -> Mth.lerp(r, stretchMin, stretchMax);
            default -> Mth.lerp(r, lookMin, lookMax);
        };
    }

    /**
     * Standing pose: staggered feet, softened knees and a hip shift, with the body lowered
     * so the lower foot stays on the ground.
     */
    private static void stand(AvatarRenderState state, PlayerModel m, float w, float side, float relaxKnee) {
        ModelPart shinR = m.rightLeg.getChild("right_shin");
        ModelPart shinL = m.leftLeg.getChild("left_shin");

        boolean rightMain = state.mainArm != HumanoidArm.LEFT;
        // The leg on the main-arm side steps back by backStep and the other steps forward by
        // frontStep; both are blended in by w.
        float xR = rightMain ? backStep : -frontStep;
        float xL = rightMain ? -frontStep : backStep;
        // The sway amplitude is hipShift*(1 ± shiftSway), which runs over ageInTicks/20 at
        // shiftRate. At full weight it ranges from 0.451 to 0.649.
        float sway = hipShift * (1f + shiftSway
            * Mth.sin(state.ageInTicks / 20f * shiftRate)) * w;
        // shift takes its sign from side, so the weight-shift idle carries the hips across.
        float shift = -sway * side;

        // The ground sits one straight leg (12) below each mount.
        float groundR = m.rightLeg.y + 12.0f;
        float groundL = m.leftLeg.y + 12.0f;
        float hipR = m.rightLeg.x;
        float hipL = m.leftLeg.x;
        // Each foot target is set outward from its hip by 12*sin(width).
        float footR = hipR - 12.0f * Mth.sin(width);
        float footL = hipL + 12.0f * Mth.sin(width);

        // Tilt the body and swing the leg mounts with it for the hip shift.
        float shiftAngle = (float) Math.asin(Math.clamp(-shift / 12.0f, -0.5f, 0.5f));
        // The tilt is asin(-shift/12), clamped to asin(±0.5). A shift of -0.55 tilts by about
        // 0.046 rad.
        float cosS = Mth.cos(shiftAngle);
        float sinS = Mth.sin(shiftAngle);
        // The leg mounts are rotated about the body pivot by the same angle that is then added to
        // the body roll.
        hipFollow(m.rightLeg, m.body, cosS, sinS);
        hipFollow(m.leftLeg, m.body, cosS, sinS);
        m.body.zRot += shiftAngle;

        // The thigh tips back by half the bend and the shin forward by the full bend, which keeps
        // the foot roughly under the hip.
        float k = softKnee * w;
        m.rightLeg.xRot = Mth.lerp(w, m.rightLeg.xRot, xR) - 0.5f * k;
        m.leftLeg.xRot = Mth.lerp(w, m.leftLeg.xRot, xL) - 0.5f * k;
        shinR.xRot += k;
        shinL.xRot += k;

        // Roll each leg from its shifted mount toward its foot.
        float reachR = LEG * (Mth.cos(m.rightLeg.xRot) + Mth.cos(m.rightLeg.xRot + shinR.xRot));
        // reach is each leg's vertical span after the knee bend.
        float reachL = LEG * (Mth.cos(m.leftLeg.xRot) + Mth.cos(m.leftLeg.xRot + shinL.xRot));
        // The roll is asin of the horizontal gap over the reach, clamped to ±0.4. The reach is
        // floored at 1 before dividing.
        float rollR = (float) Math.asin(Math.clamp((m.rightLeg.x - footR) / Math.max(1f, reachR), -0.4f, 0.4f));
        float rollL = (float) Math.asin(Math.clamp((m.leftLeg.x - footL) / Math.max(1f, reachL), -0.4f, 0.4f));
        m.rightLeg.zRot = Mth.lerp(w, m.rightLeg.zRot, rollR);
        m.leftLeg.zRot = Mth.lerp(w, m.leftLeg.zRot, rollL);

        // footRY and footLY hold the height of each leg's lower end after the roll.
        float footRY = m.rightLeg.y + Mth.cos(m.rightLeg.zRot) * reachR;
        float footLY = m.leftLeg.y + Mth.cos(m.leftLeg.zRot) * reachL;
        // Only the leg whose end lies further down (larger y) by more than 0.01 gets its knee bent
        // toward the other.
        if (footRY > footLY + 0.01f) {
            footRY = evenKnee(m.rightLeg, shinR, footLY);
        } else if (footLY > footRY + 0.01f) {
            footLY = evenKnee(m.leftLeg, shinL, footRY);
        }

        // The relaxed knee of the weight shift is bent after the legs are evened out.
        float relaxed = relaxKnee * w;
        // The relaxed knee is on the main-arm side. Because the legs were evened first, this bend
        // shortens that leg instead of being undone.
        if (relaxed > 0) {
            ModelPart leg = rightMain ? m.rightLeg : m.leftLeg;
            ModelPart shin = rightMain ? shinR : shinL;
            leg.xRot -= 0.5f * relaxed;
            shin.xRot += relaxed;
            float newY = leg.y + Mth.cos(leg.zRot) * LEG * (Mth.cos(leg.xRot) + Mth.cos(leg.xRot + shin.xRot));
            if (rightMain) footRY = newY; else footLY = newY;
        }

        // Lower the whole figure onto the lower foot; larger corrections are ignored.
        float drop = Math.min(groundR - footRY, groundL - footLY);
        // drop is the smaller gap between ground and leg end. For example, ends at 11.8 and 11.9
        // against a ground of 12 give a shift of 0.1 to all parts.
        if (drop != 0 && Math.abs(drop) < 2.0f) {
            m.body.y += drop;
            m.head.y += drop;
            m.rightArm.y += drop;
            m.leftArm.y += drop;
            m.rightLeg.y += drop;
            m.leftLeg.y += drop;
        }
    }

    /**
     * Places one hand on the hip with two-bone inverse kinematics over the upper arm and
     * the forearm.
     */
    private static void handToHip(PlayerModel m, boolean right, float w) {
        if (w <= 0.001f) return;
        ModelPart arm = right ? m.rightArm : m.leftArm;
        String fname = right ? "right_forearm" : "left_forearm";
        if (!arm.hasChild(fname)) return;
        ModelPart fore = arm.getChild(fname);

        // Hand target beside the body, following the body's roll.
        float out = right ? -1f : 1f;
        // The hand target lies hipHandDown below the shoulder and hipHandOut to the side, moved
        // along with the body roll.
        float lowY = arm.y + hipHandDown;
        float lowX = m.body.x + out * hipHandOut - (lowY - m.body.y) * Mth.sin(m.body.zRot);
        // Multiplying by out mirrors the left side, so the same solve works for both arms.
        float dx = (lowX - arm.x) * out;
        float dy = lowY - arm.y;
        // The distance is clamped to what two bones can reach: 1.6 to 9.45 with the default
        // lengths.
        float d = Math.clamp(Mth.sqrt(dx * dx + dy * dy),
            Math.abs(upperLen - handLen) + 0.1f, upperLen + handLen - 0.05f);
        // By the law of cosines, the shoulder angle is the direction to the target plus the
        // interior angle at the shoulder, and the elbow bend is pi minus the interior elbow angle.
        float toTarget = (float) Math.atan2(dx, dy);
        // The elbow bends outward, away from the body.
        float theta = toTarget + (float) Math.acos(Math.clamp((upperLen * upperLen + d * d
            - handLen * handLen) / (2f * upperLen * d), -1f, 1f));
        float bend = (float) Math.PI - (float) Math.acos(Math.clamp((upperLen * upperLen
            + handLen * handLen - d * d) / (2f * upperLen * handLen), -1f, 1f));

        // Every angle is blended by w from the model's current pose.
        arm.xRot = Mth.lerp(w, arm.xRot, elbowBack);
        arm.yRot = Mth.lerp(w, arm.yRot, 0f);
        arm.zRot = Mth.lerp(w, arm.zRot, -out * theta);
        fore.xRot = Mth.lerp(w, fore.xRot, -elbowBack * 0.5f);
        fore.yRot = Mth.lerp(w, fore.yRot, 0f);
        fore.zRot = Mth.lerp(w, fore.zRot, out * bend);
    }

    /**
     * An idle head turn: to one side, hold, over to the other side, hold, and back. The
     * flip decides which side comes first.
     */
    private static void look(PlayerModel m, float w, float armsOk) {
        // Curve: rise to 1 over 0–0.22, hold until 0.42, swing to -0.7 by 0.66, hold until 0.80,
        // then return to 0. At p=0.54, smooth(0.5)=0.5 gives 0.15.
        float y;
        float p = prog;
        if (p < 0.22f) {
            y = smooth(p / 0.22f);
        } else if (p < 0.42f) {
            y = 1f;
        } else if (p < 0.66f) {
            y = Mth.lerp(smooth((p - 0.42f) / 0.24f), 1f, -0.7f);
        } else if (p < 0.80f) {
            y = -0.7f;
        } else {
            y = -0.7f * (1f - smooth((p - 0.80f) / 0.20f));
        }
        y *= flip ? -1f : 1f;

        float yaw = lookYaw * y * w;
        // The torso turns by a fraction lookBody of the head yaw, scaled by the lesser arm-free
        // value, so it does not follow when either arm is busy.
        float body = lookBody * yaw * armsOk;
        m.head.yRot += yaw;
        // The head dips in proportion to how far it is turned, whichever side it faces.
        m.head.xRot += lookDip * Math.abs(y) * w;
        // The torso turns a little with the head and carries the arms round with it.
        if (body != 0) {
            // The arm mounts are swung about the body before the arms get the same yaw, so they
            // stay attached to the turned torso.
            m.body.yRot += body;
            float cb = Mth.cos(body);
            float sb = Mth.sin(body);
            turnAbout(m.rightArm, m.body, cb, sb);
            turnAbout(m.leftArm, m.body, cb, sb);
            m.rightArm.yRot += body;
            m.leftArm.yRot += body;
        }
    }

    /**
     * Both arms raised overhead and spread, elbows slightly bent, head tipped back.
     */
    private static void stretch(PlayerModel m, float a) {
        // Every joint is blended by a toward the overhead target. The forearms are posed only if
        // the model has them.
        if (a <= 0.001f) return;
        m.rightArm.xRot = Mth.lerp(a, m.rightArm.xRot, -stretchRaise);
        m.rightArm.yRot = Mth.lerp(a, m.rightArm.yRot, 0f);
        m.rightArm.zRot = Mth.lerp(a, m.rightArm.zRot, -stretchSpread);
        m.leftArm.xRot = Mth.lerp(a, m.leftArm.xRot, -stretchRaise);
        m.leftArm.yRot = Mth.lerp(a, m.leftArm.yRot, 0f);
        m.leftArm.zRot = Mth.lerp(a, m.leftArm.zRot, stretchSpread);

        if (m.rightArm.hasChild("right_forearm")) {
            ModelPart fr = m.rightArm.getChild("right_forearm");
            fr.xRot = Mth.lerp(a, fr.xRot, -stretchElbow);
            fr.yRot = Mth.lerp(a, fr.yRot, 0f);
            fr.zRot = Mth.lerp(a, fr.zRot, 0f);
        }
        if (m.leftArm.hasChild("left_forearm")) {
            ModelPart fl = m.leftArm.getChild("left_forearm");
            fl.xRot = Mth.lerp(a, fl.xRot, -stretchElbow);
            fl.yRot = Mth.lerp(a, fl.yRot, 0f);
            fl.zRot = Mth.lerp(a, fl.zRot, 0f);
        }
        // Subtracting from xRot tips the head back.
        m.head.xRot -= stretchHead * a;
    }

    /**
     * Bends the knee of the longer leg so its foot comes up to the given height, within a
     * small limit, and returns the resulting foot height.
     */
    private static float evenKnee(ModelPart leg, ModelPart shin, float footY) {
        // The roll's cosine is floored at 0.5. Solving for the shin gives cos(thigh+shin) = target
        // span/(cosRoll*LEG) - cos(thigh), and the result is used only if it bends the knee further
        // but stays under 0.6 rad.
        float cosRoll = Math.max(0.5f, Mth.cos(leg.zRot));
        float c = Math.clamp((footY - leg.y) / cosRoll / LEG - Mth.cos(leg.xRot), -1, 1);
        float want = (float) Math.acos(c) - leg.xRot;
        if (want > shin.xRot && want < 0.6f) shin.xRot = want;
        return leg.y + cosRoll * LEG * (Mth.cos(leg.xRot) + Mth.cos(leg.xRot + shin.xRot));
    }

    /** Rotates a leg's mount point about the body's pivot in the x/y plane. */
    private static void hipFollow(ModelPart leg, ModelPart body, float cosS, float sinS) {
        // This is a plain 2D rotation of the mount's offset from the body pivot.
        float rx = leg.x - body.x;
        float ry = leg.y - body.y;
        leg.x = body.x + rx * cosS - ry * sinS;
        leg.y = body.y + rx * sinS + ry * cosS;
    }

    /** Yaws a body-mounted part's mount point about the body's x and z. */
    private static void turnAbout(ModelPart arm, ModelPart body, float cb, float sb) {
        // This rotates the offset in the x/z plane, with the sign chosen to match the added yRot.
        float rx = arm.x - body.x;
        float rz = arm.z - body.z;
        arm.x = body.x + rx * cb + rz * sb;
        arm.z = body.z - rx * sb + rz * cb;
    }

    private static double worldSeconds(AvatarRenderState state) {
        // Every figure reads the same shared clock.
        return WorldClock.seconds();
    }

    // ── shared helpers ────
    private static float envelope(float p, float in, float out) {
        // This multiplies a rise over the first `in` fraction by a fall over the last `out`. For
        // example, envelope(0.11, 0.22, 0.22) = smooth(0.5) = 0.5.
        return smooth(p / in) * smooth((1f - p) / out);
    }

    private static float smooth(float x) {
        float c = Math.clamp(x, 0f, 1f);
        // Smoothstep, 3c² - 2c³, with flat ends; smooth(0.5) = 0.5.
        return c * c * (3f - 2f * c);
    }

    private static double ease(double value, double target, float step) {
        // The step fraction is clamped to [0,1], so large rates snap to the target without
        // overshooting.
        return value + (target - value) * Math.min(1f, Math.max(0f, step));
    }

    private static long mix(int id, long window) {
        // Mixes id and window through xor-shift-multiply rounds. The result depends only on its
        // inputs, so each slot's choices repeat on every call.
        long h = window * 0x9E3779B97F4A7C15L + id * 0xC2B2AE3D27D4EB4FL + 1609587929392839161L;
        h = (h ^ h >>> 30) * 0xBF58476D1CE4E5B9L;
        h = (h ^ h >>> 27) * 0x94D049BB133111EBL;
        return h ^ h >>> 31;
    }

    private static double unit(long h) {
        // Mixes again, then scales the top 53 bits by 2^-53 to give a double in [0,1).
        return (mix((int) h, h >>> 17) >>> 11) * 0x1.0p-53;
    }
}
