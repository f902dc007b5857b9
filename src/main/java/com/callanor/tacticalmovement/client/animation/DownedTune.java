/*
 * Holds mutable static radian values for the downed pose's right arm, left arm, right leg and
 * right shin bend.
 */
package com.callanor.tacticalmovement.client.animation;

/** Adjustable limb offsets / knee bend (radians) for the downed pose. */
public final class DownedTune {
    private DownedTune() {
    }

    public static float rightArm = -0.9F;
    public static float leftArm = 0.15F;
    public static float rightLeg = 0.7F;
    public static float rightShin = -0.9F;
}
