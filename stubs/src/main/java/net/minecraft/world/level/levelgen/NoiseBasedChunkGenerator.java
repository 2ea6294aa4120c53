// Stand-in for Minecraft's NoiseBasedChunkGenerator: flat terrain per biome from its settings'
// surfaces, water up to the sea level.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class NoiseBasedChunkGenerator extends ChunkGenerator {
    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() {
        return settings;
    }

    /** Stores the chunk's biomes and builds each column's terrain. */
    public void fillFromNoise(ChunkAccess chunk) {
        // Sets the biomes here, synchronously; in Minecraft biomes come from a separate
        // createBiomes step and fillFromNoise returns a future.
        var resolver = getBiomeSource().createUncachedResolver(null);
        int minX = chunk.getPos().getMinBlockX(), minZ = chunk.getPos().getMinBlockZ();
        for (int y = LevelReader.MIN_Y >> 2; y < (LevelReader.MIN_Y + LevelReader.HEIGHT) >> 2; y++)
            for (int z = 0; z < 4; z++)
                for (int x = 0; x < 4; x++)
                    chunk.setBiome(x, y, z, resolver.getNoiseBiome((minX >> 2) + x, y, (minZ >> 2) + z, null));
        NoiseGeneratorSettings noise = settings.value();
        for (int z = minZ; z < minZ + 16; z++)
            for (int x = minX; x < minX + 16; x++) {
                String biome = resolver.getNoiseBiome(x >> 2, 0, z >> 2, null).unwrapKey().orElseThrow().identifier().toString();
                NoiseGeneratorSettings.Surface surface = noise.surfaces().get(biome);
                for (int y = LevelReader.MIN_Y; y < Math.max(surface.height() + 1, noise.seaLevel()); y++) {
                    var block = y == surface.height() ? surface.top() : y > surface.height() ? Blocks.WATER
                            : y >= surface.height() - 3 ? surface.filler() : noise.base();
                    chunk.setBlockState(new BlockPos(x, y, z), block.defaultBlockState());
                }
            }
    }
}
