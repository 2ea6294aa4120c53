// Stand-in for Minecraft's WorldGenLevel: what features see while a chunk generates.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

public interface WorldGenLevel extends LevelReader {
    ServerLevel getLevel();

    long getSeed();

    RegistryAccess registryAccess();

    boolean setBlock(BlockPos pos, BlockState state, int flags);
}
