/*
 * Exercises the tree and chorus features in two ways: full generation of small two-biome worlds,
 * and direct placement in a single chunk. The generated tests count blocks at a fixed height in
 * 16-block strips on either side of a biome line, to show which palette grew where. The direct
 * tests first set chosen blocks on the ground, then read the boolean that place returns. Each test
 * starts its own server, and stop() shuts it down afterwards.
 */
package com.elsavik.biomeblender;

import static com.elsavik.biomeblender.Worlds.count;
import static com.elsavik.biomeblender.Worlds.named;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlendTreesFeatureTest {
  private static final Predicate<BlockState> CONIFERS =
      named("minecraft:spruce", "minecraft:pine", "minecraft:mega_pine", "minecraft:mega_spruce");
  /**
   * Six forest letters, then six taiga. The tests below treat x 64 to 96 as forest beside the line
   * and x 0 to 16 as forest far from it.
   */
  private static final String[] FOREST_TAIGA =
      {"seed 1", "F minecraft:forest", "T minecraft:taiga", "FFFFFFTTTTTT"};
  private MinecraftServer server;

  @AfterEach
  void stop() {
    server.stop();
  }

  /**
   * Builds a generation region on chunk (chunkX, 0) and places a feature at that chunk's minimum
   * corner. The random source has a fixed seed, so results repeat from run to run.
   */
  private boolean place(int chunkX, int y, boolean trees) {
    var region = new WorldGenRegion(server.level(), chunkX, 0);
    var origin = new BlockPos(chunkX * 16, y, 0);
    var generator = server.level().getChunkSource().getGenerator();
    return trees ? new BlendTreesFeature().place(region, generator, RandomSource.create(0), origin)
        : new BlendChorusFeature().place(region, generator, RandomSource.create(0), origin);
  }

  @Test
  void sprucesGrowOnTheForestSideNearTheTaigaOnly(@TempDir Path dir) {
    server = Worlds.start(dir, "{}", FOREST_TAIGA);
    server.generate();
    // Conifers reach the forest's last 32 blocks before the line, but none reach its first chunk,
    // which still grows oak and birch.
    assertTrue(count(server.level(), 64, 96, 0, 66, CONIFERS) > 0);
    assertEquals(0, count(server.level(), 0, 16, 0, 66, CONIFERS));
    assertTrue(count(server.level(), 0, 16, 0, 66, named("minecraft:oak", "minecraft:birch")) > 0);
  }

  @Test
  void withTreesOffEachSideKeepsItsOwnPalette(@TempDir Path dir) {
    server = Worlds.start(dir, "{\"trees\": false}", FOREST_TAIGA);
    server.generate();
    // With trees off, no conifer appears anywhere on the forest side, and no oak or birch appears
    // on the taiga side from 96 to 192.
    assertEquals(0, count(server.level(), 0, 96, 0, 66, CONIFERS));
    assertEquals(0, count(server.level(), 96, 192, 0, 66, named("minecraft:oak", "minecraft:birch")));
  }

  @Test
  void fungiOfTheOtherForestUseTheVariantForTheNyliumTheyGrowOn(@TempDir Path dir) {
    server = Worlds.start(dir, "{}", "seed 1", "C minecraft:crimson_forest", "W minecraft:warped_forest", "CCCCCCWWWWWW");
    server.generate();
    var crimsonOnWarped = named("biomeblender:crimson_fungus_on_warped_nylium");
    // A crimson fungus that lands on warped ground becomes a separate block. So the plain crimson
    // fungus must not appear on the warped side at all, and the variant must not appear on the
    // crimson side.
    assertTrue(count(server.level(), 96, 128, 0, 34, crimsonOnWarped) > 0);
    assertEquals(0, count(server.level(), 0, 96, 0, 34, crimsonOnWarped));
    assertEquals(0, count(server.level(), 96, 128, 0, 34, named("minecraft:crimson_fungus")));
    assertTrue(count(server.level(), 64, 96, 0, 34, named("biomeblender:warped_fungus_on_crimson_nylium")) > 0);
  }

  @Test
  void chorusGrowsOnlyOnEndStoneWithAirAbove(@TempDir Path dir) {
    server = Worlds.start(dir, "{}", "H minecraft:end_highlands", "HHH");
    // Stone goes under chunk 1's origin (16, 61, 0). End stone goes at chunk 2's origin (32, 61,
    // 0) itself, so a chorus placed there would sit inside a block.
    server.level().setBlock(new BlockPos(16, 60, 0), Blocks.STONE.defaultBlockState(), 2);
    server.level().setBlock(new BlockPos(32, 61, 0), Blocks.END_STONE.defaultBlockState(), 2);
    assertFalse(place(1, 61, false), "not on stone");
    assertFalse(place(2, 61, false), "not inside end stone");
    assertTrue(place(0, 61, false));
    assertTrue(server.level().getBlockState(new BlockPos(0, 61, 0)).getBlock().name().equals("minecraft:chorus_plant"));
  }

  @Test
  void treesRootOnlyWhereTheirRootTypeCan(@TempDir Path dir) {
    // Blending off: each chunk grows its own biome's trees.
    server = Worlds.start(dir, "{\"enabled\": false}", "F minecraft:forest", "M minecraft:mangrove_swamp",
        "G minecraft:grove", "S minecraft:swamp", "FFMGGS");
    // Blending is off, so each chunk chooses its own biome's tree. Ground is set by hand: mud
    // across chunk 1 at y 64, and grass across chunk 4 at y 66.
    for (int x = 16; x < 32; x++)
      for (int z = 0; z < 16; z++) server.level().setBlock(new BlockPos(x, 64, z), Blocks.MUD.defaultBlockState(), 2);
    for (int x = 64; x < 80; x++)
      for (int z = 0; z < 16; z++) server.level().setBlock(new BlockPos(x, 66, z), Blocks.GRASS_BLOCK.defaultBlockState(), 2);
    assertTrue(place(0, 0, true), "dry trees on grass");
    assertFalse(place(1, 0, true), "but not on mud");
    assertTrue(place(2, 0, true), "mangroves root in water over mud");
    // The mangrove placed in chunk 2 shows up in that chunk's x range, 32 to 48, at y 62.
    assertTrue(count(server.level(), 32, 48, 0, 62, named("minecraft:mangrove_vegetation")) > 0);
    assertTrue(place(3, 0, true), "grove trees on snow");
    assertFalse(place(4, 0, true), "but not on grass");
    assertTrue(place(5, 0, true), "swamp oaks on dry ground too");
  }

  @Test
  void treesKeepTheirCrownsOffSandBeaches(@TempDir Path dir) {
    server = Worlds.start(dir, "{}", "seed 1", "B minecraft:beach", "F minecraft:forest", "BFFFFF");
    server.generate();
    // Any named, solid block counts, so both trunk and crown blocks are caught.
    Predicate<BlockState> trunk = state -> state.getBlock().name().contains(":") && state.isSolid();
    // The beach's quarts cover blocks 0 to 15. BeachGuard's box starts three blocks before the
    // root, so the first root allowed is x 19, where 19 - 3 = 16 falls in quart 4.
    assertEquals(0, count(server.level(), 0, 19, 0, 66, trunk));
    assertTrue(count(server.level(), 19, 64, 0, 66, trunk) > 0);
  }
}
