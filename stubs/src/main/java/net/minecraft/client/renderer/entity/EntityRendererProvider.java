// Stand-in for Minecraft's EntityRendererProvider: makes an entity renderer from the shared baking context.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.resources.model.EquipmentAssetManager;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    class Context {
        private final EquipmentAssetManager equipmentAssets = new EquipmentAssetManager();

        public ModelPart bakeLayer(ModelLayerLocation layer) {
            // Reads ModelLayers.ROOTS, where Minecraft bakes from its loaded entity model set.
            return ModelLayers.ROOTS.get(layer).bakeRoot();
        }

        public EquipmentAssetManager getEquipmentAssets() {
            return equipmentAssets;
        }
    }
}
