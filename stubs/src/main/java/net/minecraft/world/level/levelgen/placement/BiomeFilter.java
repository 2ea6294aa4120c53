// Stand-in for Minecraft's BiomeFilter: keeps positions whose biome lists the feature being placed.
package net.minecraft.world.level.levelgen.placement;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public final class BiomeFilter implements PlacementModifier {
    @Override
    public void modify(PlacementContext context, RandomSource random, BlockPos pos, Consumer<BlockPos> positions) {
        var settings = context.getLevel().getBiome(pos).value().getGenerationSettings();
        if (context.topFeature().map(settings::hasFeature).orElse(false)) positions.accept(pos);
    }
}
