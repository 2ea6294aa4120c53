/*
 * Config-free surface feature that passes its origin to SurfaceRuntime.place, which does the
 * chunk-wide surface placement and decides the result.
 */
package com.elsavik.biomeblender;

import com.elsavik.biomeblender.surface.SurfaceRuntime;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;

/** Chunk-global surface placement feature. */
public record BlendSurfaceFeature() implements Feature {
  /**
   * Unit codec with no fields, so configured instances carry no settings.
   */
  public static final MapCodec<BlendSurfaceFeature> CODEC =
      MapCodec.unit(BlendSurfaceFeature::new);

  @Override public MapCodec<BlendSurfaceFeature> codec() { return CODEC; }

  @Override
  public boolean place(WorldGenLevel level, ChunkGenerator generator,
      RandomSource random, BlockPos pos) {
    // The supplied random is ignored; placement depends only on the level, generator and origin.
    return SurfaceRuntime.place(level, generator, pos);
  }
}
