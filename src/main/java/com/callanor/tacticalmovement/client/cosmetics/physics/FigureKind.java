/*
 * Classifies an avatar render state: NONE when Figure.of returns null, otherwise MALE or FEMALE
 * from the shape's male flag.
 */
package com.callanor.tacticalmovement.client.cosmetics.physics;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public enum FigureKind {
    NONE,
    FEMALE,
    MALE;

    public static FigureKind of(AvatarRenderState state) {
        Figure.Shape shape = Figure.of(state);
        return shape == null ? NONE : (shape.male() ? MALE : FEMALE);
    }

    public boolean female() {
        return this == FEMALE;
    }

    public boolean male() {
        return this == MALE;
    }
}
