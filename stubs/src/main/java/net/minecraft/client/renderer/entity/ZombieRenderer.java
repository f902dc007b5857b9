// Stand-in for Minecraft's ZombieRenderer: draws zombies (and husks) with the humanoid zombie model.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.monster.zombie.ZombieModel;
import net.minecraft.client.renderer.entity.state.ZombieRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.monster.zombie.Zombie;

public class ZombieRenderer extends LivingEntityRenderer<Zombie, ZombieRenderState, ZombieModel<ZombieRenderState>> {
    private static final Identifier TEXTURE = Identifier.parse("minecraft:textures/entity/zombie/zombie.png");

    public ZombieRenderer(EntityRendererProvider.Context context) {
        // Adds no layers of its own, so only layers from the registration callback draw;
        // Minecraft's zombie renderer adds armour and held items.
        super(context, new ZombieModel<>(LayerDefinition.create(HumanoidModel.createMesh(CubeDeformation.NONE, 0.0F), 64, 64).bakeRoot()), 0.5F);
    }

    @Override
    public ZombieRenderState createRenderState() {
        return new ZombieRenderState();
    }

    @Override
    public void extractRenderState(Zombie zombie, ZombieRenderState state, float partialTicks) {
        super.extractRenderState(zombie, state, partialTicks);
        state.isBaby = zombie.isBaby();
        state.scale = zombie.getScale();
    }

    @Override
    public Identifier getTextureLocation(ZombieRenderState state) {
        return TEXTURE;
    }
}
