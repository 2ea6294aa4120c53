/*
 * Provides surface blending with biome ids and noise-biome sources delegated to the understory
 * helpers, raw vanilla surface and small-patch noise values, an estimated surface depth per
 * column, and structure footprints to keep untouched. Footprints come from structure references
 * already present in the generating region; whenever one cannot be resolved without loading
 * chunks, the whole chunk is returned as protected instead.
 */
package com.elsavik.biomeblender.surface;

import com.elsavik.biomeblender.understory.UnderstoryPlatform;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.Noises;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Worldgen helpers for surface blending. */
public final class SurfacePlatform {
    private SurfacePlatform() {}

    public static String biomeId(Holder<Biome> biome) {
        return UnderstoryPlatform.biomeId(biome);
    }

    public static BiomeManager.NoiseBiomeSource source(WorldGenLevel level, ChunkGenerator generator) {
        return UnderstoryPlatform.source(level, generator);
    }

    public static double surfaceNoise(WorldGenLevel level, int x, int z) {
        return level.getLevel().getChunkSource().randomState().getOrCreateNoise(Noises.SURFACE).get(x, 0, z);
    }

    public static double smallPatchNoise(WorldGenLevel level, int x, int z) {
        return level.getLevel().getChunkSource().randomState().getOrCreateNoise(Noises.SMALL_PATCH).get(x, 0, z);
    }

    public static int surfaceDepth(WorldGenLevel level, int x, int z) {
        // Generators that are not noise-based get a fixed depth of 3.
        if (!(level.getLevel().getChunkSource().getGenerator()
                instanceof NoiseBasedChunkGenerator generator)) return 3;

        var algorithm = generator.generatorSettings().value().useLegacyRandomSource()
                ? WorldgenRandom.Algorithm.LEGACY
                : WorldgenRandom.Algorithm.XOROSHIRO;
        // The positional random is seeded from the world seed, so a column always gets the same
        // jitter.
        var positional = algorithm.newInstance(level.getSeed()).forkPositional();
        // The cast truncates: with surface noise 0.5 the value is 3 + 1.375 plus up to 0.25,
        // between 4.375 and 4.625, giving depth 4.
        return (int) (surfaceNoise(level, x, z) * 2.75 + 3
                + positional.at(x, 0, z).nextDouble() * 0.25);
    }

    /** Exact structure footprints already known by the generating region, without loading reference chunks. */
    public static List<BoundingBox> protectedAreas(WorldGenLevel level, int chunkX, int chunkZ) {
        // Outside a generating region, or when the chunk isn't available, the whole chunk is protected.
        if (!(level instanceof WorldGenRegion region) || !region.hasChunk(chunkX, chunkZ))
            return protectChunk(chunkX, chunkZ);

        // Passing false asks for an already generated chunk only; null means it has not reached
        // structure references.
        var chunk = region.getChunk(chunkX, chunkZ, ChunkStatus.STRUCTURE_REFERENCES, false);
        if (chunk == null) return protectChunk(chunkX, chunkZ);
        var result = new ArrayList<BoundingBox>();
        for (var entry : chunk.getAllReferences().entrySet()) {
            for (long packed : entry.getValue()) {
                // Chunk positions are packed with X in the low 32 bits and Z in the high 32 bits.
                int structureChunkX = (int) packed, structureChunkZ = (int) (packed >> 32);
                // Starts more than 8 chunks away or outside the region fall back to protecting the whole chunk.
                if (Math.abs((long) structureChunkX - chunkX) > 8
                        || Math.abs((long) structureChunkZ - chunkZ) > 8
                        || !region.hasChunk(structureChunkX, structureChunkZ))
                    return protectChunk(chunkX, chunkZ);
                var structureChunk = region.getChunk(structureChunkX, structureChunkZ,
                        ChunkStatus.STRUCTURE_STARTS, false);
                if (structureChunk == null) return protectChunk(chunkX, chunkZ);
                var start = structureChunk.getStartForStructure(entry.getKey());
                if (start == null) return protectChunk(chunkX, chunkZ);
                // Invalid starts contribute nothing instead of forcing whole-chunk protection.
                if (!start.isValid()) continue;
                var box = start.getBoundingBox();
                result.add(new BoundingBox(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ()));
            }
        }
        // The result is returned as an unmodifiable copy.
        return List.copyOf(result);
    }

    private static List<BoundingBox> protectChunk(int chunkX, int chunkZ) {
        // Block bounds are chunk coordinates times 16, for example chunkX -2 covers x from -32 to
        // -17, and the box spans the full int height range.
        int minX = chunkX << 4, minZ = chunkZ << 4;
        return List.of(new BoundingBox(minX, Integer.MIN_VALUE, minZ, minX + 15, Integer.MAX_VALUE, minZ + 15));
    }

}
