// Stand-in for Minecraft's InSquarePlacement: a random column within the chunk.
package net.minecraft.world.level.levelgen.placement;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public final class InSquarePlacement implements PlacementModifier {
    @Override
    public void modify(PlacementContext context, RandomSource random, BlockPos pos, Consumer<BlockPos> positions) {
        positions.accept(pos.offset(random.nextInt(16), 0, random.nextInt(16)));
    }
}
