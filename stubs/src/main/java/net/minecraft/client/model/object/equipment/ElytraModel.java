// Stand-in for Minecraft's ElytraModel: two-wing elytra model.
package net.minecraft.client.model.object.equipment;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

public class ElytraModel extends EntityModel<HumanoidRenderState> {
    public ElytraModel(ModelPart root) {
        super(root);
    }
}
