/*
 * Prone pose and sword-handling tuning. Every knob is a public static field, so a dev run can nudge
 * it with DevCommands' #set line and watch the change live. captureVanilla stores the model's
 * vanilla limb angles; apply then blends from those angles toward a procedural crawl pose, so a
 * blend of 0 keeps vanilla and a blend of 1 is the full prone pose. enabled forces the full pose.
 */
package com.callanor.tacticalmovement.client.debug;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.util.Mth;

/** Debug prone pose, first-person sword and swing tuning, read live every frame. */
public final class TacticalPoseDebug {
    /** Forces the full prone pose on every player model, whatever the stance. */
    public static boolean enabled = false;
    /** Uses the mod's sword sway and camera bob instead of vanilla's view bobbing. */
    public static boolean customBob = true;

    // ---- prone crawl ----
    /** Crawl cycle rate, in radians per second of the pose clock. */
    public static float moveSpeed = 6.0f;
    public static float proneBlendRate = 0.2f;
    public static float proneGetUpRate = 0.25f;
    public static float headPitchFactor = 0.5f;
    public static float headPitchOffset = -60.0f;
    public static float proneSwordSwingAmp = 0.6f;
    public static float proneSwordSwingLift = 0.3f;

    // ---- standing sword swing ----
    public static float standingSwordSwingAmp = 0.7f;
    public static float standingSwordSwingThrust = 0.4f;
    /** Swing speed relative to vanilla; 1 leaves the swing unchanged. */
    public static float swordSwingSpeed = 1.0f;
    public static float standingSwordTwist = 0.0f;
    public static float standingSwordArmX = 0.0f;
    public static float standingSwordArmY = 0.0f;
    public static float standingSwordArmZ = 0.0f;

    // ---- sword in the third-person hand (blocks and degrees) ----
    public static float swordHoldX = 0.0f;
    public static float swordHoldY = 0.0f;
    public static float swordHoldZ = 0.0f;
    public static float swordHoldXR = 0.0f;
    public static float swordHoldYR = 0.0f;
    public static float swordHoldZR = 0.0f;

    // ---- first-person arm and sword (blocks and degrees, added to the base placement) ----
    public static float fpArmX = 0.0f;
    public static float fpArmY = 0.0f;
    public static float fpArmZ = 0.0f;
    public static float fpArmXR = 0.0f;
    public static float fpArmYR = 0.0f;
    public static float fpArmZR = 0.0f;
    public static float fpSwordX = 0.0f;
    public static float fpSwordY = 0.0f;
    public static float fpSwordZ = 0.0f;
    public static float fpSwordYaw = 0.0f;
    public static float fpSwordPitch = 0.0f;
    public static float fpSwordRoll = 0.0f;
    public static float fpSwordSlide = 0.0f;
    public static float fpSlashX = 0.3f;
    public static float fpSlashLift = 0.1f;
    public static float fpSlashForward = 0.15f;
    public static float fpSlashYaw = 40.0f;
    public static float fpSlashRoll = 30.0f;
    public static float fpWalkRoll = 3.0f;
    public static float fpWalkReach = 0.02f;
    public static float fpSwayAmp = 1.0f;
    public static float fpCameraBobAmp = 1.0f;

    /** Vanilla angles of head, body, arms and legs, three per part, from captureVanilla. */
    private static final float[] VANILLA = new float[18];

    private TacticalPoseDebug() {
    }

    /** Seconds since an arbitrary origin, the shared clock of the crawl cycles. */
    public static float clock() {
        return (float) ((System.nanoTime() / 1_000_000L) % 3_600_000L / 1000.0);
    }

    private static ModelPart[] parts(PlayerModel m) {
        return new ModelPart[] {m.head, m.body, m.rightArm, m.leftArm, m.rightLeg, m.leftLeg};
    }

    /** Remembers the model's current limb angles as the vanilla pose that apply blends from. */
    public static void captureVanilla(PlayerModel model) {
        ModelPart[] p = parts(model);
        for (int i = 0; i < p.length; i++) {
            VANILLA[i * 3] = p[i].xRot;
            VANILLA[i * 3 + 1] = p[i].yRot;
            VANILLA[i * 3 + 2] = p[i].zRot;
        }
    }

    /**
     * Poses the belly-down crawl of the prone stance and blends it over the captured vanilla pose:
     * torso and head pitched flat on lowered pivots, arms reaching ahead from the shoulders and
     * legs resting apart from the hips, their angles taken against the flat torso. move (0..1)
     * scales the crawl stroke of both arms and legs; forceHeadFollow lays the head flat with the
     * body. holdPhase (1 going prone, 2 standing up) changes no limb: the blend carries the
     * transition, and a held sword swings through the caller's own prone swing.
     */
    public static void apply(PlayerModel model, float move, boolean forceHeadFollow, float blend, int holdPhase) {
        float b = enabled ? 1f : Math.clamp(blend, 0f, 1f);
        float m = Math.clamp(move, 0f, 1f);
        float s = Mth.sin(clock() * moveSpeed) * m;
        float flat = Mth.HALF_PI;
        // The arms point 2.79 past the torso's line, one turn less so they swing forward into it.
        float reach = flat + 2.79f - 4f * flat;
        float[] target = {
                forceHeadFollow ? flat : VANILLA[0], VANILLA[1], 0f,
                flat, 0f, 0f,
                reach + 0.25f * s, 0f, 0.1f,
                reach - 0.25f * s, 0f, -0.1f,
                flat - 0.15f + 0.2f * s, 0f, 0.2f,
                flat - 0.15f - 0.2f * s, 0f, -0.2f};
        // Pivots along the flat torso: the neck at its front, the shoulders 2 px and the hips 12 px
        // behind it.
        float[] pivotY = {21f, 19f, 19f, 19f, 19f, 19f};
        float[] pivotZ = {0f, 0f, 2f, 2f, 12f, 12f};
        ModelPart[] p = parts(model);
        for (int i = 0; i < p.length; i++) {
            p[i].xRot = Mth.lerp(b, VANILLA[i * 3], target[i * 3]);
            p[i].yRot = Mth.lerp(b, VANILLA[i * 3 + 1], target[i * 3 + 1]);
            p[i].zRot = Mth.lerp(b, VANILLA[i * 3 + 2], target[i * 3 + 2]);
            p[i].y = Mth.lerp(b, p[i].y, pivotY[i]);
            p[i].z = Mth.lerp(b, p[i].z, pivotZ[i]);
        }
    }
}
