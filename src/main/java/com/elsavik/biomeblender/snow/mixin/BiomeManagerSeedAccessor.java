/*
 * Exposes BiomeManager's private biome zoom seed so snow Plans can use the level's own seed.
 */
package com.elsavik.biomeblender.snow.mixin;

import net.minecraft.world.level.biome.BiomeManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BiomeManager.class)
public interface BiomeManagerSeedAccessor {
    @Accessor("biomeZoomSeed")
    long biomeblender$getBiomeZoomSeed();
}
