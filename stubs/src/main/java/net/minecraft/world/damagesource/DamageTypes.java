// Stand-in for Minecraft's DamageTypes: keys of the damage types the mod checks.
package net.minecraft.world.damagesource;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class DamageTypes {
    public static final ResourceKey<DamageType> IN_FIRE = key("in_fire");
    public static final ResourceKey<DamageType> CAMPFIRE = key("campfire");
    public static final ResourceKey<DamageType> ON_FIRE = key("on_fire");
    public static final ResourceKey<DamageType> LAVA = key("lava");
    public static final ResourceKey<DamageType> HOT_FLOOR = key("hot_floor");

    private DamageTypes() {}

    private static ResourceKey<DamageType> key(String name) {
        return new ResourceKey<>(Identifier.parse("damage_type"), Identifier.parse(name));
    }
}
