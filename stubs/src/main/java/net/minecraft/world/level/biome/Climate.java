// Stand-in for Minecraft's Climate: the stand-in biome source lays biomes out from the world
// file's grid, not by climate, so its sampler carries nothing.
package net.minecraft.world.level.biome;

public final class Climate {
    private Climate() {}

    public record Sampler() {}
}
