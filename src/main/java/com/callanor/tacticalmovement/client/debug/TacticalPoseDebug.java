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
     * torso and head pitched flat on lowered pivots, arms reaching ahead and legs resting apart.
     * move (0..1) scales the crawl stroke; forceHeadFollow lays the head flat with the body;
     * holdPhase 1 holds a sword forward while prone and 2 keeps the main arm's vanilla angles
     * while getting up.
     */
    public static void apply(PlayerModel model, float move, boolean forceHeadFollow, float blend, int holdPhase) {
        float b = enabled ? 1f : Math.clamp(blend, 0f, 1f);
        float m = Math.clamp(move, 0f, 1f);
        float s = Mth.sin(clock() * moveSpeed) * m;
        float flat = Mth.HALF_PI;
        float[] target = {
                forceHeadFollow ? flat : VANILLA[0], VANILLA[1], 0f,
                flat, 0f, 0f,
                2.79f + 0.25f * s, 0f, 0.1f,
                2.79f - 0.25f * s, 0f, -0.1f,
                -0.15f + 0.2f * s, 0f, 0.2f,
                -0.15f - 0.2f * s, 0f, -0.2f};
        float[] pivotY = {21f, 19f, 19f, 19f, 19f, 19f};
        if (holdPhase == 1) {
            target[6] = 3.0f;
            target[7] = 0.0f;
            target[8] = 0.1f;
        }
        ModelPart[] p = parts(model);
        for (int i = 0; i < p.length; i++) {
            if (holdPhase == 2 && i == 2) continue;
            p[i].xRot = Mth.lerp(b, VANILLA[i * 3], target[i * 3]);
            p[i].yRot = Mth.lerp(b, VANILLA[i * 3 + 1], target[i * 3 + 1]);
            p[i].zRot = Mth.lerp(b, VANILLA[i * 3 + 2], target[i * 3 + 2]);
            p[i].y = Mth.lerp(b, p[i].y, pivotY[i]);
        }
    }
}
