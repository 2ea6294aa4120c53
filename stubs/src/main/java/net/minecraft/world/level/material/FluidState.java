// Stand-in for Minecraft's FluidState: empty, or water, still (a source) or flowing.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public record FluidState(Fluid fluid, boolean isSource) {
    public static final FluidState EMPTY = new FluidState(Fluid.EMPTY, false);
    public static final FluidState WATER_SOURCE = new FluidState(Fluid.WATER, true);
    public static final FluidState FLOWING_WATER = new FluidState(Fluid.WATER, false);

    public boolean isEmpty() {
        return fluid == Fluid.EMPTY;
    }

    public boolean is(TagKey<Fluid> tag) {
        return fluid.tags().contains(tag);
    }
}
