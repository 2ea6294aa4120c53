// Stand-in for Minecraft's BiomeGenerationSettings: placed features per decoration step.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public final class BiomeGenerationSettings {
    private final List<List<PlacedFeature>> features = new ArrayList<>();

    public BiomeGenerationSettings() {
        for (int i = 0; i < GenerationStep.Decoration.values().length; i++) features.add(new ArrayList<>());
    }

    /** The features of one step, in decoration order; modifiable while biomes are set up. */
    public List<PlacedFeature> features(GenerationStep.Decoration step) {
        return features.get(step.ordinal());
    }

    public boolean hasFeature(PlacedFeature feature) {
        return features.stream().anyMatch(step -> step.contains(feature));
    }
}
