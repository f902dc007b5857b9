// Stand-in for Minecraft's avatar (the player-shaped living entity): vanilla's box per pose.
package net.minecraft.world.entity;

import java.util.Map;

import net.minecraft.world.level.Level;

public abstract class Avatar extends LivingEntity {
    public static final EntityDimensions STANDING_DIMENSIONS = EntityDimensions.scalable(0.6F, 1.8F).withEyeHeight(1.62F);
    private static final Map<Pose, EntityDimensions> POSES = Map.of(
            Pose.STANDING, STANDING_DIMENSIONS,
            Pose.SWIMMING, EntityDimensions.scalable(0.6F, 0.6F).withEyeHeight(0.4F),
            Pose.CROUCHING, EntityDimensions.scalable(0.6F, 1.5F).withEyeHeight(1.27F));

    protected Avatar(Level level) {
        super(level);
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        return POSES.getOrDefault(pose, STANDING_DIMENSIONS);
    }
}
