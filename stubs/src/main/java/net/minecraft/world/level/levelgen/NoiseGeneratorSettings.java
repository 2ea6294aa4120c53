// Stand-in for Minecraft's NoiseGeneratorSettings: the surface random, the sea level and, in place of
// noise and surface rules, each biome's plain terrain column.
package net.minecraft.world.level.levelgen;

import java.util.Map;

import net.minecraft.world.level.block.Block;

public record NoiseGeneratorSettings(boolean useLegacyRandomSource, int seaLevel, Block base, Map<String, Surface> surfaces) {
    /** A column of base blocks, then three filler blocks under a top block at the given height. */
    public record Surface(Block top, Block filler, int height) {}
}
