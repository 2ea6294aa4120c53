/*
 * Adapts Minecraft biome APIs for the snow code: biome ids from registry keys, cold checks against
 * the level's sea level, and a noise-biome source whose samples go through the per-thread cache in
 * WorldgenBiomeSamples, so repeated lookups at one quart position reuse one resolver call.
 */
package com.elsavik.biomeblender.snow;

import com.elsavik.biomeblender.core.WorldgenBiomeSamples;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** Minecraft-specific helpers for the snow adapter. */
final class SnowPlatform {
    private SnowPlatform() {}

    static String biomeId(Holder<Biome> biome) {
        // Returns null for holders without a registry key.
        return biome.unwrapKey().map(key -> key.identifier().toString()).orElse(null);
    }

    static boolean cold(Biome biome, LevelReader level, BlockPos position) {
        return biome.coldEnoughToSnow(position, level.getSeaLevel());
    }

    static BiomeManager.NoiseBiomeSource source(net.minecraft.world.level.WorldGenLevel generatingLevel, ChunkGenerator generator) {
        var source = generator.getBiomeSource();
        var state = generatingLevel.getLevel().getChunkSource().randomState();
        // The uncached resolver avoids vanilla's own caching; sharing then comes from the
        // per-thread cache keyed by world, source and random state.
        var uncached = source.createUncachedResolver(state);
        var cached = WorldgenBiomeSamples.cached(generatingLevel.getLevel(), source, state,
                (x, y, z) -> uncached.getNoiseBiome(x, y, z, state.sampler()));
        return cached::sample;
    }
}
