/*
 * A world-generation feature with no configuration that hands each placement to the snow runtime.
 * It passes the level, generator and origin but not the random source, and returns what that call
 * reports.
 */
package com.elsavik.biomeblender;

import com.elsavik.biomeblender.snow.SnowRuntime;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;

/** Chunk-global snow and ice placement feature. */
public record BlendSnowFeature() implements Feature {
  public static final MapCodec<BlendSnowFeature> CODEC =
      MapCodec.unit(BlendSnowFeature::new);

  @Override public MapCodec<BlendSnowFeature> codec() { return CODEC; }

  @Override
  public boolean place(WorldGenLevel level, ChunkGenerator generator,
      RandomSource random, BlockPos pos) {
    return SnowRuntime.place(level, generator, pos);
  }
}
