// Stand-in for Fabric API's BiomeModifications: modifications registered at start-up, applied to a
// server's biomes phase by phase when its registries load.
package net.fabricmc.fabric.api.biome.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public final class BiomeModifications {
    private record Modifier(ModificationPhase phase, Predicate<BiomeSelectionContext> selector,
                            Consumer<BiomeModificationContext> modifier) {}

    private static final List<Modifier> MODIFIERS = new CopyOnWriteArrayList<>();

    private BiomeModifications() {}

    public static BiomeModification create(Identifier id) {
        return new BiomeModification(id);
    }

    /**
     * Fabric API applies modifications itself as a server loads its registries. Here nothing runs
     * until this is called, and each call runs every modifier again.
     */
    public static void apply(Registry<Biome> biomes, Registry<PlacedFeature> placedFeatures) {
        for (ModificationPhase phase : ModificationPhase.values())
            for (Modifier modifier : MODIFIERS) {
                if (modifier.phase() != phase) continue;
                for (var biome : biomes.holders()) {
                    if (modifier.selector().test(new BiomeSelectionContext(biomes, biome))) {
                        modifier.modifier().accept(new BiomeModificationContext(biome.value(), placedFeatures));
                    }
                }
            }
    }

    public record BiomeModification(Identifier id) {
        public BiomeModification add(ModificationPhase phase, Predicate<BiomeSelectionContext> selector,
                                     Consumer<BiomeModificationContext> modifier) {
            MODIFIERS.add(new Modifier(phase, selector, modifier));
            return this;
        }
    }
}
