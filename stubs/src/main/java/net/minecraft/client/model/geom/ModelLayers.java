// Stand-in for Minecraft's ModelLayers: the model layers the mod bakes, with their definitions.
package net.minecraft.client.model.geom;

import java.util.Map;

import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.object.equipment.ElytraModel;
import net.minecraft.resources.Identifier;

public class ModelLayers {
    public static final ModelLayerLocation ELYTRA =
            new ModelLayerLocation(Identifier.fromNamespaceAndPath("minecraft", "elytra"), "main");

    public static final Map<ModelLayerLocation, LayerDefinition> ROOTS = Map.of(ELYTRA, ElytraModel.createLayer());
}
