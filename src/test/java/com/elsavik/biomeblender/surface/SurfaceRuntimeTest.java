/*
 * Checks ground blending on a plains–desert border, both through full generation and through
 * direct SurfaceRuntime.place calls on chunk 5 (x 80–95), just west of the border at x 96. The
 * direct cases first set up a structure or a hole. place's boolean is expected to be true when
 * sand is laid and false when the chunk is left alone.
 */
package com.elsavik.biomeblender.surface;

import static com.elsavik.biomeblender.Worlds.count;
import static com.elsavik.biomeblender.Worlds.named;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elsavik.biomeblender.Worlds;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SurfaceRuntimeTest {
  private static final String[] WORLD = {"seed 1", "P minecraft:plains", "D minecraft:desert", "PPPPPPDDDDDD"};
  private MinecraftServer server;

  @AfterEach
  void stop() {
    server.stop();
  }

  @Test
  void groundBlendsAcrossAGrassSandBorderOnlyNearIt(@TempDir Path dir) {
    server = Worlds.start(dir, "{}", WORLD);
    server.generate();
    var level = server.level();
    // Sand must reach 24 blocks into the plains (x 72–95) and grass 24 blocks into the desert, but
    // neither may appear at the far ends.
    assertTrue(count(level, 72, 96, 0, 64, named("sand")) > 0);
    assertTrue(count(level, 96, 120, 0, 64, named("grass_block")) > 0);
    assertEquals(0, count(level, 0, 16, 0, 64, named("sand")));
    assertEquals(0, count(level, 176, 192, 0, 64, named("grass_block")));
  }

  @Test
  void withGroundOffNothingChanges(@TempDir Path dir) {
    server = Worlds.start(dir, "{\"ground\": false}", WORLD);
    server.generate();
    assertEquals(0, count(server.level(), 0, 96, 0, 64, named("sand")));
    assertEquals(0, count(server.level(), 96, 192, 0, 64, named("grass_block")));
  }

  /**
   * Runs place on a region built for chunk 5, passing that chunk's origin (80, 0, 0).
   */
  private boolean placeInChunk5() {
    return SurfaceRuntime.place(new WorldGenRegion(server.level(), 5, 0),
        server.level().getChunkSource().getGenerator(), new BlockPos(80, 0, 0));
  }

  @Test
  void structureBoxesKeepTheirColumns(@TempDir Path dir) {
    server = Worlds.start(dir, "{}", WORLD);
    var chunk = server.level().getChunk(5, 0);
    var house = new Structure("house");
    // The box spans x 80–87 inclusive, so count's exclusive end of 88 covers exactly its columns,
    // while x 88–95 must still get sand.
    chunk.setStartForStructure(house, new StructureStart(house, new BoundingBox(80, 60, 0, 87, 70, 15), true));
    chunk.addReferenceForStructure(house, ChunkPos.asLong(5, 0));
    assertTrue(placeInChunk5());
    assertEquals(0, count(server.level(), 80, 88, 0, 64, named("sand")));
    assertTrue(count(server.level(), 88, 96, 0, 64, named("sand")) > 0);
  }

  @Test
  void aStructureStartingOutsideTheRegionKeepsTheWholeChunk(@TempDir Path dir) {
    server = Worlds.start(dir, "{}", WORLD);
    // A reference to a start in chunk 9 (x 144–159), outside the region, must make place return
    // false and lay no sand anywhere in chunk 5.
    server.level().getChunk(5, 0).addReferenceForStructure(new Structure("tower"), ChunkPos.asLong(9, 0));
    assertFalse(placeInChunk5());
    assertEquals(0, count(server.level(), 80, 96, 0, 64, named("sand")));
  }

  @Test
  void sandNeedsStableSupport(@TempDir Path dir) {
    server = Worlds.start(dir, "{}", WORLD);
    // Clearing y = 63 under every column of the chunk must keep sand out of y = 64 and make place
    // return false.
    for (int x = 80; x < 96; x++)
      for (int z = 0; z < 16; z++) server.level().setBlock(new BlockPos(x, 63, z), Blocks.AIR.defaultBlockState(), 2);
    assertFalse(placeInChunk5());
    assertEquals(0, count(server.level(), 80, 96, 0, 64, named("sand")));
  }
}
