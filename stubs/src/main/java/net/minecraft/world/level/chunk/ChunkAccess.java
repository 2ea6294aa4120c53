// Stand-in for Minecraft's ChunkAccess: 16x16 columns of block states, biomes per quart, structures.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class ChunkAccess {
    private static final int QUARTS_HIGH = LevelReader.HEIGHT / 4;

    private final ChunkPos pos;
    private final BlockState[] blocks;
    private final Holder<Biome>[] biomes;
    private final Map<Structure, StructureStart> starts = new HashMap<>();
    private final Map<Structure, LongSet> references = new HashMap<>();

    @SuppressWarnings("unchecked")
    public ChunkAccess(ChunkPos pos) {
        this.pos = pos;
        this.blocks = new BlockState[16 * 16 * LevelReader.HEIGHT];
        Arrays.fill(blocks, Blocks.AIR.defaultBlockState());
        // Biomes start null until setBiome fills them, so getNoiseBiome can return null;
        // Minecraft's chunk sections start filled with a default biome.
        this.biomes = new Holder[4 * 4 * QUARTS_HIGH];
    }

    protected ChunkAccess(ChunkAccess source) {
        this.pos = source.pos;
        this.blocks = source.blocks.clone();
        this.biomes = source.biomes.clone();
    }

    public ChunkPos getPos() {
        return pos;
    }

    private static int index(int x, int y, int z) {
        return ((y - LevelReader.MIN_Y) * 16 + (z & 15)) * 16 + (x & 15);
    }

    public BlockState getBlockState(BlockPos pos) {
        // A Y outside the build height indexes past the array and throws, unlike Minecraft's
        // chunks, which give air there.
        return blocks[index(pos.getX(), pos.getY(), pos.getZ())];
    }

    /** Sets a block and returns the one it replaced. */
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        int index = index(pos.getX(), pos.getY(), pos.getZ());
        BlockState previous = blocks[index];
        blocks[index] = state;
        return previous;
    }

    /** The Y of the highest block in the column that the heightmap counts, or one below the floor. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = LevelReader.MIN_Y + LevelReader.HEIGHT - 1; y >= LevelReader.MIN_Y; y--) {
            if (type.counts(blocks[index(x, y, z)])) return y;
        }
        return LevelReader.MIN_Y - 1;
    }

    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        int y = Math.clamp(quartY - LevelReader.MIN_Y / 4, 0, QUARTS_HIGH - 1);
        return biomes[(y * 4 + (quartZ & 3)) * 4 + (quartX & 3)];
    }

    public void setBiome(int quartX, int quartY, int quartZ, Holder<Biome> biome) {
        biomes[((quartY - LevelReader.MIN_Y / 4) * 4 + (quartZ & 3)) * 4 + (quartX & 3)] = biome;
    }

    public Map<Structure, LongSet> getAllReferences() {
        return references;
    }

    public StructureStart getStartForStructure(Structure structure) {
        return starts.get(structure);
    }

    public void setStartForStructure(Structure structure, StructureStart start) {
        starts.put(structure, start);
    }

    public void addReferenceForStructure(Structure structure, long startChunk) {
        references.computeIfAbsent(structure, ignored -> new LongOpenHashSet()).add(startChunk);
    }
}
