/*
 * Config-free understory feature that hands its origin to UnderstoryRuntime.place. That call does
 * the chunk-wide plant placement and decides the result.
 */
package com.elsavik.biomeblender;

import com.elsavik.biomeblender.understory.UnderstoryRuntime;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;

/** Chunk-global understory placement feature. */
public record BlendPlantsFeature() implements Feature {
  /**
   * Unit codec: decodes from any map without reading fields, always producing a fresh empty
   * record.
   */
  public static final MapCodec<BlendPlantsFeature> CODEC =
      MapCodec.unit(BlendPlantsFeature::new);

  @Override public MapCodec<BlendPlantsFeature> codec() { return CODEC; }

  @Override
  public boolean place(WorldGenLevel level, ChunkGenerator generator,
      RandomSource random, BlockPos pos) {
    // The incoming RandomSource is ignored, so the outcome depends only on level, generator and
    // origin.
    return UnderstoryRuntime.place(level, generator, pos);
  }
}
