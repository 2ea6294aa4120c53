// Stand-in for Minecraft's BiomeSource: biomes laid out one per chunk from a grid of letters
// (the world file); positions past the grid's edge take the nearest edge chunk's biome.
package net.minecraft.world.level.biome;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.RandomState;

public class BiomeSource {
    private final List<String> rows;
    private final Map<Character, Holder<Biome>> legend;

    public BiomeSource(List<String> rows, Map<Character, Holder<Biome>> legend) {
        this.rows = List.copyOf(rows);
        this.legend = Map.copyOf(legend);
    }

    public int widthInChunks() { return rows.getFirst().length(); }
    public int depthInChunks() { return rows.size(); }

    public Holder<Biome> chunkBiome(int chunkX, int chunkZ) {
        String row = rows.get(Math.clamp(chunkZ, 0, rows.size() - 1));
        return legend.get(row.charAt(Math.clamp(chunkX, 0, row.length() - 1)));
    }

    public BiomeResolver createUncachedResolver(RandomState randomState) {
        return (x, y, z, sampler) -> chunkBiome(x >> 2, z >> 2);
    }
}
