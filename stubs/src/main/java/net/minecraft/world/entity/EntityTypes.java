// Stand-in for Minecraft's EntityTypes: the entity types the mod names.
package net.minecraft.world.entity;

import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;

public final class EntityTypes {
    public static final EntityType<Player> PLAYER = new EntityType<>("player", null);
    public static final EntityType<Zombie> ZOMBIE = new EntityType<>("zombie", Zombie::new);
    public static final EntityType<Zombie> HUSK = new EntityType<>("husk", Zombie::new);

    private EntityTypes() {}
}
