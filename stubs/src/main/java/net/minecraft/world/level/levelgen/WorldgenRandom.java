// Stand-in for Minecraft's WorldgenRandom algorithms; both draw from java.util.Random, seeded apart.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public final class WorldgenRandom {
    private WorldgenRandom() {}

    public enum Algorithm {
        LEGACY, XOROSHIRO;

        public RandomSource newInstance(long seed) {
            return RandomSource.create(this == LEGACY ? seed : seed ^ 0x6A09E667F3BCC909L);
        }
    }
}
