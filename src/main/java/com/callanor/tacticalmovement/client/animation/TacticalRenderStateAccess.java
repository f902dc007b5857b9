/*
 * Getter and setter pairs that a render state implements so it can carry the mod's animation
 * values: a movement stance, flags for sword holding and for the local player, and blend and move
 * floats for prone, crouch, sprint and sneak. One step of the pipeline writes these values onto
 * the state object. Later code reads them back from that same object, so each getter returns only
 * what an earlier setter stored on that state.
 */
package com.callanor.tacticalmovement.client.animation;

import com.callanor.tacticalmovement.movement.MovementStance;

/**
 * Extra animation fields carried on a render state, so code further down the
 * render pipeline can read them back from the state object.
 */
public interface TacticalRenderStateAccess {
    MovementStance tacticalMovement$getStance();

    void tacticalMovement$setStance(MovementStance stance);
    boolean tacticalMovement$isHoldingSword();

    void tacticalMovement$setHoldingSword(boolean holding);

    float tacticalMovement$getProneBlend();

    void tacticalMovement$setProneBlend(float blend);

    float tacticalMovement$getProneMove();

    void tacticalMovement$setProneMove(float move);

    float tacticalMovement$getCrouchBlend();

    void tacticalMovement$setCrouchBlend(float blend);

    float tacticalMovement$getCrouchMove();

    void tacticalMovement$setCrouchMove(float move);

    boolean tacticalMovement$isLocalPlayer();

    void tacticalMovement$setLocalPlayer(boolean local);

    float tacticalMovement$getSprintBlend();

    void tacticalMovement$setSprintBlend(float blend);

    float tacticalMovement$getSneakBlend();

    void tacticalMovement$setSneakBlend(float blend);
}
