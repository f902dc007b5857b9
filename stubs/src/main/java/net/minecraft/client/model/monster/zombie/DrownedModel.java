// Stand-in for Minecraft's DrownedModel: zombie model of the drowned.
package net.minecraft.client.model.monster.zombie;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.ZombieRenderState;

public class DrownedModel extends ZombieModel<ZombieRenderState> {
    public DrownedModel(ModelPart root) {
        super(root);
    }
}
