// Stand-in for Minecraft's ZombieModel: humanoid zombie model.
package net.minecraft.client.model.monster.zombie;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.ZombieRenderState;

/**
 * Unlike Minecraft's ZombieModel, this adds no raised-arms zombie pose.
 */
public class ZombieModel<S extends ZombieRenderState> extends HumanoidModel<S> {
    public ZombieModel(ModelPart root) {
        super(root);
    }
}
