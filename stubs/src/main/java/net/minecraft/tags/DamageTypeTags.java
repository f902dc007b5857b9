// Stand-in for Minecraft's DamageTypeTags: the damage type tags the mod checks.
package net.minecraft.tags;

import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;

public final class DamageTypeTags {
    public static final TagKey<DamageType> IS_FIRE = new TagKey<>(Identifier.parse("is_fire"),
            Set.of(DamageTypes.IN_FIRE, DamageTypes.CAMPFIRE, DamageTypes.ON_FIRE, DamageTypes.LAVA, DamageTypes.HOT_FLOOR));

    private DamageTypeTags() {}
}
