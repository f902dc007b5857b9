// Stand-in for Minecraft's Biome: its precipitation kind.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public class Biome {
    private final Precipitation precipitation;

    public Biome(Precipitation precipitation) {
        this.precipitation = precipitation;
    }

    public Precipitation getPrecipitationAt(BlockPos pos, int seaLevel) {
        // Ignores the position and sea level, unlike Minecraft, where the temperature at the
        // position picks rain or snow.
        return precipitation;
    }

    public enum Precipitation {
        NONE, RAIN, SNOW
    }
}
