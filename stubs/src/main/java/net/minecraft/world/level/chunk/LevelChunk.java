// Stand-in for Minecraft's LevelChunk: a finished chunk, as a client receives it.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public class LevelChunk extends ChunkAccess {
    public LevelChunk(ChunkPos pos) {
        super(pos);
    }

    /** A copy of a chunk's blocks and biomes, as a chunk data packet carries them. */
    public LevelChunk(ChunkAccess source) {
        super(source);
    }
}
