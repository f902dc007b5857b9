/*
 * Writes a complete zombie pose into a HumanoidModel from the render state's walk position, walk
 * speed, age and swing progress. Three weights drive the pose: move takes idle to moving, sprint
 * rises inside the sprintFrom..sprintTo band, and walkW is move with the sprint share removed.
 * Most angles are nested lerps from idle to walk targets and then to run targets. The trunk is
 * then tilted about a low pivot, and the head and arm pivots are moved to follow it. Every value
 * is assigned outright except head pitch, which is added to, so the model's head pitch must
 * already be set before apply runs.
 */
package com.callanor.tacticalmovement.client.animation;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.util.Mth;

/**
 * Zombie locomotion, idle and attack pose: a hunched body leaning forward,
 * blended between idle, walk and sprint by walk-animation speed (see
 * {@code sprintFrom/To}), with a clawing swipe on attack.
 */
public final class ZombieAnim {
    public static boolean enabled = true;

    // ── Tunables — walk-animation speed where the sprint pose eases in.
    /**
     * Speed where the blend into the sprint pose starts.
     */
    public static float sprintFrom = 0.55f;
    /**
     * Speed where the sprint pose is fully reached.
     */
    public static float sprintTo = 0.8f;

    private ZombieAnim() {
    }

    /**
     * Smoothstep on input clamped to 0..1: 0.5 gives 0.5 and 0.25 gives 0.15625.
     */
    private static float smooth(float x) {
        x = Math.clamp(x, 0, 1);
        return x * x * (3 - 2 * x);
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * Debug readout: last walk-animation speed.
     */
    public static float lastSpeed;

    /**
     * Reads only the state and overwrites the body, arm and leg fields it touches. Leg yaw, leg
     * roll and leg pivots keep whatever the model already held.
     */
    public static void apply(HumanoidModel<?> model, HumanoidRenderState state) {
        float t = state.ageInTicks;
        float pos = state.walkAnimationPos;
        float spd = state.walkAnimationSpeed;

        lastSpeed = spd;

        // Idle-vs-moving gate.
        float move = smooth(spd / 0.15f);
        // 1 = full sprint, 0 = walk.
        float sprint = smooth((spd - sprintFrom) / Math.max(0.01f, sprintTo - sprintFrom));
        // Pure walk = moving & NOT yet into the sprint band.
        float walkW = move * (1 - sprint);

        // Shared gait phase. Right limbs use c and left limbs use its negation, so the two sides
        // alternate.
        float c = Mth.cos(pos * 0.6662f), sn = Mth.sin(pos * 0.6662f);

        // ── Whole-body forward lean, blended by gait.
        float jogLean = lerp(0.22f, 0.32f, walkW);
        float sprintLean = 0.62f;
        float lean = lerp(jogLean, sprintLean, sprint);
        // Roll = small idle sway + a walking/running lurch. Yaw = walking weight
        // shift + counter-rotation while sprinting.
        float bodyRoll = Mth.sin(t * 0.06f) * 0.05f * (1 - move) + sn * 0.13f * walkW + sn * 0.06f * sprint;
        float bodyYaw = Mth.sin(pos * 0.3331f) * 0.1f * walkW + c * 0.12f * sprint;

        // ── Arms: idle sway, raised forward while walking, swinging while sprinting.
        float idleR = -0.3f + Mth.sin(t * 0.07f) * 0.06f, idleL = -0.18f + Mth.sin(t * 0.07f + 1.7f) * 0.06f;
        // Walking arms reach forward about 1.4 and 1.1 rad with a swing scaled by speed. Running
        // arms swing ±1.55 rad around -0.35 whatever the speed.
        float walkR = -1.4f + c * 0.28f * spd;
        float walkL = -1.1f - c * 0.34f * spd;
        float runR = -0.35f - c * 1.55f;
        float runL = -0.35f + c * 1.55f;
        // Pitch: idle→walk (move), then walk→run (sprint).
        float rArmX = lerp(lerp(idleR, walkR, move), runR, sprint);
        float lArmX = lerp(lerp(idleL, walkL, move), runL, sprint);
        float rArmZ = lerp(lerp(0.1f, 0.05f, move), 0.3f, sprint);
        float lArmZ = lerp(lerp(-0.14f, -0.05f, move), -0.3f, sprint);
        float rArmY = lerp(0, -0.15f, walkW), lArmY = lerp(0, 0.18f, walkW);

        // ── Legs: uneven stride while walking, longer even stride while sprinting. ──
        float extend = 1.4f;
        // Walking gives the left leg 0.62 of the right leg's stride, and sprinting evens both at
        // 1.35. Example: spd 0.5, sprint 0 and c 1 give 0.7 for the right leg and -0.434 for the
        // left.
        float rLegX = c * lerp(1, 1.35f, sprint) * spd * extend;
        float lLegX = -c * lerp(0.62f, 1.35f, sprint) * spd * extend;

        // ── Head: resting droop + roll; occasional idle twitch ──
        float twitch = Mth.sin(t * 0.9f) * smooth((Mth.sin(t * 0.045f) - 0.92f) * 12) * 0.25f;
        float headDrop = lerp(lerp(0.38f, 0.18f, move), -0.3f, sprint);   // head slightly extended at sprint
        // Idle roll is a fixed tilt plus the twitch. When moving, the head counter-rolls against
        // 70% of the body roll.
        float headRoll = lerp(0.16f + twitch, -bodyRoll * 0.7f + 0.1f, move);

        // ── Attack: arms rise into a claw and sweep down, the lean kicks forward,
        // head drops. ──
        float swing = state.swingAnimation;
        if (swing > 0) {
            // w goes 0 to 1 to 0 across the swing. Because w*2 is capped at 1, the claw is fully
            // applied for swing 1/6 through 5/6.
            float w = Mth.sin(swing * Mth.PI);
            // The arms lift from -1.4 to -2.8 rad over the first 35% of the swing, then ease down
            // to -0.45. Swing 0.175 gives -2.1.
            float clawX = swing < 0.35f ? lerp(-1.4f, -2.8f, swing / 0.35f) : lerp(-2.8f, -0.45f, smooth((swing - 0.35f) / 0.65f));
            rArmX = lerp(rArmX, clawX, Math.min(1, w * 2));
            lArmX = lerp(lArmX, clawX + 0.25f, Math.min(1, w * 2));
            rArmY = lerp(rArmY, 0.35f, w);
            lArmY = lerp(lArmY, -0.35f, w);
            lean += 0.28f * w;
            headDrop -= 0.25f * w;
        }

        // ── Rotate the trunk by `lean` about a pivot 12 units below the neck;
        // head and shoulders follow the rotated top of the body. ──
        float cos = Mth.cos(lean), sin = Mth.sin(lean);
        // Lean 0 gives by 0 and bz 0. Lean 0.5 gives by ≈ 1.47 and bz ≈ -5.75.
        float by = 12 - 12 * cos, bz = -12 * sin;
        model.body.xRot = lean;
        model.body.y = by;
        model.body.z = bz;
        model.body.zRot = bodyRoll;
        model.body.yRot = bodyYaw;
        model.head.y = by;
        model.head.z = bz;
        // Added rather than set, so the head pitch already on the model is kept with the droop on
        // top.
        model.head.xRot += headDrop;
        model.head.zRot = headRoll;
        // Shoulder pivots sit 2 units along the tilted trunk from its top: lean 0 gives y 2, z 0.
        float sy = by + 2 * cos, sz = bz + 2 * sin;
        model.rightArm.y = sy;
        model.rightArm.z = sz;
        model.leftArm.y = sy;
        model.leftArm.z = sz;
        model.rightArm.xRot = rArmX;
        model.leftArm.xRot = lArmX;
        model.rightArm.yRot = rArmY;
        model.leftArm.yRot = lArmY;
        model.rightArm.zRot = rArmZ;
        model.leftArm.zRot = lArmZ;

        model.rightLeg.xRot = rLegX;
        model.leftLeg.xRot = lLegX;
    }
}
