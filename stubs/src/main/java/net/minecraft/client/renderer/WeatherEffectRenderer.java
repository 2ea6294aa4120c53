// Stand-in for Minecraft's WeatherEffectRenderer, reduced to the choice of what falls at a column.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

public class WeatherEffectRenderer {
    public Biome.Precipitation getPrecipitationAt(Level level, BlockPos pos) {
        return level.getBiome(pos).value().getPrecipitationAt(pos, level.getSeaLevel());
    }
}
