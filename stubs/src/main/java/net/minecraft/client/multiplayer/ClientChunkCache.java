// Stand-in for Minecraft's ClientChunkCache: the chunks the server has sent.
package net.minecraft.client.multiplayer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Holds chunks in an unbounded map; a missing chunk with require set throws, where the game
 * returns an empty chunk.
 */
public final class ClientChunkCache {
    private final ClientLevel level;
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();

    ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    public LevelChunk getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean require) {
        LevelChunk chunk = chunks.get(ChunkPos.asLong(chunkX, chunkZ));
        if (chunk == null && require) throw new IllegalStateException("Chunk " + chunkX + ", " + chunkZ + " is not loaded");
        return chunk;
    }

    /** Takes a chunk from a chunk data packet, as the client's packet listener does. */
    public void replaceWithPacketData(LevelChunk chunk) {
        chunks.put(ChunkPos.asLong(chunk.getPos().x(), chunk.getPos().z()), chunk);
        level.onChunkLoaded(chunk.getPos());
    }

    public void drop(ChunkPos pos) {
        LevelChunk chunk = chunks.remove(ChunkPos.asLong(pos.x(), pos.z()));
        if (chunk != null) level.unload(chunk);
    }
}
