// Stand-in for Minecraft's SnowLayerBlock: survives on a sturdy face or a full snow stack, never on ice.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

public class SnowLayerBlock extends Block {
    public static final Property<Integer> LAYERS = BlockStateProperties.LAYERS;

    public SnowLayerBlock(String name) {
        super(name, false, Set.of(), List.of(LAYERS));
    }

    @Override
    public boolean canSurvive(LevelReader level, BlockPos pos) {
        var below = level.getBlockState(pos.below());
        // Only ice is refused here; Minecraft refuses its whole tag, packed ice too.
        if (below.is(Blocks.ICE)) return false;
        return below.isFaceSturdy(level, pos.below(), Direction.UP) || below.is(this) && below.getValue(LAYERS) == 8;
    }
}
