/*
 * Lists the movement requests a client can send, plus HELLO.
 */
package com.callanor.tacticalmovement.movement;

/**
 * A movement action requested by a client.
 */
public enum MovementAction {
    ENTER_PRONE,
    EXIT_PRONE,
    DOLPHIN_DIVE,
    ENTER_CROUCH,
    EXIT_CROUCH,
    HELLO
}
