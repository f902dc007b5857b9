// Stand-in for Minecraft's LivingEntityRenderer: poses the model from the render state and submits it with its layers.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends EntityRenderer<T, S> implements RenderLayerParent<S, M> {
    protected M model;
    protected final List<RenderLayer<S, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        // The shadow radius is ignored here, while Minecraft stores it for the entity's shadow.
        this.model = model;
    }

    public final boolean addLayer(RenderLayer<S, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    public abstract Identifier getTextureLocation(S state);

    @Override
    public void extractRenderState(T entity, S state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        state.bodyRot = entity.yBodyRotO + (entity.yBodyRot - entity.yBodyRotO) * partialTicks;
        state.yRot = entity.getViewYRot(partialTicks) - state.bodyRot;
        state.xRot = entity.getViewXRot(partialTicks);
        state.walkAnimationPos = entity.walkAnimation.position();
        state.walkAnimationSpeed = entity.walkAnimation.speed();
        state.pose = entity.getPose();
        state.deathTime = entity.deathTime > 0 ? entity.deathTime + partialTicks : 0;
        state.hasRedOverlay = entity.hurtTime > 0 || entity.deathTime > 0;
    }

    protected void setupRotations(S state, PoseStack poseStack, float bodyRot, float entityScale) {
        // No death, sleep or spin rotation here, unlike Minecraft.
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - bodyRot));
    }

    @Override
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        setupRotations(state, poseStack, state.bodyRot, state.scale);
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        poseStack.translate(0.0F, -1.501F, 0.0F);
        // Always cutout with no overlay, so hasRedOverlay and invisibility change nothing;
        // Minecraft picks the render type and hurt tint from the state.
        collector.submitModel(model, state, poseStack, RenderTypes.entityCutout(getTextureLocation(state)),
                state.lightCoords, OverlayTexture.NO_OVERLAY, state.outlineColor);
        for (RenderLayer<S, M> layer : layers) {
            layer.submit(poseStack, collector, state.lightCoords, state, state.yRot, state.xRot);
        }
        poseStack.popPose();
    }
}
