// Stand-in for Minecraft's debug FeatureCountTracker: counts placements per feature and top feature.
package net.minecraft.world.level.levelgen.feature;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public final class FeatureCountTracker {
    private record Key(ServerLevel level, Feature<?> feature, Optional<PlacedFeature> topFeature) {}

    private static final Map<Key, Integer> COUNTS = new ConcurrentHashMap<>();

    private FeatureCountTracker() {}

    public static void featurePlaced(ServerLevel level, Feature<?> feature, Optional<PlacedFeature> topFeature) {
        COUNTS.merge(new Key(level, feature, topFeature), 1, Integer::sum);
    }
}
