/*
 * Repositions a player model, plus the figure's separate shin and forearm parts, into one fixed
 * stance. apply sets each leg through leg, re-pitches the torso, and shifts the body, head and
 * both arms so the lean pivots at the hips. It then lowers the whole model and sets the head, arm
 * turn and forearm angles. It reads the body pitch and right-arm pitch already on the model.
 */
package com.callanor.tacticalmovement.client.cosmetics;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.util.Mth;

/**
 * The figure's stance: legs apart with bent knees, the torso leaned
 * forward and lowered, both arms turned in with bent forearms.
 *
 * <p>The figure has knees and elbows, which a player model does not, so
 * the shins and forearms are posed here alongside the vanilla parts.
 */
public final class FigurePose {
    public static final int ID = -2000000;

    public static final float AIM = 34.0F;
    // Forward pitch of the torso, in radians.
    private static final float LEAN = 0.15F;


    private FigurePose() {
    }

    /** Pose the figure. Called after the vanilla pose has run, so the arm
     *  pitch it leaves behind is kept. */
    public static void apply(PlayerModel m, ModelPart foreR, ModelPart foreL, ModelPart shinR, ModelPart shinL) {
        leg(m.leftLeg, shinL, -0.46F, -0.09F, 0.58F);
        leg(m.rightLeg, shinR, 0.22F, 0.11F, 0.2F);

        float drop = 0.9F;

        // Move the upper body so that, pitched to LEAN instead of its current
        // angle about a pivot 12 units above the hips, it stays on the hips;
        // then lower everything by the drop.
        float was = m.body.xRot;
        // With the body pitch at 0 beforehand: back = -12 × sin(0.15) ≈ -1.79, and down = 12 × (1
        // − cos 0.15) + 0.9 ≈ 0.13 + 0.9 ≈ 1.03.
        float back = -12.0F * (Mth.sin(LEAN) - Mth.sin(was));
        float down = 12.0F * (Mth.cos(was) - Mth.cos(LEAN)) + drop;
        // The new pitch is written only now, because both offsets above need the old one.
        m.body.xRot = LEAN;
        m.body.yRot = 0.0F;
        m.body.zRot = 0.0F;
        // Head and arms shift by the same amounts as the body, so they stay on it.
        for (ModelPart part : new ModelPart[]{m.body, m.head, m.rightArm, m.leftArm}) {
            part.z += back;
            part.y += down;
        }
        // The legs take only the drop, not the backward shift, so the hips stay over them.
        m.rightLeg.y += drop;
        m.leftLeg.y += drop;

        m.head.xRot = 0.08f;
        m.head.yRot = 0f;

        m.rightArm.yRot = -0.45F;
        m.leftArm.yRot = 0.82F;
        // The left arm sits slightly above the right one.
        m.leftArm.xRot = m.rightArm.xRot - 0.04f;

        // Bend only the forearms.
        foreL.xRot = -0.12f;
        foreR.xRot = -0.12f;
        // The forearms' roll and yaw are zeroed, so only the pitch set above bends them.
        foreR.zRot = 0f;
        foreR.yRot = 0f;
        foreL.zRot = 0f;
        foreL.yRot = 0f;
    }

    /** Set a leg's thigh pitch and roll and its knee bend, clearing the rest.
     * @param thigh  the upper leg
     * @param shin   the lower leg
     * @param forward thigh pitch
     * @param out    thigh roll
     * @param knee   shin pitch
     */
    private static void leg(
            ModelPart thigh,
            ModelPart shin,
            float forward,
            float out,
            float knee) {
        // Yaw is zeroed on both parts, leaving only the given pitch, roll and knee bend.
        thigh.xRot = forward;
        thigh.yRot = 0f;
        thigh.zRot = out;
        shin.xRot = knee;
        shin.zRot = 0f;
        shin.yRot = 0f;
    }
}
