/*
 * Static stamina tuning, all volatile. With the defaults, sprinting at 1.0 per tick empties a full
 * bar of 100 in 100 ticks. Regen at 1.5 per tick refills it in 67 ticks after the 30-tick delay,
 * and while exhausted it reaches the threshold of 25 in 17 ticks after a 40-tick delay.
 */
package com.callanor.tacticalmovement.movement;

/**
 * Stamina tuning. {@link #max} is the full bar.
 */
public final class StaminaConfig {

    private StaminaConfig() {}

    /** Full bar value. */
    public static volatile float max = 100.0f;

    /** Drained per tick spent sprinting. */
    public static volatile float sprintDrain = 1.0f;

    /** Regained per tick. */
    public static volatile float regen = 1.5f;

    /** Ticks to wait before {@link #regen} applies. */
    public static volatile int regenDelay = 30;

    /** Cost of a dolphin dive. */
    public static volatile float diveCost = 20.0f;

    /** Stamina required to clear exhaustion. */
    public static volatile float recoverThreshold = 25.0f;

    /** Regen delay in ticks while exhausted. */
    public static volatile int exhaustedDelay = 40;
}
