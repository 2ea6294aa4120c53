/*
 * Starts small generated worlds through Worlds.start and checks how snow and ice spread across a
 * snowy-plains to plains border. Each test builds its server from a settings string and map lines,
 * generates, then counts matching block states over x ranges at a fixed height with Worlds.count.
 * The server field holds the running server so that @AfterEach can stop it.
 */
package com.elsavik.biomeblender.snow;

import static com.elsavik.biomeblender.Worlds.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elsavik.biomeblender.Worlds;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SnowRuntimeTest {
  /**
   * Six S letters then six P letters. The assertions put the border at x = 96 and treat x 0–15 and
   * x 176–191 as far from it.
   */
  private static final String[] SNOWY_PLAINS =
      {"seed 1", "S minecraft:snowy_plains", "P minecraft:plains", "R minecraft:river", "SSSSSSPPPPPP"};
  private MinecraftServer server;

  @AfterEach
  void stop() {
    server.stop();
  }

  private static boolean snow(BlockState state) {
    return state.is(Blocks.SNOW);
  }

  @Test
  void snowThinsOutIntoTheMildSideNearTheBorder(@TempDir Path dir) {
    server = Worlds.start(dir, "{}", SNOWY_PLAINS);
    server.generate();
    var level = server.level();
    assertTrue(count(level, 96, 128, 0, 65, SnowRuntimeTest::snow) > 0);
    assertEquals(0, count(level, 176, 192, 0, 65, SnowRuntimeTest::snow));
    // Air at y 65 on the snowy side just west of the border shows that snow was removed there,
    // while x 0–15 must stay fully covered.
    assertTrue(count(level, 80, 96, 0, 65, BlockState::isAir) > 0, "the cold side thins too");
    assertEquals(0, count(level, 0, 16, 0, 65, BlockState::isAir));
  }

  @Test
  void withSnowOffTheVanillaLineStays(@TempDir Path dir) {
    server = Worlds.start(dir, "{\"snow\": false}", SNOWY_PLAINS);
    server.generate();
    assertEquals(0, count(server.level(), 0, 96, 0, 65, BlockState::isAir));
    assertEquals(0, count(server.level(), 96, 192, 0, 65, SnowRuntimeTest::snow));
  }

  @Test
  void stillWaterFreezesInTheTransitionOnly(@TempDir Path dir) {
    server = Worlds.start(dir, "{}", "seed 1", "S minecraft:snowy_plains", "P minecraft:plains",
        "R minecraft:river", "SSSSSSPPPPPP", "RRRRRRRRRRRR", "SSSSSSPPPPPP");
    // LEVEL 1 makes non-source water, the case the first assertion expects to stay unfrozen.
    var flowing = Blocks.WATER.defaultBlockState().setValue(BlockStateProperties.LEVEL, 1);
    for (int x = 0; x < 16; x++)
      for (int z = 16; z < 32; z++) server.level().setBlock(new BlockPos(x, 62, z), flowing, 2);
    server.generate();
    assertEquals(0, count(server.level(), 0, 16, 16, 62, state -> state.is(Blocks.ICE)), "flowing water");
    assertTrue(count(server.level(), 16, 96, 16, 62, state -> state.is(Blocks.ICE)) > 0);
    assertEquals(0, count(server.level(), 176, 192, 16, 62, state -> state.is(Blocks.ICE)));
    // Stopped before the field is reassigned, because @AfterEach stops only the last server. The
    // second world gets its own directory under the temp dir.
    server.stop();

    server = Worlds.start(dir.resolve("no-ice"), "{\"ice\": false}", "seed 1", "S minecraft:snowy_plains",
        "P minecraft:plains", "R minecraft:river", "SSSSSSPPPPPP", "RRRRRRRRRRRR", "SSSSSSPPPPPP");
    server.generate();
    assertEquals(0, count(server.level(), 0, 192, 16, 62, state -> state.is(Blocks.ICE)));
  }

  @Test
  void layersAreNeverLowered(@TempDir Path dir) {
    server = Worlds.start(dir, "{}", SNOWY_PLAINS);
    var deep = Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, 5);
    for (int x = 96; x < 112; x++)
      for (int z = 0; z < 16; z++) server.level().setBlock(new BlockPos(x, 65, z), deep, 2);
    SnowRuntime.place(new WorldGenRegion(server.level(), 6, 0), server.level().getChunkSource().getGenerator(),
        new BlockPos(96, 0, 0));
    // 16 × 16 = 256 columns were preset with five layers, so every one must keep them after place
    // runs on chunk 6 (x 96–111).
    assertEquals(256, count(server.level(), 96, 112, 0, 65,
        state -> state.is(Blocks.SNOW) && state.getValue(SnowLayerBlock.LAYERS) == 5));
  }
}
