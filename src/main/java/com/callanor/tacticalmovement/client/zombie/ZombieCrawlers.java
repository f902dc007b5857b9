/*
 * Records, per entity id, when each zombie went down to crawling, from CrawlerPayload packets, and
 * answers whether it crawls and for how long. The first packet for an id sets the time, and later
 * packets never reset it. A freshly downed zombie also has its legs thrown off as gore at its
 * current position. A tick hook forgets ids whose entity has left the level and clears all of them
 * when the level goes.
 */
package com.callanor.tacticalmovement.client.zombie;

import com.callanor.tacticalmovement.client.wounds.GoreChunks;
import com.callanor.tacticalmovement.network.CrawlerPayload;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

/** Which zombies are dragging themselves. See {@link CrawlerPayload}. */
public final class ZombieCrawlers {
    /**
     * Maps an entity id to the System.nanoTime reading from when it went down.
     */
    private static final Map<Integer, Long> SINCE = new HashMap<>();
    // How far back a crawler that was not freshly downed is dated.
    private static final long LONG_AGO = 60_000_000_000L;

    private ZombieCrawlers() {}

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(CrawlerPayload.TYPE, (payload, ctx) -> {
            // putIfAbsent keeps the first time. A crawler first seen already down is dated 60 s
            // back, so secondsSince starts near 60 rather than 0.
            boolean first = SINCE.putIfAbsent(
                            payload.entityId(), System.nanoTime() - (payload.fresh() ? 0L : LONG_AGO))
                    == null;
            // Legs come off only for a zombie freshly downed, where it is now.
            if (first && payload.fresh()) {
                ClientLevel level = ctx.client().level;
                Entity z = level == null ? null : level.getEntity(payload.entityId());
                // No gore is spawned when the entity is not present in the client level.
                if (z != null) GoreChunks.legsOff(payload.entityId(), z.position());
            }
        });
        // Drop entries for entities no longer in the level.
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            // Every 100 game ticks, ids with no entity in the level are dropped.
            if (mc.level == null) SINCE.clear();
            else if ((mc.level.getGameTime() % 100) == 0) SINCE.keySet().removeIf(id -> mc.level.getEntity(id) == null);
        });
    }

    /** How long a zombie has been down, in seconds; {@code -1} for one that still stands. */
    public static float secondsSince(int entityId) {
        Long t = SINCE.get(entityId);
        return t == null ? -1f : (System.nanoTime() - t) / 1_000_000_000f;
    }

    public static boolean isCrawler(int entityId) {
        return SINCE.containsKey(entityId);
    }
}
