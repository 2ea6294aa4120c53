/*
 * Config-free End tree feature that ignores the supplied random and delegates to
 * BlendTreesFeature.placeSingle with a native budget of 2.0. The placement chance is the plan's
 * trees per chunk divided by 2, capped at 1, so a plan of 1 tree gives a 0.5 chance.
 */
package com.elsavik.biomeblender;

import com.elsavik.biomeblender.core.Ecology;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;

public final class BlendChorusFeature implements Feature {
  public static final MapCodec<BlendChorusFeature> CODEC =
      MapCodec.unit(BlendChorusFeature::new);

  @Override public MapCodec<BlendChorusFeature> codec() { return CODEC; }

  @Override
  public boolean place(WorldGenLevel level, ChunkGenerator generator,
      RandomSource random, BlockPos pos) {
    return BlendTreesFeature.placeSingle(level, generator, pos,
        Ecology.Domain.END, 2.0);
  }
}
