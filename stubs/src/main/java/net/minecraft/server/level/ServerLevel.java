// Stand-in for Minecraft's ServerLevel: generated chunks of one dimension.
package net.minecraft.server.level;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerLevel extends Level implements WorldGenLevel {
    private final long seed;
    private final NoiseBasedChunkGenerator generator;
    private final ServerChunkCache chunkSource;
    private final Map<Long, LevelChunk> chunks = new LinkedHashMap<>();

    public ServerLevel(ResourceKey<Level> dimension, RegistryAccess registries, NoiseBasedChunkGenerator generator, long seed) {
        super(dimension, registries, BiomeManager.obfuscateSeed(seed));
        this.seed = seed;
        this.generator = generator;
        this.chunkSource = new ServerChunkCache(generator, new RandomState(seed));
    }

    @Override public ServerLevel getLevel() { return this; }
    @Override public long getSeed() { return seed; }
    public ServerChunkCache getChunkSource() { return chunkSource; }

    @Override
    protected LevelChunk loadedChunk(int chunkX, int chunkZ) {
        return chunks.get(ChunkPos.asLong(chunkX, chunkZ));
    }

    @Override
    protected Holder<Biome> unloadedBiome(int x, int y, int z) {
        return generator.getBiomeSource().chunkBiome(x >> 2, z >> 2);
    }

    /**
     * Gives null for a chunk that has not been generated, where Minecraft's getChunk loads or
     * generates it. MinecraftServer.connect relies on that null to build terrain for chunks past
     * the grid.
     */
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return loadedChunk(chunkX, chunkZ);
    }

    /** Generates a chunk's terrain, without features. */
    public LevelChunk generateTerrain(int chunkX, int chunkZ) {
        var chunk = new LevelChunk(new ChunkPos(chunkX, chunkZ));
        generator.fillFromNoise(chunk);
        chunks.put(ChunkPos.asLong(chunkX, chunkZ), chunk);
        return chunk;
    }

    /** Runs the chunk's biome decoration in a region around it, as the game's feature stage does. */
    public void decorate(int chunkX, int chunkZ) {
        generator.applyBiomeDecoration(new WorldGenRegion(this, chunkX, chunkZ), getChunk(chunkX, chunkZ));
    }
}
