/*
 * Two static flags shared by every player in the process; only the client-side sprint check reads
 * them.
 */
package com.callanor.tacticalmovement.movement;

/**
 * Client-side sprint gate. Read when vanilla calls
 * {@link net.minecraft.world.entity.player.Player#setSprinting}; either flag blocks sprinting.
 */
public final class SprintLock {

    private SprintLock() {}

    public static volatile boolean locked;

    public static volatile boolean rising;
}
