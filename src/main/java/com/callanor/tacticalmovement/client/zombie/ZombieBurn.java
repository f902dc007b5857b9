/*
 * Tracks, per entity id, which incendiary fire variant is showing and when the zombie last caught
 * fire; BurnPayload packets feed both, and variant and charred read them. A burn entry expires by
 * time and is dropped lazily when read. The catch time stays, so charring persists after the
 * flames end, until a later burn packet prunes it after ten minutes or clear is called.
 */
package com.callanor.tacticalmovement.client.zombie;

import com.callanor.tacticalmovement.network.BurnPayload;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/** Where an incendiary is burning. */
public final class ZombieBurn {
    // Char builds up over CHAR_NANOS to at most MAX_CHAR.
    private static final long CHAR_NANOS = 1_600_000_000L;
    private static final float MAX_CHAR = 0.82f;
    private static final long FORGET_NANOS = 600_000_000_000L; // ten minutes

    private static final Map<Integer, Burn> BURNING = new ConcurrentHashMap<>();
    private static final Map<Integer, Long> CAUGHT = new ConcurrentHashMap<>();

    private record Burn(int variant, long until) {}

    private ZombieBurn() {}

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(BurnPayload.TYPE, (p, ctx) -> {
            long now = System.nanoTime();
            BURNING.put(
                    p.entityId(), new Burn(Math.max(1, Math.min(3, p.variant())), now + (p.ticks() + 6) * 50_000_000L));
            // Each new burn restarts the char clock.
            CAUGHT.put(p.entityId(), now);
            // Stale catch times are pruned only here, when a burn arrives.
            CAUGHT.values().removeIf(t -> now - t > FORGET_NANOS);
        });
    }

    /** Which fire is rising from this zombie; {@code 0} if none. Expires on its own. */
    public static int variant(int entityId) {
        Burn b = BURNING.get(entityId);
        if (b == null) return 0;
        // An expired burn is removed on read and reported as none.
        if (System.nanoTime() > b.until) {
            BURNING.remove(entityId);
            return 0;
        }
        return b.variant;
    }

    /**
     * How charred this zombie's body is, 0-{@link #MAX_CHAR}, growing since it last caught fire.
     */
    public static float charred(int entityId) {
        Long t = CAUGHT.get(entityId);
        if (t == null) return 0f;
        float k = Math.min(1f, (System.nanoTime() - t) / (float) CHAR_NANOS);
        // Smoothstep easing: 0.8 s after catching, k is 0.5 and the char is 0.5 × 0.82 = 0.41;
        // from 1.6 s on it stays at 0.82.
        return k * k * (3 - 2 * k) * MAX_CHAR;
    }

    /** Between worlds. */
    public static void clear() {
        BURNING.clear();
        CAUGHT.clear();
    }
}
