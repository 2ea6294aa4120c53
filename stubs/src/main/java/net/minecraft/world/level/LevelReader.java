// Stand-in for Minecraft's LevelReader: block, height and biome reads.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

public interface LevelReader {
    int MIN_Y = 0;
    int HEIGHT = 128;

    BlockState getBlockState(BlockPos pos);

    /** The Y just above the column's highest block that the heightmap counts. */
    int getHeight(Heightmap.Types type, int x, int z);

    BiomeManager getBiomeManager();

    default FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    default boolean isWaterAt(BlockPos pos) {
        return getFluidState(pos).is(FluidTags.WATER);
    }

    default Holder<Biome> getBiome(BlockPos pos) {
        return getBiomeManager().getBiome(pos);
    }

    default int getSeaLevel() {
        // Fixed at 63 here; Minecraft reads it from the level's generator.
        return 63;
    }

    default int getMinY() {
        return MIN_Y;
    }

    default boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.getY() < MIN_Y || pos.getY() >= MIN_Y + HEIGHT;
    }

    /** The stand-in world has no light-emitting blocks, so block light is 0 everywhere. */
    default int getBrightness(LightLayer layer, BlockPos pos) {
        return layer == LightLayer.BLOCK ? 0 : 15;
    }
}
