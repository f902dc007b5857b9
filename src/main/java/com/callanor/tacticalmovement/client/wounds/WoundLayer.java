/*
 * Draws the 64x64 wounds texture that WoundFx keeps for an entity over that entity's model. The
 * entity id comes from the render state under WoundFx.ENTITY_ID. Nothing is drawn for baby or
 * invisible states, or when no texture exists.
 */
package com.callanor.tacticalmovement.client.wounds;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

/**
 * Render layer drawing an entity's dynamic wounds texture from {@link WoundFx}
 * over its model, keeping the entity's outline color.
 */
public class WoundLayer<S extends LivingEntityRenderState, M extends EntityModel<S>> extends RenderLayer<S, M> {
	public WoundLayer(final RenderLayerParent<S, M> renderer) {
		super(renderer);
	}

	@Override
	public void submit(
		final PoseStack poseStack,
		final SubmitNodeCollector collector,
		final int lightCoords,
		final S state,
		final float yRot,
		final float xRot
	) {
		// Babies are skipped here just as WoundFx.onHit ignores hits on them.
		if (state.isBaby || state.isInvisible) return;
		Integer id = state.getData(WoundFx.ENTITY_ID);
		// Either a missing id in the render state or an entity never hit leaves texture null and
		// the layer draws nothing.
		Identifier texture = id == null ? null : WoundFx.textureFor(id);
		if (texture == null) return;

		// Redraws the parent model with the wounds texture in a translucent render type, so
		// unpainted texels leave the base skin visible; passing outlineColor keeps any outline
		// colour on this pass.
		collector.order(1).submitModel(
			this.getParentModel(),
			state,
			poseStack,
			RenderTypes.entityTranslucent(texture),
			lightCoords,
			OverlayTexture.NO_OVERLAY,
			state.outlineColor
		);
	}
}
