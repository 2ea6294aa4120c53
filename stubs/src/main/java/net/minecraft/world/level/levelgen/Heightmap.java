// Stand-in for Minecraft's heightmap types: which blocks each one counts.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;

public final class Heightmap {
    private Heightmap() {}

    public enum Types {
        WORLD_SURFACE(state -> !state.isAir()),
        OCEAN_FLOOR(BlockState::isSolid),
        MOTION_BLOCKING(state -> state.isSolid() || !state.getFluidState().isEmpty()),
        /**
         * Same test as MOTION_BLOCKING: leaves are not excluded, unlike Minecraft.
         */
        MOTION_BLOCKING_NO_LEAVES(state -> state.isSolid() || !state.getFluidState().isEmpty());

        private final Predicate<BlockState> counts;

        Types(Predicate<BlockState> counts) {
            this.counts = counts;
        }

        public boolean counts(BlockState state) {
            return counts.test(state);
        }
    }
}
