// Stand-in for Minecraft's Biomes: keys of the plains default and the dry biomes the mod names.
package net.minecraft.world.level.biome;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Biomes {
    public static final ResourceKey<Biome> PLAINS = key("plains");
    public static final ResourceKey<Biome> DESERT = key("desert");
    public static final ResourceKey<Biome> BADLANDS = key("badlands");
    public static final ResourceKey<Biome> ERODED_BADLANDS = key("eroded_badlands");
    public static final ResourceKey<Biome> WOODED_BADLANDS = key("wooded_badlands");

    private Biomes() {}

    private static ResourceKey<Biome> key(String name) {
        return new ResourceKey<>(Identifier.parse("worldgen/biome"), Identifier.parse(name));
    }
}
