/*
 * Computes a mouth angle for each zombie on demand from wall-clock time and render state, without
 * per-tick stepping. voice records a timed sweep keyed by entity id when a sound plays. degrees
 * takes the largest of the idle curve, the swing, an active voice and the red overlay, capped at
 * MAX. Expired voices are removed only when degrees reads them, and clear drops them all.
 */
package com.callanor.tacticalmovement.client.zombie;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

/**
 * How far a zombie's mouth is open, in degrees:
 *
 * <ul>
 *   <li>idle: a slow, small, per-entity phased gape;</li>
 *   <li>attack swing: a wide gape over the swing;</li>
 *   <li>voices (scream/screech, ambient, hurt/death): a gape that rises and
 *       dies away over the sound, with some flutter;</li>
 *   <li>hurt overlay: at least a moderate gape.</li>
 * </ul>
 *
 * <p>{@link #force} (0..1 of {@link #MAX}, else NaN) overrides the result.
 */
public final class ZombieMouth {

    /** Ceiling, degrees. */
    static final float MAX = 34f;

    /** Force-override value, 0..1 of the ceiling. NaN lifts it. */
    public static float force = Float.NaN;

    private ZombieMouth() {
    }

    // ---- one-shot voices: mouth sweep curves ----
    private record Voice(long startNanos, float seconds, float open, float flutter) {
    }

    private static final Map<Integer, Voice> VOICES = new ConcurrentHashMap<>();

    /** Starts a mouth sweep for a zombie sound; sounds that aren't a scream,
     *  screech, ambient, hurt or death sound are ignored. */
    public static void voice(int entityId, String sound) {
        float seconds, open, flutter;
        // Checked in this order, so a sound name containing both scream and hurt uses the scream
        // sweep.
        if (sound.contains("scream") || sound.contains("screech")) {
            seconds = 1.4f; open = 32f; flutter = 0.15f;
        } else if (sound.contains("ambient")) {
            // Ambient sounds: a smaller, longer gape with more flutter.
            seconds = 1.8f; open = 14f; flutter = 0.45f;
        } else if (sound.contains("hurt") || sound.contains("death")) {
            seconds = 0.6f; open = 24f; flutter = 0.2f;
        } else {
            return;
        }
        // A new sound replaces any sweep still running on that entity.
        VOICES.put(entityId, new Voice(System.nanoTime(), seconds, open, flutter));
    }

    /** The open amount, 0..{@link #MAX}: the idle curve, raised by the swing,
     *  an active voice and the hurt overlay. */
    public static float degrees(int entityId, LivingEntityRenderState state) {
        if (!Float.isNaN(force)) {
            return force * MAX;
        }
        // Wall time wrapped to one hour keeps the float seconds small enough to give the sine a
        // precise input.
        float t = (float) (System.nanoTime() % 3_600_000_000_000L / 1e9);
        // Per-entity phase offset, so zombies with different ids gape out of step.
        float phase = entityId * 1.7f;
        // Slow idle gape between about 1.5 and 4 degrees.
        float open = 1.5f + 2.5f * (0.5f + 0.5f * (float) Math.sin(t * 0.9f + phase))
                * (0.6f + 0.4f * (float) Math.sin(t * 0.37f + phase * 0.5f));
        // Attack swing: up to 26 degrees over the swing.
        if (state instanceof HumanoidRenderState h && h.swingAnimation > 0f) {
            // Peaks at 26 degrees when swingAnimation is about 0.385. It is 0 again from about
            // 0.77 on, because the sine argument is capped at pi.
            open = Math.max(open, 26f * (float) Math.sin(
                    Math.min(1f, h.swingAnimation * 1.3f) * Math.PI));
        }
        Voice v = VOICES.get(entityId);
        if (v != null) {
            float elapsed = (System.nanoTime() - v.startNanos) / 1e9f;
            if (elapsed > v.seconds) {
                VOICES.remove(entityId);
            } else {
                // Envelope: a linear rise over the first 0.15 s, then full, then a linear fall
                // over the last 35% of the duration. For a 1.4 s scream the fall starts at 0.91 s.
                float env = Math.min(1f, elapsed / 0.15f)
                        * Math.min(1f, (v.seconds - elapsed) / (v.seconds * 0.35f));
                // The waver ranges from 1 down to 1 - flutter, for example down to 0.55 for
                // ambient sounds.
                float waver = 1f - v.flutter * (0.5f + 0.5f * (float) Math.sin(elapsed * 11f + phase));
                open = Math.max(open, v.open * env * waver);
            }
        }
        // Pain jolt.
        if (state.hasRedOverlay) {
            open = Math.max(open, 16f);
        }
        return Math.min(MAX, open);
    }

    public static void clear() {
        VOICES.clear();
    }

}
