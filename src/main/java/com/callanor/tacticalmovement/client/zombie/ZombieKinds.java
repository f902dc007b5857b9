/*
 * Tracks client-side facts about special zombies from two sources: server packets and the zombie's
 * head item. The ZombieActPayload receiver maps numeric action codes to a known kind, a bus state
 * or a timed act. The LatchPayload receiver keeps the latch map. Renderers query of, act, bus and
 * latchedTo. Act records persist until done is called, and clear empties every map at once. All
 * maps are ConcurrentHashMap instances keyed by entity id.
 */
package com.callanor.tacticalmovement.client.zombie;

import com.callanor.tacticalmovement.client.ScreenFx;
import com.callanor.tacticalmovement.network.LatchPayload;
import com.callanor.tacticalmovement.network.ZombieActPayload;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Client-side kind + act registry for the special infected.
 *
 * <p>The kind comes from the helmet's item model: a model
 * {@code mz:special_<kind>} marks the zombie's kind, and this class reads it
 * back. Payloads from the server can also mark a zombie as a denizen.
 *
 * <p>Acts are played by the renderer as short gestures, keyed by entity id and
 * timed by wall clock from their start.
 */
public final class ZombieKinds {

    public static final String SCREAMER = "screamer";
    public static final String GIANT = "giant";
    public static final String SOLDIER = "soldier";
    public static final String DENIZEN = "denizen";

    /**
     * Prefix of the item-model path that marks a kind; the rest of the path must be one of the
     * four kind names.
     */
    private static final String MARK = "special_";

    /** entityId → known special kind (from the item model or a payload). */
    private static final Map<Integer, String> SEEN = new ConcurrentHashMap<>();
    // entityId -> act currently playing, with its start time.
    private static final Map<Integer, Act> ACTS = new ConcurrentHashMap<>();
    // entityId -> bus act name (hang/walk/idle) mirrored by acts 5, 13 and 14.
    private static final Map<Integer, String> BUS = new ConcurrentHashMap<>();
    /** Latch: denizenId → the id of the player it clings to, mirrored by
     *  {@link LatchPayload}. */
    private static final Map<Integer, Integer> LATCHED = new ConcurrentHashMap<>();

    /** Debug override: null = follow the real item, "none" = force no kind,
     *  any other value = force that kind on every zombie. */
    public static String debugKind;

    private ZombieKinds() {
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(ZombieActPayload.TYPE, (payload, context) -> {
            // Action 4 only records the denizen kind and starts no act.
            if (payload.action() == 4) {
                SEEN.put(payload.entityId(), DENIZEN);
                return;
            }
            // Bus states overwrite each other in BUS and start no act.
            if (payload.action() == 5 || payload.action() == 13 || payload.action() == 14) {
                // Bus state: 5 = hang, 13 = walk, 14 = idle.
                BUS.put(payload.entityId(),
                        payload.action() == 5 ? "hang" : payload.action() == 13 ? "walk" : "idle");
                return;
            }
            if (payload.action() == 6) {
                // Bus detach.
                BUS.remove(payload.entityId());
                return;
            }
            if (payload.action() == 15) {
                // Bus leap.
                ACTS.put(payload.entityId(), new Act("bus_leap", System.nanoTime()));
                return;
            }
            if (payload.action() >= 16 && payload.action() <= 19) {
                // Barrier family: climb stages 1..3 or the vault.
                String barrierName;
                // Example: 16 falls to the default branch and gives barrier_climb_1; 17 gives
                // barrier_vault.
                switch (payload.action()) {
                    case 17 -> barrierName = "barrier_vault";
                    case 18 -> barrierName = "barrier_climb_2";
                    case 19 -> barrierName = "barrier_climb_3";
                    default -> barrierName = "barrier_climb_1";
                }
                ACTS.put(payload.entityId(), new Act(barrierName, System.nanoTime()));
                return;
            }
            if (payload.action() >= 7 && payload.action() <= 12) {
                // Bus tear acts 1..5, or 12 = the bus climb.
                ACTS.put(payload.entityId(),
                        new Act(payload.action() == 12 ? "bus_climb" : "bus_tear_" + (payload.action() - 6), System.nanoTime()));
                return;
            }
            // Codes matched neither above nor here, such as 0 or anything above 19, give null and
            // are ignored.
            String name = switch (payload.action()) {
                case 1 -> "scream";
                case 2 -> "spit";
                case 3 -> "latch_leap";
                default -> null;
            };
            if (name != null) {
                if (payload.action() == 3) {
                    // The latch leap implies the kind even if the item model hasn't
                    // arrived yet.
                    SEEN.put(payload.entityId(), DENIZEN);
                }
                ACTS.put(payload.entityId(), new Act(name, System.nanoTime()));
                if (payload.action() == 1) {
                    // Only the scream also triggers the screen effect for that entity.
                    ScreenFx.scream(payload.entityId());
                }
            }
        });
        ClientPlayNetworking.registerGlobalReceiver(LatchPayload.TYPE, (payload, context) -> {
            // Every latch message, release included, records the denizen kind.
            SEEN.put(payload.denizenId(), DENIZEN);
            // A negative player id means release.
            if (payload.playerId() < 0) {
                LATCHED.remove(payload.denizenId());   // released
            } else {
                LATCHED.put(payload.denizenId(), payload.playerId());
                // A latch ends any act still playing on the denizen.
                ACTS.remove(payload.denizenId());
            }
        });
    }

    /** The player a latched denizen clings to, or null. Looked up by entity id;
     *  the latch is dropped once the denizen is gone or removed. */
    public static Player latchedTo(int entityId) {
        Integer playerId = LATCHED.get(entityId);
        Minecraft mc = Minecraft.getInstance();
        if (playerId == null || mc.level == null) {
            return null;
        }
        Entity e = mc.level.getEntity(playerId);
        Entity self = mc.level.getEntity(entityId);
        // Returns the player only while the player and a non-removed denizen are both present in
        // the current level.
        if (e instanceof Player p && self != null && !self.isRemoved()) {
            return p;
        }
        // Only a missing or removed denizen drops the entry. If just the player is absent, the
        // latch is kept and null is returned, so a later call can still find the player.
        if (self == null || self.isRemoved()) {
            LATCHED.remove(entityId);   // denizen gone
        }
        return null;
    }

    /** True when some denizen is currently latched onto {@code player}. */
    public static boolean latchedOn(Entity player) {
        if (player == null) {
            return false;
        }
        // Linear scan over all latches. latchedTo may remove entries during the loop, which
        // ConcurrentHashMap iteration tolerates.
        for (var e : LATCHED.entrySet()) {
            // Compares the stored id to the player's id by value, then checks that the resolved
            // entity is this same player object.
            if (e.getValue() == player.getId() && latchedTo(e.getKey()) == player) {
                return true;
            }
        }
        return false;
    }

    /** Bus act name (hang/walk/idle) if the server mirrored one for this
     *  zombie, else null. */
    public static String bus(int entityId) {
        return BUS.get(entityId);
    }

    /** Special kind of this zombie, or null for an ordinary zombie. */
    public static String of(int entityId) {
        // The debug override wins over everything, including cached kinds.
        if (debugKind != null) {
            return debugKind.equals("none") ? null : debugKind;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) {
            Entity e = mc.level.getEntity(entityId);
            if (e instanceof LivingEntity living) {
                // A kind read from the head item is cached in SEEN, so the zombie keeps its kind
                // after the item is gone or the entity leaves the level.
                String k = kindOf(living.getItemBySlot(EquipmentSlot.HEAD));
                if (k != null) {
                    SEEN.put(entityId, k);
                    return k;
                }
            }
        }
        // Fallback: the last kind recorded from the item or a payload, or null.
        return SEEN.get(entityId);
    }

    private static String kindOf(ItemStack head) {
        if (head == null || head.isEmpty()) {
            return null;
        }
        // Example: a model mz:special_giant yields giant, while mz:special_other, or any namespace
        // other than mz, yields null.
        Identifier model = head.get(DataComponents.ITEM_MODEL);
        if (model == null || !model.getNamespace().equals("mz")
                || !model.getPath().startsWith(MARK)) {
            return null;
        }
        String kind = model.getPath().substring(MARK.length());
        return (kind.equals(SCREAMER) || kind.equals(GIANT) || kind.equals(SOLDIER) || kind.equals(DENIZEN))
                ? kind : null;
    }

    /** Body scale multiplier for the giant. */
    public static float scale(String kind) {
        // Any other kind, null included, scales by 1.
        return GIANT.equals(kind) ? 1.2f : 1f;
    }

    /** The act playing on this zombie with the seconds since it started; null
     *  when none is recorded. The record stays until {@link #done} removes it. */
    static Playing act(int entityId) {
        Act a = ACTS.get(entityId);
        // Example: an act started 1.5e9 ns ago reports 1.5 seconds. The value keeps rising until
        // done removes the record.
        return a == null ? null
                : new Playing(a.name, (System.nanoTime() - a.startNanos) / 1_000_000_000f);
    }

    static void done(int entityId) {
        ACTS.remove(entityId);
    }

    /**
     * Empties all four maps together.
     */
    public static void clear() {
        SEEN.clear();
        ACTS.clear();
        LATCHED.clear();
        BUS.clear();
    }

    private record Act(String name, long startNanos) {
    }

    public record Playing(String name, float seconds) {
    }
}
