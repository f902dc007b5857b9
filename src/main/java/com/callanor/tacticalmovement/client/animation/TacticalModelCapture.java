/*
 * Static slot for one PlayerModel, null until some caller assigns it; the private constructor
 * stops instantiation.
 */
package com.callanor.tacticalmovement.client.animation;

import net.minecraft.client.model.player.PlayerModel;

/**
 * Holds the local player's {@link PlayerModel} so other systems can read the
 * rendered body parts.
 */
public final class TacticalModelCapture {
    public static PlayerModel localModel;

    private TacticalModelCapture() {
    }
}
