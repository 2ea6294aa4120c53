// Stand-in for Minecraft's Feature. In this version a configured feature is a Feature instance,
// made by its type's codec from the configuration (FC).
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public interface Feature<FC> {
    MapCodec<? extends Feature<FC>> codec();

    boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos pos);
}
