/*
 * Adds first-person stance motion to the hands and the camera: bob on stance changes, idle sway
 * while standing, reach during a dive, and an overshoot and shake after landing. applyHands() and
 * applyCamera() each call track() first, which records dive edges and stance transitions as start
 * timestamps. Each effect is then computed from the time since its timestamp, not from an
 * accumulated dt. The public tuning fields can be edited at runtime, and the reset methods restore
 * their defaults.
 */
package com.callanor.tacticalmovement.client.animation;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.callanor.tacticalmovement.movement.MovementStance;
import com.callanor.tacticalmovement.movement.MovementStateAccess;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * Prvoosobove efekty postoja: bob pri zmene crouch/prone, idle kyvanie,
 * skok do prone s dopadom a poloha ruky pri crouchi.
 */
public final class FpStanceAnim {

    /* ---- DIVE ---- */
    public static float diveReach = 0.40F;
    public static float diveLift = 0.10F;
    public static float diveImpact = 1.0F;
    public static float diveReachIn = 0.16F;
    public static float diveReturn = 0.60F;

    /* ---- BOB: pre kazdu udalost {posun kamery, rotacia, posun ruk} ---- */
    public static final float[][] bob = new float[4][3];
    /**
     * The order matches the bobKind index and the rows of bob and BOB_DEFAULT.
     */
    public static final String[] BOB_NAMES =
            {"entercrouch", "enterprone", "exitcrouch", "exitprone"};
    /**
     * Columns: camera offset, rotation in degrees (shared by hands and camera), hand offset. Exit
     * rows have the opposite sign to enter rows.
     */
    private static final float[][] BOB_DEFAULT = {
            {-0.06F, 1.4F, -0.05F},
            {-0.16F, 4.0F, -0.12F},
            {0.04F, -1.0F, 0.035F},
            {0.10F, -3.0F, 0.080F},
    };
    public static float bobDecay = 5.5F;
    public static float bobFreq = 13.0F;
    static {
        // The idle fields are set here and then again by their own initializers below, which run
        // after this block; both use the same values.
        resetBobs();
    }

    public static void resetBobs() {
        for (int i = 0; i < bob.length; i++)
            System.arraycopy(BOB_DEFAULT[i], 0, bob[i], 0, 3);
        bobDecay = 5.5F;
        bobFreq = 13.0F;
        idleCam = 0.0028F;
        idleHand = 0.0040F;
        idleRate = 1.8F;
    }

    /** Idle: jemne kyvanie pri statí. */
    public static float idleCam = 0.0028F;
    public static float idleHand = 0.0040F;
    public static float idleRate = 1.8F;

    private FpStanceAnim() {
    }

    public static void resetDive() {
        diveReach = 0.40F;
        diveLift = 0.10F;
        diveImpact = 1.0F;
        diveReachIn = 0.16F;
        diveReturn = 0.60F;
    }

    // ---- CROUCH SWORD ----
    public static float crouchX = 0.22F;
    public static float crouchY = -0.14F;
    public static float crouchZ = 0.14F;
    public static float crouchPitch = 8.0F;
    public static float crouchYaw = 0.0F;
    public static float crouchRoll = 0.0F;

    public static void resetCrouch() {
        crouchX = 0.22F;
        crouchY = -0.14F;
        crouchZ = 0.14F;
        crouchPitch = 8.0F;
        crouchYaw = 0.0F;
        crouchRoll = 0.0F;
    }

    private static MovementStance lastStance = MovementStance.STANDING;

    // ---- BOB stav: ktora udalost a odkedy sa hra ----
    private static int bobKind = -1;   // 0 entercrouch, 1 enterprone, 2 exitcrouch, 3 exitprone
    private static long bobStart;

    private static boolean wasDiving;
    private static long diveStart;
    /**
     * Landing time, or -1 while no landing is in progress.
     */
    private static long landStart = -1;

    private static float smooth(float x) {
        x = Math.clamp(x, 0f, 1f);
        return x * x * (3f - 2f * x);
    }

    /** Sleduje zaciatok/koniec skoku a zmeny postoja. */
    private static void track() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            // Resetting the flag lets a dive seen after the player reappears start a fresh reach.
            wasDiving = false;
            return;
        }
        boolean diving = ((MovementStateAccess) player).tacticalMovement$getStance()
                == MovementStance.DIVING;
        long now = System.nanoTime();
        if (diving && !wasDiving) {
            diveStart = now;
            landStart = -1;
        } else if (!diving && wasDiving) {
            landStart = now;
        }
        wasDiving = diving;
        // Zmena postoja spusti prislusny bob.
        var stance = ((MovementStateAccess) player).tacticalMovement$getStance();
        if (stance != lastStance) {
            // Only these four transitions start a bob; any other change, such as into or out of
            // diving, just updates lastStance.
            int kind = -1;
            if (stance == MovementStance.CROUCHING && lastStance == MovementStance.STANDING) kind = 0;
            else if (stance == MovementStance.PRONE
                    && (lastStance == MovementStance.STANDING || lastStance == MovementStance.CROUCHING)) kind = 1;
            else if (lastStance == MovementStance.CROUCHING && stance == MovementStance.STANDING) kind = 2;
            else if (lastStance == MovementStance.PRONE
                    && (stance == MovementStance.STANDING || stance == MovementStance.CROUCHING)) kind = 3;
            if (kind >= 0) {
                bobKind = kind;
                bobStart = now;
            }
            lastStance = stance;
        }
    }

    /** Tlmena sinusovka bobu. */
    private static float bobWave() {
        if (bobKind < 0) return 0f;
        float t = seconds(bobStart);
        // Bobs stop after 1.5 s. At t = 0.1 with the defaults, the wave is exp(−0.55) × sin(1.3) ≈
        // 0.556.
        if (t > 1.5f) return 0f;
        return (float) (Math.exp(-t * bobDecay) * Math.sin(t * bobFreq));
    }

    // ---- IDLE ----
    /** 0..1 -- plna vaha v stoji, klesa s horizontalnou rychlostou. */
    private static float idleWeight() {
        LocalPlayer player = Minecraft.getInstance().player;
        // Only applies when the last stance seen by track() is standing.
        if (player == null || lastStance != MovementStance.STANDING) return 0f;
        double v = player.getDeltaMovement().horizontalDistance();
        // Horizontal speed times 12 is subtracted; for example, 0.05 gives a weight of 0.4, and
        // 0.0833 or more gives 0.
        return 1f - Math.clamp((float) (v * 12.0), 0f, 1f);
    }

    private static float idleWave() {
        return (float) Math.sin(System.nanoTime() / 1_000_000_000.0 * idleRate);
    }

    private static float seconds(long from) {
        return (System.nanoTime() - from) / 1_000_000_000f;
    }


    /** Amplituda vysunutia ruk: nabeh pocas skoku, prehnutie a navrat po dopade. */
    private static float reach() {
        if (wasDiving) {
            // During a dive, the reach ramps from 0 to 1 over diveReachIn seconds.
            return smooth(seconds(diveStart) / Math.max(0.01f, diveReachIn));
        }
        if (landStart < 0) return 0f;
        float t = seconds(landStart);
        final float hitSec = 0.12f;
        if (t < hitSec) {
            // After landing, the reach overshoots to 1 + 0.35 × diveImpact in 0.12 s. With the
            // defaults it peaks at 1.35 and is back to 0 at 0.72 s.
            return 1f + 0.35f * diveImpact * smooth(t / hitSec);
        }
        float r = (t - hitSec) / Math.max(0.05f, diveReturn);
        return (1f + 0.35f * diveImpact) * (1f - smooth(r));
    }

    /** Tlmeny kmit pri dopade. */
    private static float shake() {
        if (wasDiving || landStart < 0 || diveImpact <= 0f) return 0f;
        float t = seconds(landStart);
        if (t > 0.6f) return 0f;
        // Damped oscillation at 34 rad/s, decaying at 8 per second, cut off after 0.6 s and scaled
        // by diveImpact.
        return (float) (Math.exp(-t * 8.0) * Math.sin(t * 34.0)) * diveImpact;
    }

    /** Aplikuje bob, idle, skok a dopad na ruky. */
    public static void applyHands(PoseStack pose) {
        // track() runs first, so the timestamps used below reflect this frame's stance.
        track();
        float d = reach();
        float s = shake();
        float u = bobWave();
        if (u != 0f) {
            float[] b = bob[bobKind];
            // Hands use column 2 and a negated rotation, while the camera uses column 0. For
            // example, an enterprone peak of u ≈ 0.556 moves the hands by −0.12 × 0.556 × 4 ≈
            // −0.27.
            pose.translate(0f, b[2] * u * 4f, 0f);
            pose.rotateDegrees(Axis.XP, -b[1] * u * 3f);
        }
        float w = idleWeight();
        if (w > 0f) {
            float iv = idleWave() * w;
            pose.translate(0f, idleHand * iv, 0f);
            pose.rotateDegrees(Axis.ZP, 0.5f * iv);
        }
        if (d > 0.0001f) {
            pose.translate(0f, diveLift * d, -diveReach * d);
            pose.rotateDegrees(Axis.XP, -6f * d);
        }
        if (s != 0f) {
            pose.translate(0f, -0.07f * s, 0.05f * s);
            pose.rotateDegrees(Axis.XP, 7f * s);
            pose.rotateDegrees(Axis.ZP, 3f * s);
        }
    }

    /** Aplikuje bob, idle a dopad na kameru. */
    public static void applyCamera(PoseStack pose) {
        // A second track() call in the same frame finds no new edges, because wasDiving and
        // lastStance were already updated.
        track();
        float s = shake();
        float u = bobWave();
        if (u != 0f) {
            float[] b = bob[bobKind];
            pose.translate(0f, b[0] * u * 4f, 0f);
            // Uses the opposite rotation sign to applyHands.
            pose.rotateDegrees(Axis.XP, b[1] * u * 3f);
        }
        float w = idleWeight();
        if (w > 0f) {
            pose.translate(0f, idleCam * idleWave() * w, 0f);
        }
        if (s != 0f) {
            pose.translate(0f, -0.05f * s, 0f);
            pose.rotateDegrees(Axis.XP, 2.5f * s);
        }
    }

    /** Poloha ruky s mecom pri crouchi. */
    public static void applyCrouchSwordArm(PoseStack pose, int side) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        MovementStateAccess state = (MovementStateAccess) player;
        float b = Math.clamp(state.tacticalMovement$getCrouchBlend(), 0f, 1f);
        // V nizkom postoji sa efekt tlmi podla prone blendu.
        if (state.tacticalMovement$getStance().isLowProfile()) {
            // In low-profile stances, the crouch pose fades out as the prone blend rises.
            b *= 1f - Math.clamp(state.tacticalMovement$getProneBlend(), 0f, 1f);
        }
        // The early return leaves the pose untouched when the blend is negligible.
        if (b < 0.001f) return;
        pose.translate(side * crouchX * b, crouchY * b, crouchZ * b);
        pose.rotateDegrees(Axis.XP, crouchPitch * b);
        pose.rotateDegrees(Axis.YP, side * crouchYaw * b);
        pose.rotateDegrees(Axis.ZP, side * crouchRoll * b);
    }
}
