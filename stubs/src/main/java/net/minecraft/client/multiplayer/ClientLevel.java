// Stand-in for Minecraft's ClientLevel: received chunks, cached block tints and precipitation.
package net.minecraft.client.multiplayer;

import it.unimi.dsi.fastutil.objects.Object2ObjectArrayMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.color.block.BlockTintCache;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientLevel extends Level {
    private final Object2ObjectArrayMap<ColorResolver, BlockTintCache> tintCaches = new Object2ObjectArrayMap<>();
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);
    private final List<BlockPos> dirtySections = new ArrayList<>();

    public ClientLevel(RegistryAccess registries, ResourceKey<Level> dimension, long biomeZoomSeed) {
        super(dimension, registries, biomeZoomSeed);
        // Only grass and foliage resolvers get caches; the game's level also caches its water
        // colour resolver.
        tintCaches.put(BiomeColors.GRASS_COLOR_RESOLVER, new BlockTintCache(pos -> calculateBlockTint(pos, BiomeColors.GRASS_COLOR_RESOLVER)));
        tintCaches.put(BiomeColors.FOLIAGE_COLOR_RESOLVER, new BlockTintCache(pos -> calculateBlockTint(pos, BiomeColors.FOLIAGE_COLOR_RESOLVER)));
    }

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    protected LevelChunk loadedChunk(int chunkX, int chunkZ) {
        return chunkSource.getChunk(chunkX, chunkZ, null, false);
    }

    /** As the game does for a biome the client has no chunk for: plains. */
    @Override
    protected Holder<Biome> unloadedBiome(int x, int y, int z) {
        return registryAccess().lookupOrThrow(Registries.BIOME).getHolder(Identifier.withDefaultNamespace("plains"));
    }

    public int getBlockTint(BlockPos pos, ColorResolver resolver) {
        return tintCaches.get(resolver).getColor(pos);
    }

    /**
     * Reads the single biome at the position; the game averages neighbouring columns over the
     * player's biome blend radius unless that radius is zero.
     */
    public int calculateBlockTint(BlockPos pos, ColorResolver resolver) {
        return resolver.getColor(getBiome(pos).value(), pos.getX(), pos.getZ());
    }

    public void onChunkLoaded(ChunkPos pos) {
        tintCaches.forEach((resolver, cache) -> cache.invalidateForChunk(pos.x(), pos.z()));
    }

    /** Called when a chunk is dropped; the stand-in chunk holds nothing else to release. */
    public void unload(LevelChunk chunk) {
    }

    public void clearTintCaches() {
        tintCaches.forEach((resolver, cache) -> cache.invalidateAll());
    }

    /** Marks sections for re-rendering; the stand-in renderer only records them, as section positions. */
    public void setSectionRangeDirty(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        for (int x = minX; x <= maxX; x++)
            for (int y = minY; y <= maxY; y++)
                for (int z = minZ; z <= maxZ; z++) dirtySections.add(new BlockPos(x, y, z));
    }

    public List<BlockPos> dirtySections() {
        return List.copyOf(dirtySections);
    }

    public Biome.Precipitation getPrecipitationAt(BlockPos pos) {
        return getBiome(pos).value().getPrecipitationAt(pos, getSeaLevel());
    }
}
