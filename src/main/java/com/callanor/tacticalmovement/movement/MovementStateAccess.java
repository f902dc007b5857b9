/*
 * Declares the per-player movement state that the Player mixin implements, so any Player can be
 * cast to this interface to read or write it. Each property is a plain getter and setter pair with
 * no range checks.
 */
package com.callanor.tacticalmovement.movement;

/**
 * Mixin-backed movement data exposed on {@link net.minecraft.world.entity.player.Player}.
 *
 * <p>Uses {@code tacticalMovement$} method prefixes to avoid clashes with other mods' methods.
 */
public interface MovementStateAccess {
    /**
     * Other entities do not implement this interface, so callers check instanceof first, as every
     * hook shown does.
     */
    MovementStance tacticalMovement$getStance();

    void tacticalMovement$setStance(MovementStance stance);

    /** Dive timer in ticks. */
    int tacticalMovement$getDiveTicks();

    void tacticalMovement$setDiveTicks(int ticks);

    float tacticalMovement$getProneBlend();

    void tacticalMovement$setProneBlend(float blend);

    float tacticalMovement$getCrouchBlend();

    void tacticalMovement$setCrouchBlend(float blend);

    float tacticalMovement$getStamina();

    void tacticalMovement$setStamina(float stamina);

    boolean tacticalMovement$isExhausted();

    void tacticalMovement$setExhausted(boolean exhausted);

    int tacticalMovement$getStaminaDelay();

    void tacticalMovement$setStaminaDelay(int ticks);

    int tacticalMovement$getStaminaSent();

    void tacticalMovement$setStaminaSent(int sent);
}
