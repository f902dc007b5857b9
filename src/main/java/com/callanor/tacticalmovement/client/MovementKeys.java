/*
 * The mod's movement keys: a press asks the server for the stance change that fits the local
 * player's current stance. The server's own checks decide whether it happens.
 */
package com.callanor.tacticalmovement.client;

import com.callanor.tacticalmovement.TacticalMovement;
import com.callanor.tacticalmovement.movement.MovementAction;
import com.callanor.tacticalmovement.movement.MovementStance;
import com.callanor.tacticalmovement.movement.MovementStateAccess;
import com.callanor.tacticalmovement.network.MovementRequestPayload;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.KeyMapping;

/**
 * Registers three movement key bindings under one mod category and, at the end of each client
 * tick, turns their queued presses into movement requests for the server. The crouch and prone
 * keys toggle: each picks enter or exit from the local player's stance. The dive key always asks
 * for a dive.
 */
public final class MovementKeys {
    private static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(TacticalMovement.id("movement"));

    private MovementKeys() {
    }

    public static void register() {
        // Default keys C, Z and X, as the key codes KnifeEditor polls.
        KeyMapping crouch = KeyBindingHelper.registerKeyBinding(new KeyMapping("key.tacticalmovement.crouch", 6, CATEGORY));
        KeyMapping prone = KeyBindingHelper.registerKeyBinding(new KeyMapping("key.tacticalmovement.prone", 29, CATEGORY));
        KeyMapping dive = KeyBindingHelper.registerKeyBinding(new KeyMapping("key.tacticalmovement.dive", 27, CATEGORY));
        // The stance is read once per tick, before the clicks are drained, and is not read again
        // between sends. So several presses of one key in the same tick all send the same action.
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            // Without a local player that carries movement state, no clicks are drained, so
            // presses made then stay queued for a later tick.
            if (!(mc.player instanceof MovementStateAccess state)) return;
            MovementStance stance = state.tacticalMovement$getStance();
            while (crouch.consumeClick()) {
                send(stance == MovementStance.CROUCHING ? MovementAction.EXIT_CROUCH : MovementAction.ENTER_CROUCH);
            }
            while (prone.consumeClick()) {
                send(stance == MovementStance.PRONE ? MovementAction.EXIT_PRONE : MovementAction.ENTER_PRONE);
            }
            while (dive.consumeClick()) send(MovementAction.DOLPHIN_DIVE);
        });
    }

    private static void send(MovementAction action) {
        ClientPlayNetworking.send(new MovementRequestPayload(action));
    }
}
