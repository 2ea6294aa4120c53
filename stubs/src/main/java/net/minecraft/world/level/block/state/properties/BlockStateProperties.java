// Stand-in for Minecraft's BlockStateProperties.
package net.minecraft.world.level.block.state.properties;

public final class BlockStateProperties {
    public static final Property<Boolean> SNOWY = Property.bool("snowy");
    public static final Property<Integer> LAYERS = Property.integer("layers", 1, 8);
    /** A fluid block's level: 0 for a source, more for flowing fluid. */
    public static final Property<Integer> LEVEL = Property.integer("level", 0, 15);

    private BlockStateProperties() {}
}
