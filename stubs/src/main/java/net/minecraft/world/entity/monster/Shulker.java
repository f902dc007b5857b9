// Stand-in for Minecraft's shulker: a box-shaped living entity.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Inherits the 0.6 by 1.8 living-entity size here, where a vanilla shulker is a one-block cube.
 */
public class Shulker extends LivingEntity {
    public static final EntityType<Shulker> TYPE = new EntityType<>("shulker", null);

    public Shulker(Level level) {
        super(TYPE, level);
    }
}
