// Stand-in for Minecraft's CountPlacement: repeats the position a fixed number of times.
package net.minecraft.world.level.levelgen.placement;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public record CountPlacement(int count) implements PlacementModifier {
    @Override
    public void modify(PlacementContext context, RandomSource random, BlockPos pos, Consumer<BlockPos> positions) {
        for (int i = 0; i < count; i++) positions.accept(pos);
    }
}
