/*
 * Keeps a shock variant with an expiry time for each entity, set by the ShockPayload receiver and
 * read by variant and shocked. Pruning is lazy: variant removes an expired entry only when asked
 * about it, and shocked sweeps all entries.
 */
package com.callanor.tacticalmovement.client.zombie;

import com.callanor.tacticalmovement.network.ShockPayload;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/**
 * Client-side record of which zombies are currently shocked and with which
 * variant, mirrored from {@link ShockPayload} and expiring by wall clock.
 */
public final class ZombieShock {

    private record Shock(int variant, long until) {
    }

    private static final Map<Integer, Shock> SHOCKED = new ConcurrentHashMap<>();

    private ZombieShock() {
    }

    public static void register() {
        // Each packet replaces any earlier shock on that entity. The variant is clamped to 1..3
        // and a tick counts as 50 ms, so ticks = 20 expires 1.3 s later.
        ClientPlayNetworking.registerGlobalReceiver(ShockPayload.TYPE, (payload, context) -> {
            // Expires (ticks + 6) ticks of wall-clock time from now.
            SHOCKED.put(payload.entityId(),
                    new Shock(Math.max(1, Math.min(3, payload.variant())),
                            System.nanoTime() + (payload.ticks() + 6) * 50_000_000L));
        });
    }

    /** 0 = not shocked, otherwise the shock variant (1..3). */
    public static int variant(int entityId) {
        Shock s = SHOCKED.get(entityId);
        if (s == null) {
            return 0;
        }
        if (System.nanoTime() > s.until) {
            SHOCKED.remove(entityId);
            return 0;
        }
        return s.variant;
    }

    /** Ids of the currently shocked zombies, after pruning expired entries. */
    public static Set<Integer> shocked() {
        long now = System.nanoTime();
        SHOCKED.values().removeIf(s -> now > s.until);
        // Returns the map's live key-set view, so later packets and removals show through it.
        return SHOCKED.keySet();
    }
}
