// Stand-in for Fabric API's BiomeSelectionContext.
package net.fabricmc.fabric.api.biome.v1;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;

public record BiomeSelectionContext(Registry<Biome> biomes, Holder.Reference<Biome> biome) {
    public ResourceKey<Biome> getBiomeKey() {
        return biome.key();
    }

    public boolean hasTag(TagKey<Biome> tag) {
        return biomes.is(tag, biome.value());
    }
}
