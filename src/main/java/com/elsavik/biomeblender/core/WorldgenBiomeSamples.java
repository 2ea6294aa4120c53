package com.elsavik.biomeblender.core;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

/** Per-thread cache shared by all worldgen climate consumers that need the same source samples. */
public final class WorldgenBiomeSamples {
    private static final ThreadLocal<ScopedQuartCache<Holder<Biome>>> CACHE =
            ThreadLocal.withInitial(ScopedQuartCache::new);

    private WorldgenBiomeSamples() {}

    /** Wraps a vanilla noise-biome function with the current thread's shared sample cache. */
    public static ScopedQuartCache.Sampler<Holder<Biome>> cached(
            Object world, Object source, Object randomState,
            ScopedQuartCache.Sampler<Holder<Biome>> original) {
        // The cache is fetched when the sampler runs, not when it is built, so a sampler called on
        // another thread uses that thread's cache.
        return (x, y, z) -> CACHE.get().sample(world, source, randomState, x, y, z, original);
    }
}
