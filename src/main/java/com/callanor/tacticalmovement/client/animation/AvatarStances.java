/*
 * Keeps each player's stance, dive ticks and two eased blends (prone and crouch) on the client in
 * one static map keyed by entity id. set records a stance and marks the player present. get
 * returns the live entry that renderers read. tick runs once per client tick: it eases each
 * present player's blends toward the targets its stance implies, hands them to a player entity,
 * and evicts entries whose entity has been absent from the level for too long.
 */
package com.callanor.tacticalmovement.client.animation;

import com.callanor.tacticalmovement.client.debug.TacticalCrouchDebug;
import com.callanor.tacticalmovement.client.debug.TacticalPoseDebug;
import com.callanor.tacticalmovement.movement.MovementStance;
import com.callanor.tacticalmovement.movement.MovementStateAccess;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

/**
 * Client-side store of each player's current stance plus the eased prone and
 * crouch blends that the renderers read. Ticking it here lets every tracked
 * player be animated, not just the local player.
 */
public final class AvatarStances {
    /**
     * Mutable per-player record: set and tick write these fields in place, and get returns this
     * same object.
     */
    public static final class Entry {
        public MovementStance stance = MovementStance.STANDING;
        public int diveTicks;
        public float proneBlend;
        public float crouchBlend;
        /** client ticks this player has been absent from the level; drives the
         * eviction in {@link #tick}. */
        int missingTicks;
    }

    /** How many client ticks a player may go missing from the level before
     * it is evicted from {@link #ENTRIES}. */
    private static final int MISSING_TTL_TICKS = 100;

    /**
     * Only set adds entries; tick removes them by eviction, or clears them all when there is no
     * level.
     */
    private static final Map<Integer, Entry> ENTRIES = new HashMap<>();

    private AvatarStances() {
    }

    public static void set(int entityId, MovementStance stance, int diveTicks) {
        // A new id starts with a fresh entry (STANDING, both blends 0), so its animation eases in
        // from zero.
        Entry e = ENTRIES.computeIfAbsent(entityId, k -> new Entry());
        e.stance = stance;
        e.diveTicks = diveTicks;
        // Resetting the counter stops a player who reappears from being evicted because of an
        // earlier absence.
        e.missingTicks = 0;
    }

    public static Entry get(int entityId) {
        // Null for an id that was never set or has been evicted.
        return ENTRIES.get(entityId);
    }

    /** Eases every tracked player toward their prone and crouch targets. Runs in a client tick. */
    public static void tick(Minecraft client) {
        if (ENTRIES.isEmpty()) {
            return;
        }
        if (client.level == null) {
            // Without a level no entity can be looked up, so every entry is dropped at once.
            ENTRIES.clear();
            return;
        }
        // Walk in-place and evict any entry that's been absent for more than
        // MISSING_TTL_TICKS.
        ENTRIES.entrySet().removeIf(en -> {
            Entry e = en.getValue();
            Entity entity = client.level.getEntity(en.getKey());
            if (entity == null) {
                // Pre-increment, so an entry survives 100 missing ticks and is removed on the
                // 101st.
                return ++e.missingTicks > MISSING_TTL_TICKS;
            }
            e.missingTicks = 0;
            boolean low = e.stance.isLowProfile();
            boolean crouching = e.stance == MovementStance.CROUCHING;
            float target = low ? 1.0F : 0.0F;
            float rate = low ? TacticalPoseDebug.proneBlendRate : TacticalPoseDebug.proneGetUpRate;
            float prevProne = e.proneBlend;
            // Exponential easing: with a rate of 0.2 and a target of 1, a blend at 0 goes to 0.2,
            // then 0.36, then 0.488.
            float next = prevProne + (target - prevProne) * rate;
            // Easing only approaches the target, so the blend snaps once it is within 0.002.
            if (Math.abs(target - next) < 0.002F) {
                next = target;
            }
            // While crouching, hold the prone blend until the crouch blend is full, then drop it to 0.
            if (crouching && prevProne > 0.0F) {
                // This reads the crouch blend from the previous tick, because the crouch blend is
                // updated further down.
                next = e.crouchBlend >= 0.999F ? 0.0F : prevProne;
            }
            e.proneBlend = next;
            float crouchTarget = crouching ? 1.0F : 0.0F;
            float crouchNext = e.crouchBlend + (crouchTarget - e.crouchBlend) * TacticalCrouchDebug.blendRate;
            if (Math.abs(crouchTarget - crouchNext) < 0.002F) {
                crouchNext = crouchTarget;
            }
            // While low, hold the crouch blend until the prone blend is full, then drop it to 0.
            if (low && e.crouchBlend > 0.0F) {
                // This reads this tick's new prone value, so the crouch blend can drop in the same
                // tick the prone blend completes.
                crouchNext = next >= 0.999F ? 0.0F : e.crouchBlend;
            }
            e.crouchBlend = crouchNext;
            // A player carries its blends itself, and its render state reads them from there.
            if (entity instanceof MovementStateAccess state) {
                state.tacticalMovement$setProneBlend(next);
                state.tacticalMovement$setCrouchBlend(crouchNext);
            }
            // Present entries are kept; only the missing-entity branch can return true.
            return false;
        });
    }
}
