/*
 * Defines the five player stances and two groupings the hooks rely on. Shift suppression covers
 * every stance except STANDING, while low profile covers only PRONE, DIVING and DOWNED.
 */
package com.callanor.tacticalmovement.movement;

public enum MovementStance {
    /** Normal upright movement. */
    STANDING,
    /** Face-down crawl. */
    PRONE,
    /** Dolphin-dive state. Treated like prone. */
    DIVING,
    /** Reduced hitbox. */
    CROUCHING,
    /** Downed stance (treated like prone). */
    DOWNED;

    /** True for every stance except standing; vanilla sneak checks are suppressed then. */
    public boolean suppressesShift() {
        return this != STANDING;
    }

    /** True when the player uses the lowered, flat-on-the-ground pose. */
    public boolean isLowProfile() {
        // CROUCHING is excluded here, so it gets its own box rather than the flat one.
        return this == PRONE || this == DIVING || this == DOWNED;
    }
}
