// Stand-in for Minecraft's registry keys. FEATURE holds configured features, which this version
// represents as Feature instances.
package net.minecraft.core.registries;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.material.Fluid;

@SuppressWarnings("rawtypes")
public final class Registries {
    public static final ResourceKey<Registry<Biome>> BIOME = key("worldgen/biome");
    public static final ResourceKey<Registry<Block>> BLOCK = key("block");
    public static final ResourceKey<Registry<Fluid>> FLUID = key("fluid");
    public static final ResourceKey<Registry<Level>> DIMENSION = key("dimension");
    /**
     * Minecraft's FEATURE key names worldgen/feature, the feature types. This one names the
     * configured features, and the types take FEATURE_TYPE.
     */
    public static final ResourceKey<Registry<Feature>> FEATURE = key("worldgen/configured_feature");
    public static final ResourceKey<Registry<MapCodec<? extends Feature>>> FEATURE_TYPE = key("worldgen/feature");
    public static final ResourceKey<Registry<PlacedFeature>> PLACED_FEATURE = key("worldgen/placed_feature");

    private Registries() {}

    private static <T> ResourceKey<Registry<T>> key(String path) {
        return ResourceKey.createRegistryKey(Identifier.withDefaultNamespace(path));
    }
}
