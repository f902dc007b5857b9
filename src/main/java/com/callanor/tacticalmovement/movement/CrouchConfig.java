/*
 * Holds the crouching box height and eye height read by the dimensions hook; the fields are
 * volatile so writes from other threads are seen.
 */
package com.callanor.tacticalmovement.movement;

/**
 * Crouch hitbox tuning.
 */
public final class CrouchConfig {

    private CrouchConfig() {}

    /** Eye height while crouching. */
    public static volatile float eyeHeight = 1.08f;

    /** Hitbox height while crouching. */
    public static volatile float boxHeight = 1.35f;
}
