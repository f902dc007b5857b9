// Stand-in for Minecraft's ElytraModel: two wings hanging from the back.
package net.minecraft.client.model.object.equipment;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

/**
 * There is no setupAnim override, so the wings never swing or spread, unlike Minecraft's
 * ElytraModel, which poses them from the wearer's state.
 */
public class ElytraModel extends EntityModel<HumanoidRenderState> {
    public ElytraModel(ModelPart root) {
        super(root);
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        mesh.getRoot().addOrReplaceChild("left_wing", CubeListBuilder.create(), PartPose.offset(5.0F, 0.0F, 0.0F));
        mesh.getRoot().addOrReplaceChild("right_wing", CubeListBuilder.create(), PartPose.offset(-5.0F, 0.0F, 0.0F));
        return LayerDefinition.create(mesh, 64, 32);
    }
}
