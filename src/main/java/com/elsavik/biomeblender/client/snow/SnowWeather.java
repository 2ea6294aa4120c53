/*
 * Decides on the client whether rain or snow falls at a column by blending the climates of nearby
 * biomes, and caches the result per surface position. precipitation is the entry point from the
 * level. at finds the surface height, builds a SnowField plan from climates drawn through a
 * Samples helper, and maps a transition plan to snow or rain. Plans and climates sit in bounded,
 * access-ordered caches shared by all queries on one level. Every chunk a query reads is recorded,
 * so a later load or unload of that chunk, or a new BlendSettings instance, clears all caches.
 */
package com.elsavik.biomeblender.client.snow;

import com.elsavik.biomeblender.core.AdaptiveBlend;
import com.elsavik.biomeblender.core.BlendSettings;
import com.elsavik.biomeblender.core.SnowField;
import com.elsavik.biomeblender.snow.SnowRuntime;
import com.elsavik.biomeblender.snow.mixin.BiomeManagerSeedAccessor;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

public final class SnowWeather {
    /**
     * Cap on cached plans and also on tracked dependency chunks.
     */
    private static final int MAX_PLANS = 8192;
    private static final int MAX_CLIMATES = 32768;

    /**
     * Access-ordered, so the first entry is the least recently used one and trim evicts it via
     * pollFirstEntry.
     */
    private final LinkedHashMap<Position, SnowField.Plan> plans =
            new LinkedHashMap<>(256, 0.75F, true);
    private final LinkedHashMap<Position, SnowField.Climate> climates =
            new LinkedHashMap<>(256, 0.75F, true);
    /**
     * Packed keys of the chunks that cached plans and climates were read from.
     */
    private final LongOpenHashSet dependencies = new LongOpenHashSet();
    /**
     * Set once dependencies outgrow the cap; from then on any chunk event clears everything.
     */
    private boolean allChunks;
    /**
     * The settings instance the caches were built under, compared by identity.
     */
    private BlendSettings policy;

    private record Position(int x, int y, int z) {}

    public static Biome.Precipitation precipitation(
            ClientLevel level, BlockPos position, Biome.Precipitation source
    ) {
        // A vanilla NONE stays NONE; only rain or snow is reconsidered.
        if (source == Biome.Precipitation.NONE
                || !BlendSettings.current().blendSnow()
                || !SnowRuntime.supports(level)) {
            return source;
        }
        // The cast works because ClientLevelSnowCacheMixin adds SnowWeatherAccess to ClientLevel.
        return ((SnowWeatherAccess) level).biomeblender$snowWeather()
                .at(level, position, source);
    }

    private synchronized Biome.Precipitation at(
            ClientLevel level, BlockPos position, Biome.Precipitation source
    ) {
        BlendSettings settings = BlendSettings.current();
        // Identity check: any new settings object, even one with equal values, drops every cached
        // plan and climate.
        if (policy != settings) {
            clear();
            policy = settings;
        }
        // Checked again because the settings may have changed since the static check.
        if (!settings.blendSnow()) {
            return source;
        }

        // The plan depends on this chunk's heightmap, so the chunk is recorded as a dependency.
        track(position.getX() >> 4, position.getZ() >> 4);
        LevelChunk chunk = level.getChunkSource().getChunk(
                position.getX() >> 4, position.getZ() >> 4, ChunkStatus.FULL, false
        );
        if (chunk == null) return source;

        // Plans are keyed on the block just above the motion-blocking surface, so a column gets a
        // fresh plan when its surface height changes.
        int y = chunk.getHeight(
                Heightmap.Types.MOTION_BLOCKING,
                position.getX() & 15,
                position.getZ() & 15
        ) + 1;
        Position key = new Position(position.getX(), y, position.getZ());
        SnowField.Plan plan = plans.get(key);
        if (plan == null) {
            // Fallback biome for samples in unloaded chunks, read at quart coordinates (block >>
            // 2); for example, block 37 gives quart 9.
            Holder<Biome> fallback = chunk.getNoiseBiome(key.x() >> 2, key.y() >> 2, key.z() >> 2);
            Samples climateSamples = new Samples(level, fallback);
            long seed = ((BiomeManagerSeedAccessor) level.getBiomeManager())
                    .biomeblender$getBiomeZoomSeed();
            // The adaptive lookup sees biome ids only for managed climates; unmanaged ones reach
            // it as null.
            AdaptiveBlend.Context adaptive = new AdaptiveBlend.Context(
                    (x, sampleY, z) -> {
                        SnowField.Climate climate = climateSamples.sample(x, sampleY, z);
                        return climate.managed() ? climate.biomeId() : null;
                    },
                    settings
            );
            plan = SnowField.plan(seed, key.x(), key.y(), key.z(), climateSamples::sample, adaptive);
            // A plan that read any unloaded chunk is cached as a non-transition plan, which keeps
            // the vanilla result. noiseBiome tracked the missing chunk, so its later load clears
            // this entry.
            if (!climateSamples.complete) {
                plan = new SnowField.Plan(false, false, 0, 0.0);
            }
            plans.put(key, plan);
            trim(plans, MAX_PLANS);
        }
        if (!plan.transition()) return source;
        return plan.snow() ? Biome.Precipitation.SNOW : Biome.Precipitation.RAIN;
    }

    public synchronized void clear() {
        plans.clear();
        climates.clear();
        dependencies.clear();
        allChunks = false;
    }

    public synchronized void invalidateChunk(ChunkPos chunk) {
        // getMinBlockX() >> 4 is the chunk's own x. Clearing is all-or-nothing, because
        // dependencies are not mapped back to individual plans.
        if (allChunks || dependencies.contains(chunkKey(chunk.getMinBlockX() >> 4, chunk.getMinBlockZ() >> 4))) {
            clear();
        }
    }

    private void track(int chunkX, int chunkZ) {
        if (allChunks) return;
        dependencies.add(chunkKey(chunkX, chunkZ));
        if (dependencies.size() > MAX_PLANS) {
            allChunks = true;
            dependencies.clear();
        }
    }

    private static long chunkKey(int x, int z) {
        // x fills the high 32 bits and z the low 32, masked so a negative z does not sign-extend
        // over x; for (1, -1) the key is 0x00000001FFFFFFFF.
        return ((long) x << 32) ^ ((long) z & 0xFFFF_FFFFL);
    }

    private static <K, V> void trim(LinkedHashMap<K, V> cache, int maximum) {
        while (cache.size() > maximum) {
            cache.pollFirstEntry();
        }
    }

    /**
     * Climate sampler for one plan computation. It stores climates in the shared map, memoizes
     * chunk lookups for this computation only, and records whether any sample fell in an unloaded
     * chunk.
     */
    private final class Samples {
        private final ClientLevel level;
        private final Holder<Biome> fallback;
        private final BiomeManager source;
        /**
         * Null results are memoized too, so an unloaded chunk is looked up and tracked once per
         * plan.
         */
        private final Map<Long, LevelChunk> chunks = new HashMap<>();
        private final BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();
        private boolean complete = true;
        private boolean sampleLoaded;

        Samples(ClientLevel level, Holder<Biome> fallback) {
            this.level = level;
            this.fallback = fallback;
            // A zoomed lookup on the level's biome manager that reads noise biomes through
            // noiseBiome, so unloaded chunks yield the fallback instead of being loaded.
            this.source = level.getBiomeManager().withDifferentSource(this::noiseBiome);
        }

        SnowField.Climate sample(int x, int y, int z) {
            Position key = new Position(x, y, z);
            SnowField.Climate cached = climates.get(key);
            if (cached != null) return cached;

            // Reset before each lookup; noiseBiome clears it if any noise cell read for this point
            // lies in an unloaded chunk.
            sampleLoaded = true;
            scratch.set(x, y, z);
            Holder<Biome> biome = source.getBiome(scratch);
            if (!sampleLoaded) {
                complete = false;
                // Incomplete samples are reported as unmanaged and never cached.
                return new SnowField.Climate(false, false, null);
            }
            SnowField.Climate climate = SnowRuntime.climate(level, biome, scratch);
            climates.put(key, climate);
            trim(climates, MAX_CLIMATES);
            return climate;
        }

        private Holder<Biome> noiseBiome(int quartX, int quartY, int quartZ) {
            // Quart coordinates shift by 2 more to give chunk coordinates; for example, quart 9
            // lies in chunk 2.
            int chunkX = quartX >> 2;
            int chunkZ = quartZ >> 2;
            long key = chunkKey(chunkX, chunkZ);
            if (!chunks.containsKey(key)) {
                track(chunkX, chunkZ);
                chunks.put(key, level.getChunkSource().getChunk(chunkX, chunkZ, ChunkStatus.FULL, false));
            }
            LevelChunk chunk = chunks.get(key);
            if (chunk == null) {
                sampleLoaded = false;
                return fallback;
            }
            return chunk.getNoiseBiome(quartX, quartY, quartZ);
        }
    }
}
