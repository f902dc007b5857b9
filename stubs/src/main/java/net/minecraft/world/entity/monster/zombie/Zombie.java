// Stand-in for Minecraft's zombie: a living entity that may be a baby and may be aggressive (arms raised).
package net.minecraft.world.entity.monster.zombie;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Zombie extends LivingEntity {
    private boolean aggressive;

    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }

    public boolean isAggressive() {
        return aggressive;
    }

    public void setAggressive(boolean aggressive) {
        this.aggressive = aggressive;
    }
}
