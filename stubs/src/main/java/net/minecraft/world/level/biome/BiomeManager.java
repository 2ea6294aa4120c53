// Stand-in for Minecraft's BiomeManager: block positions read the biome of their quart.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

public class BiomeManager {
    private final NoiseBiomeSource noiseBiomeSource;
    private final long biomeZoomSeed;

    /** The biome at quart (4-block) coordinates. */
    @FunctionalInterface
    public interface NoiseBiomeSource {
        Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ);
    }

    public BiomeManager(NoiseBiomeSource noiseBiomeSource, long biomeZoomSeed) {
        this.noiseBiomeSource = noiseBiomeSource;
        this.biomeZoomSeed = biomeZoomSeed;
    }

    /** The seed a world hands its clients for biome lookups, hashed as the game does not send the real one. */
    public static long obfuscateSeed(long seed) {
        long hash = (seed ^ seed >>> 33) * 0xFF51AFD7ED558CCDL;
        return hash ^ hash >>> 33;
    }

    public BiomeManager withDifferentSource(NoiseBiomeSource source) {
        return new BiomeManager(source, biomeZoomSeed);
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        // Plain quart lookup; Minecraft also fuzzes between neighbouring quarts using the zoom
        // seed.
        return noiseBiomeSource.getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2);
    }
}
