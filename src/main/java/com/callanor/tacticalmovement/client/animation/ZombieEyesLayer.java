/*
 * Render layer that draws a zombie eye texture over the parent model. Baby states draw nothing. A
 * state carrying any Corpses.POSE data gets the texture through an entity-translucent type, using
 * the state's own light, a fixed tint and no overlay. Every other state goes through EyesLayer's
 * normal submit, which draws with the glowing type returned by renderType. Both paths use the same
 * texture id.
 */
package com.callanor.tacticalmovement.client.animation;

import com.mojang.blaze3d.vertex.PoseStack;
import com.callanor.tacticalmovement.TacticalMovement;
import com.callanor.tacticalmovement.client.wounds.Corpses;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * Glowing eyes layer using the mod's eye texture. Corpses get the same
 * texture drawn as a normal lit, tinted translucent layer instead of the glow.
 */
public class ZombieEyesLayer<S extends LivingEntityRenderState, M extends EntityModel<S>>
        extends EyesLayer<S, M> {
    private static final RenderType EYES =
            RenderTypes.eyes(TacticalMovement.id("textures/entity/zombie_eyes.png"));
    // Non-glowing variant for corpses.
    private static final RenderType DEAD_EYES =
            RenderTypes.entityTranslucent(TacticalMovement.id("textures/entity/zombie_eyes.png"));

    public ZombieEyesLayer(RenderLayerParent<S, M> renderer) {
        super(renderer);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, S state,
                       float yRot, float xRot) {
        if (state.isBaby) return;
        // The corpse check runs before super, so a corpse never reaches the glowing path.
        if (state.getData(Corpses.POSE) != null) {
            // Corpse: dim, dark-red tinted eyes using the entity's light.
            collector.order(1).submitModel(this.getParentModel(), state, poseStack, DEAD_EYES,
            lightCoords, OverlayTexture.NO_OVERLAY, 0xFF2A0404, null, state.outlineColor);
            return;
        }
        super.submit(poseStack, collector, lightCoords, state, yRot, xRot);
    }

    @Override
    public RenderType renderType() {
        // Returns the same static glowing type on every call. Only the non-corpse path through
        // super reaches it.
        return EYES;
    }
}
