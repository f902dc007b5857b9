/*
 * Defines the texture location and a solid entity render type built from it, used to draw the
 * first-person uniform arm.
 */
package com.callanor.tacticalmovement.client.animation;

import com.callanor.tacticalmovement.TacticalMovement;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/** Texture and render type for the first-person uniform arm. */
public final class TacticalArmRender {
    public static final Identifier UNIFORM_TEXTURE = TacticalMovement.id("textures/entity/uniform_arm.png");
    /**
     * Created once when the class loads, so every draw reuses one render type bound to this
     * texture.
     */
    public static final RenderType UNIFORM_RENDER_TYPE = RenderTypes.entitySolid(UNIFORM_TEXTURE);
    private TacticalArmRender() {}
}
