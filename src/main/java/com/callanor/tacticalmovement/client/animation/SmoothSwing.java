/*
 * Replaces the linear vanilla swing progress of sword swings with a slower, eased one. of() is
 * called each frame per entity id with the raw vanilla progress. A raw value that appears from 0,
 * or drops while rising, starts a new smoothed swing that runs for `seconds` on the system clock,
 * so it can keep going after the vanilla swing has already ended. First-person code uses its own
 * reserved id so it does not share state with the third-person model of the local player.
 */
package com.callanor.tacticalmovement.client.animation;

import java.util.HashMap;
import java.util.Map;

/** Vyhladeny a spomaleny priebeh seku mecom. */
public final class SmoothSwing {
    /** Length of one smoothed swing in seconds; vanilla's own swing is 0.3 s. */
    public static float seconds = 0.45F;

    private SmoothSwing() {
    }

    /** start is the nanoTime the smoothed swing began, or -1 when none runs; raw is the last input. */
    private static final class State {
        long start = -1L;
        float raw;
    }

    private static final Map<Integer, State> STATES = new HashMap<>();

    /** Smoothed progress 0..1 for this id; 0 when no swing is running. */
    public static float of(int id, float raw) {
        State s = STATES.get(id);
        if (s == null) {
            // Idle ids without a swing are not stored, so the map only holds running swings.
            if (raw <= 0f) return 0f;
            s = new State();
            STATES.put(id, s);
        }
        long now = System.nanoTime();
        // A new vanilla swing: raw appears from zero, or restarts below the last value.
        if (raw > 0f && (s.raw <= 0f || raw < s.raw)) s.start = now;
        s.raw = raw;
        if (s.start < 0L) {
            if (raw <= 0f) STATES.remove(id);
            return 0f;
        }
        float t = (now - s.start) / 1_000_000_000f / Math.max(0.05f, seconds);
        if (t >= 1f) {
            s.start = -1L;
            if (raw <= 0f) STATES.remove(id);
            return 0f;
        }
        // Smoothstep: slow wind-up, fast middle, soft follow-through.
        return t * t * (3f - 2f * t);
    }
}
