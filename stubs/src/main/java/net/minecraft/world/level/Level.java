// Stand-in for Minecraft's Level: blocks and biomes held in the chunks its chunk source provides.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class Level implements LevelReader {
    public static final ResourceKey<Level> OVERWORLD = dimension("overworld");
    public static final ResourceKey<Level> NETHER = dimension("the_nether");
    public static final ResourceKey<Level> END = dimension("the_end");

    private final ResourceKey<Level> dimension;
    private final RegistryAccess registries;
    private final BiomeManager biomeManager;

    protected Level(ResourceKey<Level> dimension, RegistryAccess registries, long biomeZoomSeed) {
        this.dimension = dimension;
        this.registries = registries;
        this.biomeManager = new BiomeManager(this::noiseBiome, biomeZoomSeed);
    }

    private static ResourceKey<Level> dimension(String path) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(path));
    }

    /** The loaded chunk at chunk coordinates, or null. */
    protected abstract LevelChunk loadedChunk(int chunkX, int chunkZ);

    /** The biome at quart coordinates where no chunk holds it. */
    protected abstract Holder<Biome> unloadedBiome(int x, int y, int z);

    private Holder<Biome> noiseBiome(int x, int y, int z) {
        LevelChunk chunk = loadedChunk(x >> 2, z >> 2);
        return chunk == null ? unloadedBiome(x, y, z) : chunk.getNoiseBiome(x, y, z);
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public RegistryAccess registryAccess() {
        return registries;
    }

    @Override
    public BiomeManager getBiomeManager() {
        return biomeManager;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        LevelChunk chunk = loadedChunk(pos.getX() >> 4, pos.getZ() >> 4);
        // Gives plain air outside the build height and for unloaded chunks, unlike Minecraft,
        // which gives void air outside the height and loads the chunk.
        return chunk == null || isOutsideBuildHeight(pos) ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    /**
     * The flags are ignored, so no neighbour updates, lighting or client sync happen, unlike
     * Minecraft's setBlock.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        LevelChunk chunk = loadedChunk(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk == null || isOutsideBuildHeight(pos)) return false;
        return chunk.setBlockState(pos, state) != state;
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        LevelChunk chunk = loadedChunk(x >> 4, z >> 4);
        return chunk == null ? getMinY() : chunk.getHeight(type, x & 15, z & 15) + 1;
    }
}
