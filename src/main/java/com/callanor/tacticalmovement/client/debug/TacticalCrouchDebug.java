/*
 * Crouch pose tuning. Every knob is a public static field, so a dev run can nudge it with
 * DevCommands' #set line. apply leans the body and bends the hips and knees into a low crouch by
 * the crouch blend and adds a stepping stroke scaled by crouch movement; the head, the body's
 * sibling, keeps the camera's pitch; applySwing lets the main arm swing through a
 * strike from the crouched guard.
 */
package com.callanor.tacticalmovement.client.debug;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

/** Debug crouch pose, read live every frame. */
public final class TacticalCrouchDebug {
    /** Per-tick easing of the crouch blend toward its target. */
    public static float blendRate = 0.25f;
    /** Crouch step cycle rate, in radians per second. */
    public static float walkSpeed = 7.0f;
    public static float lean = 0.45f;
    public static float thigh = 1.1f;
    public static float knee = 1.6f;
    public static float stride = 0.35f;
    public static float armFwd = 0.6f;
    public static float swingAmp = 1.2f;

    private TacticalCrouchDebug() {
    }

    /** Bends the model into the crouch by blend (0..1), stepping by move (0..1). */
    public static void apply(PlayerModel model, float blend, float move) {
        float b = Math.clamp(blend, 0f, 1f);
        if (b < 0.001f) return;
        float step = Mth.sin((float) ((System.nanoTime() / 1e9D * walkSpeed) % (Math.PI * 2D))) * Math.clamp(move, 0f, 1f) * stride;
        model.body.xRot += lean * b;
        model.rightLeg.xRot = Mth.lerp(b, model.rightLeg.xRot, -thigh + step);
        model.leftLeg.xRot = Mth.lerp(b, model.leftLeg.xRot, -thigh * 0.6f - step);
        bendShin(model.rightLeg, "right_shin", knee * b);
        bendShin(model.leftLeg, "left_shin", knee * 0.7f * b);
        model.rightArm.xRot = Mth.lerp(b, model.rightArm.xRot, -armFwd - step);
        model.leftArm.xRot = Mth.lerp(b, model.leftArm.xRot, -armFwd + step);
    }

    private static void bendShin(ModelPart leg, String name, float angle) {
        if (leg.hasChild(name)) leg.getChild(name).xRot = angle;
    }

    /** Swings the main arm down and across through a strike; swing runs 0..1. */
    public static void applySwing(PlayerModel model, HumanoidArm mainArm, float swing) {
        float s = Math.clamp(swing, 0f, 1f);
        if (s <= 0f) return;
        ModelPart arm = model.getArm(mainArm);
        int side = mainArm == HumanoidArm.RIGHT ? 1 : -1;
        float arc = Mth.sin(s * Mth.PI);
        arm.xRot -= swingAmp * arc;
        arm.yRot += side * swingAmp * 0.5f * (1f - 2f * s) * arc;
    }
}
