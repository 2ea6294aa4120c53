// Stand-in for Minecraft's HeightmapPlacement: moves the position onto a heightmap.
package net.minecraft.world.level.levelgen.placement;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;

public record HeightmapPlacement(Heightmap.Types heightmap) implements PlacementModifier {
    @Override
    public void modify(PlacementContext context, RandomSource random, BlockPos pos, Consumer<BlockPos> positions) {
        int y = context.getLevel().getHeight(heightmap, pos.getX(), pos.getZ());
        if (y > context.getLevel().getMinY()) positions.accept(new BlockPos(pos.getX(), y, pos.getZ()));
    }
}
