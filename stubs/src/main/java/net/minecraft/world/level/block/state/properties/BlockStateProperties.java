// Stand-in for Minecraft's BlockStateProperties.
package net.minecraft.world.level.block.state.properties;

public final class BlockStateProperties {
    public static final Property<Boolean> SNOWY = Property.bool("snowy");
    public static final Property<Integer> LAYERS = Property.integer("layers", 1, 8);

    private BlockStateProperties() {}
}
