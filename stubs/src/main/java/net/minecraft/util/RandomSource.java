// Stand-in for Minecraft's RandomSource, drawing from java.util.Random.
package net.minecraft.util;

import java.util.Random;

import net.minecraft.world.level.levelgen.PositionalRandomFactory;

public final class RandomSource {
    private final Random random;
    private final long seed;

    private RandomSource(long seed) {
        this.seed = seed;
        this.random = new Random(seed);
    }

    public static RandomSource create(long seed) {
        return new RandomSource(seed);
    }

    public int nextInt(int bound) { return random.nextInt(bound); }
    public double nextDouble() { return random.nextDouble(); }

    /**
     * Reuses the creation seed and draws nothing; Minecraft's fork consumes a draw.
     */
    public PositionalRandomFactory forkPositional() {
        return new PositionalRandomFactory(seed);
    }
}
