// Stand-in for Minecraft's ChunkGenerator: biome decoration, step by step, as the game runs it.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public abstract class ChunkGenerator {
    private final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    /** Places each step's features of every biome in the chunk once, at the chunk's origin. */
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk) {
        ChunkPos pos = chunk.getPos();
        BlockPos origin = new BlockPos(pos.getMinBlockX(), level.getMinY(), pos.getMinBlockZ());
        Set<Biome> biomes = new LinkedHashSet<>();
        for (int y = LevelReader.MIN_Y >> 2; y < (LevelReader.MIN_Y + LevelReader.HEIGHT) >> 2; y++)
            for (int z = 0; z < 4; z++)
                for (int x = 0; x < 4; x++) biomes.add(chunk.getNoiseBiome(x, y, z).value());
        // Places features only, with a seed formula of its own, unlike Minecraft, which also
        // places structure pieces each step and seeds features from decoration and feature seeds.
        for (GenerationStep.Decoration step : GenerationStep.Decoration.values()) {
            Set<PlacedFeature> features = new LinkedHashSet<>();
            biomes.forEach(biome -> features.addAll(biome.getGenerationSettings().features(step)));
            int index = 0;
            for (PlacedFeature feature : features) {
                long seed = level.getSeed() ^ ChunkPos.asLong(pos.x(), pos.z()) * 0x9E3779B97F4A7C15L
                        ^ step.ordinal() * 10_000L + index++;
                feature.placeWithBiomeCheck(level, this, RandomSource.create(seed), origin);
            }
        }
    }
}
