/*
 * The clock of periodic motion (pulses, bobs, breathing): System.nanoTime as float seconds.
 */
package com.callanor.tacticalmovement.client.animation;

public final class LoopClock {
    private LoopClock() {
    }

    /** Wraps every hour, which keeps the float seconds small so the sine inputs stay precise. */
    public static float seconds(long nanos) {
        return (nanos % 3_600_000_000_000L) / 1_000_000_000f;
    }
}
