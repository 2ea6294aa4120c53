// Stand-in for Minecraft's built-in registries: only the feature types that mods register.
package net.minecraft.core.registries;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Registry;
import net.minecraft.world.level.levelgen.feature.Feature;

@SuppressWarnings("rawtypes")
public final class BuiltInRegistries {
    public static final Registry<MapCodec<? extends Feature>> FEATURE_TYPE = new Registry<>(Registries.FEATURE_TYPE, null);

    private BuiltInRegistries() {}
}
