// Stand-in for Fabric API's BiomeModificationContext: edits one biome's generation settings.
package net.fabricmc.fabric.api.biome.v1;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public record BiomeModificationContext(Biome biome, Registry<PlacedFeature> placedFeatures) {
    /**
     * Only generation settings are offered here, where Fabric API's context also edits weather,
     * effects and spawn settings.
     */
    public GenerationSettingsContext getGenerationSettings() {
        return new GenerationSettingsContext(this);
    }

    public record GenerationSettingsContext(BiomeModificationContext context) {
        public void addFeature(GenerationStep.Decoration step, ResourceKey<PlacedFeature> key) {
            PlacedFeature feature = context.placedFeatures().getValue(key);
            if (feature == null) throw new IllegalArgumentException("Unknown placed feature " + key.identifier());
            context.biome().getGenerationSettings().features(step).add(feature);
        }

        public boolean removeFeature(GenerationStep.Decoration step, ResourceKey<PlacedFeature> key) {
            PlacedFeature feature = context.placedFeatures().getValue(key);
            return feature != null && context.biome().getGenerationSettings().features(step).remove(feature);
        }
    }
}
