// Stand-in for Minecraft's Biome: climate, colours and generation settings.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;

public final class Biome {
    public enum Precipitation { NONE, RAIN, SNOW }

    private final float temperature;
    private final boolean hasPrecipitation;
    private final int grassColor;
    private final int foliageColor;
    private final BiomeGenerationSettings generationSettings = new BiomeGenerationSettings();

    public Biome(float temperature, boolean hasPrecipitation, int grassColor, int foliageColor) {
        this.temperature = temperature;
        this.hasPrecipitation = hasPrecipitation;
        this.grassColor = grassColor;
        this.foliageColor = foliageColor;
    }

    public BiomeGenerationSettings getGenerationSettings() { return generationSettings; }
    public boolean hasPrecipitation() { return hasPrecipitation; }
    /**
     * Ignores x and z, unlike Minecraft, where grass colour modifiers such as swamp noise vary by
     * position.
     */
    public int getGrassColor(double x, double z) { return grassColor; }
    public int getFoliageColor() { return foliageColor; }

    /** Cools by 0.05 every 30 blocks above 17 blocks over sea level. */
    public float getTemperature(BlockPos pos, int seaLevel) {
        // Cools with height alone, unlike Minecraft, which also adds temperature noise sampled
        // over x and z above that height.
        return temperature - Math.max(0, pos.getY() - (seaLevel + 17)) * 0.05F / 30.0F;
    }

    public boolean coldEnoughToSnow(BlockPos pos, int seaLevel) {
        return getTemperature(pos, seaLevel) < 0.15F;
    }

    public Precipitation getPrecipitationAt(BlockPos pos, int seaLevel) {
        if (!hasPrecipitation) return Precipitation.NONE;
        return coldEnoughToSnow(pos, seaLevel) ? Precipitation.SNOW : Precipitation.RAIN;
    }

    public boolean shouldFreeze(LevelReader level, BlockPos pos, boolean mustBeSurrounded) {
        if (!coldEnoughToSnow(pos, level.getSeaLevel()) || level.isOutsideBuildHeight(pos)
                || level.getBrightness(LightLayer.BLOCK, pos) >= 10 || !isWaterSource(level, pos)) {
            return false;
        }
        return !mustBeSurrounded || !(isWaterSource(level, pos.offset(-1, 0, 0)) && isWaterSource(level, pos.offset(1, 0, 0))
                && isWaterSource(level, pos.offset(0, 0, -1)) && isWaterSource(level, pos.offset(0, 0, 1)));
    }

    private static boolean isWaterSource(LevelReader level, BlockPos pos) {
        var state = level.getBlockState(pos);
        return state.is(Blocks.WATER) && state.getFluidState().isSource();
    }

    public boolean shouldSnow(LevelReader level, BlockPos pos) {
        return coldEnoughToSnow(pos, level.getSeaLevel()) && !level.isOutsideBuildHeight(pos)
                && level.getBrightness(LightLayer.BLOCK, pos) < 10 && level.getBlockState(pos).isAir()
                && Blocks.SNOW.defaultBlockState().canSurvive(level, pos);
    }
}
