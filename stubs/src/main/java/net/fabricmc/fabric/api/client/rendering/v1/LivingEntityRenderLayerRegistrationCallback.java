// Stand-in for Fabric API's LivingEntityRenderLayerRegistrationCallback: lets mods add layers to a living entity
// renderer once it is built.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

@FunctionalInterface
public interface LivingEntityRenderLayerRegistrationCallback {
    Event<LivingEntityRenderLayerRegistrationCallback> EVENT = new Event<>(list -> (type, renderer, helper, context) ->
            list.forEach(l -> l.registerRenderLayers(type, renderer, helper, context)));

    void registerRenderLayers(EntityType<? extends LivingEntity> entityType, LivingEntityRenderer<?, ?, ?> entityRenderer,
            RegistrationHelper registrationHelper, EntityRendererProvider.Context context);

    @FunctionalInterface
    interface RegistrationHelper {
        void register(RenderLayer<?, ?> renderLayer);
    }
}
