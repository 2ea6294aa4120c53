// Stand-in for Minecraft's WorldGenRegion: a level seen from one generating chunk, which holds
// that chunk and its eight neighbours.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final int centerX;
    private final int centerZ;

    public WorldGenRegion(ServerLevel level, int centerX, int centerZ) {
        this.level = level;
        this.centerX = centerX;
        this.centerZ = centerZ;
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return Math.abs(chunkX - centerX) <= 1 && Math.abs(chunkZ - centerZ) <= 1 && level.getChunk(chunkX, chunkZ) != null;
    }

    public ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean require) {
        if (hasChunk(chunkX, chunkZ)) return level.getChunk(chunkX, chunkZ);
        if (require) throw new IllegalStateException("Chunk " + chunkX + ", " + chunkZ + " is outside the region");
        return null;
    }

    @Override public ServerLevel getLevel() { return level; }
    @Override public long getSeed() { return level.getSeed(); }
    @Override public RegistryAccess registryAccess() { return level.registryAccess(); }
    /**
     * Reads the whole level with no region check, unlike Minecraft, whose region fails outside its
     * own chunks.
     */
    @Override public BlockState getBlockState(BlockPos pos) { return level.getBlockState(pos); }
    @Override public int getHeight(Heightmap.Types type, int x, int z) { return level.getHeight(type, x, z); }
    @Override public BiomeManager getBiomeManager() { return level.getBiomeManager(); }
    /**
     * Writes likewise skip the region check.
     */
    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) { return level.setBlock(pos, state, flags); }
}
