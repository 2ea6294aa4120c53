// Stand-in for Minecraft's PlacementModifier: maps one position to the positions it yields.
package net.minecraft.world.level.levelgen.placement;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public interface PlacementModifier {
    void modify(PlacementContext context, RandomSource random, BlockPos pos, Consumer<BlockPos> positions);
}
