// Stand-in for Minecraft's avatar (the player-shaped living entity): vanilla's box per pose.
package net.minecraft.world.entity;

import java.util.Map;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.level.Level;

public abstract class Avatar extends LivingEntity {
    protected static final EntityDataAccessor<Byte> DATA_PLAYER_MODE_CUSTOMISATION = new EntityDataAccessor<>(16, (byte) 0);
    public static final EntityDimensions STANDING_DIMENSIONS = EntityDimensions.scalable(0.6F, 1.8F).withEyeHeight(1.62F);
    private static final Map<Pose, EntityDimensions> POSES = Map.of(
            Pose.STANDING, STANDING_DIMENSIONS,
            Pose.SWIMMING, EntityDimensions.scalable(0.6F, 0.6F).withEyeHeight(0.4F),
            Pose.CROUCHING, EntityDimensions.scalable(0.6F, 1.5F).withEyeHeight(1.27F));

    protected Avatar(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        // Poses missing from the map, such as sleeping or elytra flight, get the standing box
        // here, while Minecraft gives them smaller boxes.
        return POSES.getOrDefault(pose, STANDING_DIMENSIONS);
    }
}
