// Stand-in for Minecraft's BlockTintCache: colours per position, kept per chunk.
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.Map;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

public final class BlockTintCache {
    private final ToIntFunction<BlockPos> source;
    /**
     * Unlike Minecraft's cache, which keeps a bounded number of chunks, this map grows until
     * invalidated.
     */
    private final Map<Long, Map<BlockPos, Integer>> chunks = new HashMap<>();

    public BlockTintCache(ToIntFunction<BlockPos> source) {
        this.source = source;
    }

    public synchronized int getColor(BlockPos pos) {
        var chunk = chunks.computeIfAbsent(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4), key -> new HashMap<>());
        Integer cached = chunk.get(pos);
        if (cached != null) return cached;
        int color = source.applyAsInt(pos);
        chunk.put(pos.immutable(), color);
        return color;
    }

    /** Forgets the chunk and its eight neighbours, whose blended colours depend on it. */
    public synchronized void invalidateForChunk(int chunkX, int chunkZ) {
        for (int dz = -1; dz <= 1; dz++)
            for (int dx = -1; dx <= 1; dx++) chunks.remove(ChunkPos.asLong(chunkX + dx, chunkZ + dz));
    }

    public synchronized void invalidateAll() {
        chunks.clear();
    }
}
