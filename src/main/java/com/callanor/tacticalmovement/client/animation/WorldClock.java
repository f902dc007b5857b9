/*
 * Keeps one static tick counter that follows the client level's game time plus partial tick, and
 * returns it as seconds. The counter, the last nano time and the last level are shared between
 * calls, so the method expects one call per frame from a single caller. A second call with an
 * unchanged nanoTime leaves the counter as it is. Leaving the level resets everything, so the next
 * level starts from its own target.
 */
package com.callanor.tacticalmovement.client.animation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * A smooth world time in seconds for animation sampling.
 * <p>
 * Advances at real-time rate (20 ticks per second of wall clock) and chases
 * {@code gameTime + partialTick} by speeding up or slowing down, so tick
 * jumps are absorbed gradually instead of showing as a step. Large
 * differences snap straight to the target.
 */
public final class WorldClock {
    // Errors larger than this (in ticks) snap instead of slewing.
    private static final double SNAP = 40.0;
    /**
     * Error in ticks that doubles the rate: mult = 1 + err / LEAN, so being 5 ticks behind gives
     * 1.5x and being 10 ticks ahead gives 0.
     */
    private static final double LEAN = 10.0;
    /**
     * NaN means there is no reference yet, which forces the next call to jump straight to the
     * target.
     */
    private static double ticks = Double.NaN;
    private static long lastNanos;
    private static ClientLevel level;

    private WorldClock() {
    }

    /**
     * Smooth world time in seconds, or {@code -1} outside a level. Call once per render frame.
     */
    public static double seconds() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel lvl = mc.level;
        if (lvl == null) {
            ticks = Double.NaN;
            level = null;
            return -1;
        }
        long now = System.nanoTime();
        double target = lvl.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);

        if (Double.isNaN(ticks) || lvl != level) {
            ticks = target; // init / level change
        } else if (now != lastNanos) {
            final double TPS = 20.0;
            // The wall-clock step is clamped to 0..0.25 s, so a stall advances free-running time
            // by at most 5 ticks.
            double dt = Math.min(0.25, Math.max(0, (now - lastNanos) / 1.0e9));
            double free = ticks + dt * TPS;
            double err = target - free;        // + means we're behind the server's tick clock
            if (Math.abs(err) > SNAP) {
                ticks = target;                // genuine jump → snap
            } else {
                // Chase the target by speeding up / slowing down: catches up when
                // behind, eases back when ahead.
                double mult = Math.max(0, Math.min(3.0, 1.0 + err / LEAN));
                ticks += dt * TPS * mult;
            }
        }
        lastNanos = now;
        level = lvl;
        return ticks / 20.0;
    }
}
