// Stand-in for Minecraft's BiomeColors resolvers.
package net.minecraft.client.renderer;

import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.biome.Biome;

/**
 * Lacks the game's water colour resolver.
 */
public final class BiomeColors {
    public static final ColorResolver GRASS_COLOR_RESOLVER = Biome::getGrassColor;
    public static final ColorResolver FOLIAGE_COLOR_RESOLVER = (biome, x, z) -> biome.getFoliageColor();

    private BiomeColors() {}
}
