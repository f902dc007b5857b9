// Stand-in for Minecraft's EquipmentClientInfo: the texture layers an equipment asset draws, by layer type.
package net.minecraft.client.resources.model;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

public record EquipmentClientInfo(Map<LayerType, List<Layer>> layers) {
    public enum LayerType {
        /**
         * Just three layer types here; Minecraft also has animal body layers such as wolf and
         * horse bodies.
         */
        HUMANOID, HUMANOID_LEGGINGS, WINGS;

        String folder() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    public record Layer(Identifier textureId) {
        public Identifier getTextureLocation(LayerType type) {
            return Identifier.fromNamespaceAndPath(textureId.namespace(),
                    "textures/entity/equipment/" + type.folder() + "/" + textureId.path() + ".png");
        }
    }

    public List<Layer> getLayers(LayerType type) {
        return layers.getOrDefault(type, List.of());
    }
}
