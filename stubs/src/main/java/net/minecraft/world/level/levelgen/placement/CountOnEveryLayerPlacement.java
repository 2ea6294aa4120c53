// Stand-in for Minecraft's CountOnEveryLayerPlacement: on each floor layer of the column, from the
// top down, a number of random columns of the chunk placed on that layer's floor.
package net.minecraft.world.level.levelgen.placement;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;

public record CountOnEveryLayerPlacement(int count) implements PlacementModifier {
    @Override
    public void modify(PlacementContext context, RandomSource random, BlockPos pos, Consumer<BlockPos> positions) {
        boolean found = true;
        for (int layer = 0; found; layer++) {
            found = false;
            for (int i = 0; i < count; i++) {
                int x = pos.getX() + random.nextInt(16), z = pos.getZ() + random.nextInt(16);
                int y = floor(context.getLevel(), x, z, layer);
                if (y == Integer.MIN_VALUE) continue;
                positions.accept(new BlockPos(x, y, z));
                found = true;
            }
        }
    }

    /** The Y of the air block on the layer-th floor counted from the top, or MIN_VALUE. */
    private static int floor(LevelReader level, int x, int z, int layer) {
        int seen = 0;
        for (int y = level.getMinY() + LevelReader.HEIGHT - 1; y > level.getMinY(); y--) {
            if (level.getBlockState(new BlockPos(x, y, z)).isAir()
                    && level.getBlockState(new BlockPos(x, y - 1, z)).isSolid() && seen++ == layer) return y;
        }
        return Integer.MIN_VALUE;
    }
}
