/*
 * Computes blended grass and foliage tints by evaluating colour nodes on an 8-block grid and
 * bilinearly interpolating the four nodes around each block. A node colour is a weighted average
 * of its own biome's tint and the tints of other nearby biomes reached through an unblocked
 * straight corridor, sampling only chunks that are already loaded. Node colours sit in a
 * size-capped, access-ordered cache guarded by one lock. A revision counter, bumped on settings
 * changes and invalidation, keeps colours computed from stale data out of the cache. Sections that
 * requested colours are remembered so that invalidateChunk and clear can report which ones need
 * redrawing.
 */
package com.elsavik.biomeblender.client;

import com.elsavik.biomeblender.core.AdaptiveBlend;
import com.elsavik.biomeblender.core.BlendSettings;
import com.elsavik.biomeblender.surface.SurfacePlatform;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public final class WideBiomeTint {
    /**
     * Ceiling division into chunks of the furthest block reach: blend width, adaptive measuring
     * distance, one grid cell and a 4-block margin. For example, if width plus measure is 40, then
     * (40+8+4+15)/16 = 4 chunks.
     */
    public static int affectedChunkRadius() { return (BlendSettings.current().outerWidth + AdaptiveBlend.MEASURE_BLOCKS + GRID + 4 + 15) / 16; }
    private static final int GRID = 8;
    private static final int SAMPLE_STEP = 8;
    private static final int MAX_NODES = 16_384;
    private static final int MAX_SECTIONS = 8_192;
    private final Object lock = new Object();
    /**
     * Access-ordered, so each get refreshes an entry and trim evicts the least recently used node.
     */
    private final LinkedHashMap<NodeKey, Integer> nodes = new LinkedHashMap<>(256, 0.75F, true);
    /**
     * Serves as an LRU set of the sections that asked for a tint, capped at MAX_SECTIONS.
     */
    private final LinkedHashMap<SectionKey, Boolean> requestedSections = new LinkedHashMap<>(256, 0.75F, true);
    /**
     * Bumped whenever cached nodes may be stale; node reads it before computing and compares it
     * again before storing.
     */
    private volatile long revision;
    /**
     * The settings instance the cache was built for, compared by identity.
     */
    private BlendSettings policy;
    private List<SampleOffset> offsets;
    public record SectionKey(int x, int y, int z) {}
    private record NodeKey(int x, int y, int z, boolean foliage) {}
    private record Donor(Holder<Biome> biome, double weight) {}
    private record SampleOffset(int x, int z, double distance) {}

    /**
     * Returns true only when blending is enabled and the resolver is the grass or foliage resolver
     * whose own toggle is on.
     */
    public static boolean supports(ColorResolver resolver) {
        BlendSettings settings = BlendSettings.current();
        return settings.enabled && ((settings.grassColors && resolver == BiomeColors.GRASS_COLOR_RESOLVER)
                || (settings.foliageColors && resolver == BiomeColors.FOLIAGE_COLOR_RESOLVER));
    }

    /**
     * Judged by this block's own biome: beaches flagged by AdaptiveBlend and ids in the settings'
     * exclusion list both count.
     */
    public static boolean excluded(ClientLevel level, BlockPos pos) {
        String id = SurfacePlatform.biomeId(level.getBiome(pos));
        return AdaptiveBlend.isExcludedBeach(id) || BlendSettings.current().excludes(id);
    }

    /**
     * Returns under the lock when all four corner nodes are cached; otherwise the missing nodes
     * are computed outside the lock and then combined.
     */
    public int color(ClientLevel level, BlockPos pos, ColorResolver resolver) {
        BlendSettings settings = BlendSettings.current();
        List<SampleOffset> sampleOffsets;
        synchronized (lock) {
            // A new settings instance flushes every node and rebuilds the sample offsets for its
            // width; bumping revision also stops nodes being computed under the old settings from
            // being stored.
            if (policy != settings) { revision++; nodes.clear(); policy = settings; offsets = sampleOffsets(settings.outerWidth); }
            sampleOffsets = offsets;
        }
        // floorDiv keeps cells aligned for negative coordinates: x = -3 gives cell x = -8 and tx =
        // 5/8 = 0.625.
        int x = Math.floorDiv(pos.getX(), GRID) * GRID, z = Math.floorDiv(pos.getZ(), GRID) * GRID, y = pos.getY();
        double tx = (pos.getX() - x) / (double) GRID, tz = (pos.getZ() - z) / (double) GRID;
        boolean foliage = resolver == BiomeColors.FOLIAGE_COLOR_RESOLVER;
        // Nodes keep the exact y, so each height has its own nodes, and grass and foliage are
        // cached separately.
        NodeKey k00 = new NodeKey(x, y, z, foliage), k10 = new NodeKey(x + GRID, y, z, foliage);
        NodeKey k01 = new NodeKey(x, y, z + GRID, foliage), k11 = new NodeKey(x + GRID, y, z + GRID, foliage);
        synchronized (lock) {
            // The section is recorded even on a cache hit, so later invalidation can redraw it.
            requestedSections.put(new SectionKey(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4), Boolean.TRUE); trim(requestedSections, MAX_SECTIONS);
            Integer c00 = nodes.get(k00), c10 = nodes.get(k10), c01 = nodes.get(k01), c11 = nodes.get(k11);
            if (c00 != null && c10 != null && c01 != null && c11 != null) return interpolate(c00, c10, c01, c11, tx, tz);
        }

        // One sampler serves all four nodes, sharing chunk lookups and biome samples for this call
        // only.
        SafeBiomeSampler sampler = new SafeBiomeSampler(level, level.getBiome(pos), settings, sampleOffsets);
        // Nodes that come back as -1 (excluded) are replaced by this block's own unblended colour.
        int nativeColor = resolver.getColor(sampler.fallback.value(), pos.getX(), pos.getZ());
        int c00 = node(k00, resolver, sampler), c10 = node(k10, resolver, sampler), c01 = node(k01, resolver, sampler), c11 = node(k11, resolver, sampler);
        return interpolate(c00 < 0 ? nativeColor : c00, c10 < 0 ? nativeColor : c10, c01 < 0 ? nativeColor : c01, c11 < 0 ? nativeColor : c11, tx, tz);
    }

    /** Returns -1 when the node's biome is excluded; a colour for an unloaded centre is returned uncached. */
    private int node(NodeKey key, ColorResolver resolver, SafeBiomeSampler sampler) {
        long observedRevision;
        synchronized (lock) {
            Integer cached = nodes.get(key);
            if (cached != null && policy == sampler.settings) return cached;
            observedRevision = revision;
        }
        BlockPos center = new BlockPos(key.x(), key.y(), key.z());
        Holder<Biome> local = sampler.sample(center);
        String localId = sampler.sampleLoaded ? SurfacePlatform.biomeId(local) : null;
        if (AdaptiveBlend.isExcludedBeach(localId) || sampler.settings.excludes(localId)) return -1;
        int nativeColor = resolver.getColor(local.value(), key.x(), key.z());
        // A null id means the centre's chunk was not loaded, so the native colour is returned
        // without being cached and will be recomputed later.
        if (localId == null) return nativeColor;
        Map<String, Donor> donors = new HashMap<>();
        // Offsets arrive sorted nearest first; for each donor biome only the highest weight found
        // is kept.
        for (SampleOffset offset : sampler.offsets) {
            double distance = offset.distance(); int sampleX = key.x() + offset.x(), sampleZ = key.z() + offset.z();
            Holder<Biome> biome = sampler.sample(new BlockPos(sampleX, key.y(), sampleZ)); String id = sampler.sampleLoaded ? SurfacePlatform.biomeId(biome) : null;
            if (id == null || id.equals(localId) || sampler.settings.excludes(id)) continue;
            Donor previous = donors.get(id); double previousWeight = previous == null ? 0.0 : previous.weight();
            // The weight at scale 1.0 is checked first, so radiusScale and the corridor walk run
            // only when that weight beats this biome's current best.
            if (AdaptiveBlend.weight(distance, 1.0, sampler.settings) <= previousWeight) continue;
            double scale = sampler.adaptive.radiusScale(sampleX, key.y(), sampleZ, id), weight = AdaptiveBlend.weight(distance, scale, sampler.settings);
            if (weight > previousWeight && clearCorridor(sampler, key.x(), key.y(), key.z(), sampleX, sampleZ, distance, AdaptiveBlend.isBeach(id))) donors.put(id, new Donor(biome, weight));
        }
        // The native colour always weighs 1.0; donors with the same tint merge by max rather than
        // sum, so that colour counts only once.
        Map<Integer, Double> paletteWeights = new HashMap<>(); paletteWeights.put(nativeColor, 1.0);
        for (Donor donor : donors.values()) { int donorColor = resolver.getColor(donor.biome().value(), key.x(), key.z()); paletteWeights.merge(donorColor, donor.weight(), Math::max); }
        double red = 0.0, green = 0.0, blue = 0.0, totalWeight = 0.0;
        for (var entry : paletteWeights.entrySet()) { int tint = entry.getKey(); double weight = entry.getValue(); red += ((tint >> 16) & 0xFF) * weight; green += ((tint >> 8) & 0xFF) * weight; blue += (tint & 0xFF) * weight; totalWeight += weight; }
        // Weighted mean per channel. Donor weights exceed zero and totalWeight is at least 1, so
        // there is no division by zero. For example, native 0x00FF00 at 1.0 with donor 0xFF0000 at
        // 0.5 gives red 255*0.5/1.5 = 85 and green 255/1.5 = 170.
        int color = ((int) Math.round(red / totalWeight) << 16) | ((int) Math.round(green / totalWeight) << 8) | (int) Math.round(blue / totalWeight);
        synchronized (lock) {
            // Stored only if no invalidation or settings change happened since observedRevision
            // was read, so colours built from changed chunks stay out of the cache.
            if (observedRevision == revision && policy == sampler.settings) { nodes.put(key, color); trim(nodes, MAX_NODES); }
        }
        return color;
    }

    private static boolean clearCorridor(SafeBiomeSampler sampler, int x, int y, int z, int targetX, int targetZ, double distance, boolean beachDonor) {
        // Checks points strictly between node and donor about every 4 blocks. For example,
        // distance 16 gives 4 steps and tests fractions 1/4, 1/2 and 3/4, while a distance up to 4
        // tests none.
        int steps = Math.max(1, (int) Math.ceil(distance / 4.0)); boolean beachPath = false;
        for (int step = 1; step < steps; step++) {
            double fraction = step / (double) steps;
            String id = sampler.sampleId((int) Math.round(x + (targetX - x) * fraction), y, (int) Math.round(z + (targetZ - z) * fraction));
            // An unloaded or excluded biome anywhere in between blocks the donor.
            if (id == null || sampler.settings.excludes(id)) return false;
            // Beach points are allowed only toward a beach donor, and once the path enters beach,
            // any later non-beach point blocks it.
            if (AdaptiveBlend.isBeach(id)) { if (!beachDonor) return false; beachPath = true; } else if (beachPath) return false;
        }
        return true;
    }

    private static List<SampleOffset> sampleOffsets(int radius) {
        // Offsets lie on an 8-block grid inside a circle of the given radius, with the origin left
        // out. For example, radius 20 gives gridRadius 16 and keeps (16, 8) at 17.9 but not (16,
        // 16) at 22.6.
        List<SampleOffset> offsets = new ArrayList<>(); int gridRadius = radius / SAMPLE_STEP * SAMPLE_STEP;
        for (int dz = -gridRadius; dz <= gridRadius; dz += SAMPLE_STEP) for (int dx = -gridRadius; dx <= gridRadius; dx += SAMPLE_STEP) {
            double distance = Math.hypot(dx, dz); if (distance > 0 && distance <= radius) offsets.add(new SampleOffset(dx, dz, distance));
        }
        // Sorted nearest first; the returned list cannot be modified.
        offsets.sort(Comparator.comparingDouble(SampleOffset::distance)); return List.copyOf(offsets);
    }

    public List<SectionKey> invalidateChunk(int chunkX, int chunkZ) {
        synchronized (lock) {
            // Bumping revision stops nodes computed at the same time from the old chunk data from
            // entering the cache.
            revision++; int dependencyRadius = BlendSettings.current().outerWidth + AdaptiveBlend.MEASURE_BLOCKS;
            // Drops cached nodes whose sampling reach (width plus adaptive measuring, plus a
            // 4-block margin) could include any block of this chunk.
            int minX = chunkX * 16 - dependencyRadius - 4, maxX = chunkX * 16 + 15 + dependencyRadius + 4;
            int minZ = chunkZ * 16 - dependencyRadius - 4, maxZ = chunkZ * 16 + 15 + dependencyRadius + 4;
            nodes.keySet().removeIf(key -> key.x() >= minX && key.x() <= maxX && key.z() >= minZ && key.z() <= maxZ);
            List<SectionKey> affected = new ArrayList<>();
            // Collects remembered sections within affectedChunkRadius chunks in x and z, at any
            // height; the sections themselves stay recorded.
            for (SectionKey section : requestedSections.keySet()) if (Math.abs(section.x() - chunkX) <= affectedChunkRadius() && Math.abs(section.z() - chunkZ) <= affectedChunkRadius()) affected.add(section);
            return affected;
        }
    }

    /**
     * Empties the node cache but keeps the section record, returning every remembered section for
     * redrawing.
     */
    public List<SectionKey> clear() { synchronized (lock) { revision++; nodes.clear(); return new ArrayList<>(requestedSections.keySet()); } }
    /**
     * Removes the head entry, the least recently accessed in these access-ordered maps, until the
     * size fits.
     */
    private static <K, V> void trim(LinkedHashMap<K, V> map, int maximum) { while (map.size() > maximum) map.remove(map.keySet().iterator().next()); }
    /**
     * Bilinear blend of the red, green and blue bytes; alpha bits are not carried over. For
     * example, with x = 0.25 the top edge is 0.75*c00 + 0.25*c10 per channel.
     */
    private static int interpolate(int c00, int c10, int c01, int c11, double x, double z) {
        int result = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            double top = ((c00 >> shift) & 0xFF) * (1 - x) + ((c10 >> shift) & 0xFF) * x;
            double bottom = ((c01 >> shift) & 0xFF) * (1 - x) + ((c11 >> shift) & 0xFF) * x;
            int channel = (int) Math.round(top * (1 - z) + bottom * z);
            result |= Math.clamp(channel, 0, 255) << shift;
        }
        return result;
    }

    /**
     * Biome lookup that never loads chunks: a missing chunk yields the fallback biome and clears
     * sampleLoaded, and results are memoised per position and per chunk for one colour request.
     */
    private static final class SafeBiomeSampler {
        private final ClientLevel level; private final Holder<Biome> fallback;
        private final BiomeManager manager; private final Map<Long, LevelChunk> chunks = new HashMap<>();
        private final Map<BlockPos, Holder<Biome>> samples = new HashMap<>();
        private final AdaptiveBlend.Context adaptive; private final BlendSettings settings; private final List<SampleOffset> offsets;
        private boolean sampleLoaded; private boolean complete = true;
        SafeBiomeSampler(ClientLevel level, Holder<Biome> fallback, BlendSettings settings, List<SampleOffset> offsets) {
            this.settings = settings; this.offsets = offsets;
            // Each noise-biome lookup the manager makes goes through noiseBiome and so through the
            // loaded-chunk check.
            this.level = level; this.fallback = fallback; this.manager = level.getBiomeManager().withDifferentSource(this::noiseBiome);
            this.adaptive = new AdaptiveBlend.Context(this::sampleId, settings);
        }
        Holder<Biome> sample(BlockPos pos) {
            // Reset before each lookup; noiseBiome clears it if any chunk it consults is missing,
            // marking the whole result as unloaded.
            sampleLoaded = true;
            // A null entry records an earlier unloaded lookup, which is answered again with the
            // fallback and sampleLoaded false.
            if (samples.containsKey(pos)) { Holder<Biome> cached = samples.get(pos); if (cached != null) return cached; sampleLoaded = false; complete = false; return fallback; }
            Holder<Biome> result = manager.getBiome(pos); samples.put(pos.immutable(), sampleLoaded ? result : null); return result;
        }
        String sampleId(int x, int y, int z) { Holder<Biome> biome = sample(new BlockPos(x, y, z)); return sampleLoaded ? SurfacePlatform.biomeId(biome) : null; }
        private Holder<Biome> noiseBiome(int quartX, int quartY, int quartZ) {
            // A quart is 4 blocks, so >> 2 gives the chunk; x goes in the high 32 bits of the key
            // and z in the low 32 bits.
            int chunkX = quartX >> 2, chunkZ = quartZ >> 2; long key = ((long) chunkX << 32) ^ (chunkZ & 0xffffffffL);
            // Null results are stored too, so a missing chunk is looked up only once per sampler;
            // passing false means the chunk is not loaded on demand.
            if (!chunks.containsKey(key)) chunks.put(key, level.getChunkSource().getChunk(chunkX, chunkZ, ChunkStatus.FULL, false));
            LevelChunk chunk = chunks.get(key); if (chunk == null) { sampleLoaded = false; complete = false; return fallback; }
            return chunk.getNoiseBiome(quartX, quartY, quartZ);
        }
    }
}
