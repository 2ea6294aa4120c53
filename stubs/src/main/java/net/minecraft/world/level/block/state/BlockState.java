// Stand-in for Minecraft's BlockState: a block and its property values.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Map.copyOf(values);
    }

    public Block getBlock() { return block; }
    public boolean is(Block other) { return block == other; }
    public boolean is(TagKey<Block> tag) { return block.tags().contains(tag); }
    public boolean isAir() { return block == Blocks.AIR; }
    public boolean isSolid() { return block.solid(); }
    public boolean canBeReplaced() { return !block.solid(); }

    public FluidState getFluidState() {
        if (block != Blocks.WATER) return FluidState.EMPTY;
        return getValue(BlockStateProperties.LEVEL) == 0 ? FluidState.WATER_SOURCE : FluidState.FLOWING_WATER;
    }

    /**
     * Ignores its arguments and uses the block's solid flag, unlike Minecraft, which tests the
     * block's shape on that face.
     */
    public boolean isFaceSturdy(LevelReader level, BlockPos pos, Direction direction) {
        return block.solid();
    }

    public boolean canSurvive(LevelReader level, BlockPos pos) {
        return block.canSurvive(level, pos);
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        if (!hasProperty(property)) throw new IllegalArgumentException(block + " has no property " + property.name());
        return (T) values.get(property);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!hasProperty(property) || !property.allowed().test(value)) {
            throw new IllegalArgumentException(property.name() + "=" + value + " is not allowed on " + block);
        }
        Map<Property<?>, Comparable<?>> changed = new HashMap<>(values);
        changed.put(property, value);
        // Builds a new instance on each call, unlike Minecraft, which returns one shared state per
        // set of values, so equal states here need not be ==.
        return new BlockState(block, changed);
    }

    @Override
    public String toString() {
        return block + (values.isEmpty() ? "" : values.toString());
    }
}
