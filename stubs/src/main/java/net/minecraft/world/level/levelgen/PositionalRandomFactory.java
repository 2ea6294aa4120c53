// Stand-in for Minecraft's PositionalRandomFactory: a random source per position.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public record PositionalRandomFactory(long seed) {
    public RandomSource at(int x, int y, int z) {
        long hash = seed ^ x * 3129871L ^ z * 116129781L ^ y;
        return RandomSource.create(hash * hash * 42317861L + hash * 11L);
    }
}
