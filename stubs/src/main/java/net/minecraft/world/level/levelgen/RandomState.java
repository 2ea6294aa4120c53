// Stand-in for Minecraft's RandomState: the world's noises, seeded from its seed.
package net.minecraft.world.level.levelgen;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public final class RandomState {
    private final long seed;
    private final Map<NormalNoise.NoiseParameters, NormalNoise> noises = new ConcurrentHashMap<>();

    public RandomState(long seed) {
        this.seed = seed;
    }

    public Climate.Sampler sampler() {
        // New each call; Minecraft returns one stored sampler built from the noise router.
        return new Climate.Sampler();
    }

    public NormalNoise getOrCreateNoise(NormalNoise.NoiseParameters parameters) {
        return noises.computeIfAbsent(parameters, key -> new NormalNoise(seed ^ key.name().hashCode() * 0x9E3779B97F4A7C15L));
    }
}
