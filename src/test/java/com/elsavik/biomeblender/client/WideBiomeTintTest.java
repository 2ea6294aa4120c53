/*
 * Joins a forest/desert world on the client and checks blended grass and foliage colours around
 * the line between them. Colours come from getBlockTint, masked to RGB, and the two constants are
 * the plain colours each biome shows far from the line. The tests cover blending across the line,
 * exclusion, and refresh when chunks unload or reload or settings change. They also check how far
 * a chunk load reaches into cached colours.
 */
package com.elsavik.biomeblender.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elsavik.biomeblender.Worlds;
import com.elsavik.biomeblender.config.BlenderConfig;
import com.elsavik.biomeblender.core.BlendSettings;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WideBiomeTintTest {
  private static final int FOREST = 0x79C05A;
  private static final int DESERT = 0xBFB755;
  private final Minecraft minecraft = Minecraft.getInstance();
  private MinecraftServer server;
  private ClientLevel level;

  private void join(Path dir, String settings) {
    // Six forest letters, then six desert. The desert begins at x 96, chunk column 6, which the
    // unload test below drops.
    server = Worlds.start(dir, settings, "F minecraft:forest", "D minecraft:desert", "FFFFFFDDDDDD");
    level = server.connect(minecraft, true);
  }

  @AfterEach
  void leave() {
    server.disconnect(minecraft);
    server.stop();
  }

  private int grass(int x) {
    // The mask drops the alpha byte, so colours compare as plain RGB.
    return level.getBlockTint(new BlockPos(x, 65, 8), BiomeColors.GRASS_COLOR_RESOLVER) & 0xFFFFFF;
  }

  @Test
  void grassNearTheBorderLiesBetweenBothColoursAndFarAwayIsNative(@TempDir Path dir) {
    join(dir, "{}");
    assertEquals(FOREST, grass(8));
    assertEquals(DESERT, grass(184));
    // At 4 blocks on either side of x 96, the red channel must lie strictly between the two native
    // reds, so neither side shows its native colour.
    for (int x : new int[] {92, 100}) {
      int red = grass(x) >> 16;
      assertTrue(red > FOREST >> 16 && red < DESERT >> 16, Integer.toHexString(grass(x)));
    }
    int foliage = level.getBlockTint(new BlockPos(92, 65, 8), BiomeColors.FOLIAGE_COLOR_RESOLVER) & 0xFFFFFF;
    assertNotEquals(0x59AE30, foliage);
  }

  @Test
  void anExcludedBiomeKeepsItsOwnColourAndLendsNone(@TempDir Path dir) {
    // Excluding the desert stops it from lending colour to the forest and from taking any from it,
    // even right at the line.
    join(dir, "{\"excludedBiomes\": [\"minecraft:desert\"]}");
    assertEquals(FOREST, grass(92));
    assertEquals(DESERT, grass(100));
  }

  @Test
  void loadingUnloadingAndClearingRefreshTheColours(@TempDir Path dir) {
    join(dir, "{}");
    int blended = grass(92);
    // Unload the desert's first chunk column near the line: every path to a donor crosses it.
    List<LevelChunk> column = new ArrayList<>();
    // Each chunk from z -6 to 6 is kept before it is dropped, so it can be restored afterwards
    // with replaceWithPacketData.
    for (int z = -6; z <= 6; z++) {
      column.add(level.getChunkSource().getChunk(6, z, null, true));
      level.getChunkSource().drop(new ChunkPos(6, z));
    }
    assertEquals(FOREST, grass(92), "no donor is read across unloaded chunks");
    column.forEach(level.getChunkSource()::replaceWithPacketData);
    // After the reload the colour is blended again, which shows the forest-only answer given while
    // the column was unloaded was not cached.
    assertEquals(blended, grass(92), "the unloaded answer was not kept");
    assertFalse(level.dirtySections().isEmpty(), "sections that asked for colours are redrawn");

    // Installing settings with grass colours off does not change what the tint cache already
    // holds; only clearTintCaches shows the new rule.
    BlendSettings.install(BlenderConfig.decode("{\"grassColors\": false}"));
    assertEquals(blended, grass(92), "the block tint cache still holds the colour");
    level.clearTintCaches();
    assertEquals(FOREST, grass(92));
  }

  @Test
  void aChunkLoadRefreshesCachedColoursOutToTheAffectedRadius(@TempDir Path dir) {
    String distances = "\"balancedDistance\": 24, \"fadeDistance\": 16";
    join(dir, "{" + distances + "}");
    // The outer width is 24 + 16 = 40 blocks. WideBiomeTint widens that by AdaptiveBlend's
    // 96-block measuring reach before giving this radius in chunks.
    assertEquals(10, WideBiomeTint.affectedChunkRadius());
    assertNotEquals(FOREST, grass(92));
    BlendSettings.install(BlenderConfig.decode("{" + distances + ", \"grassColors\": false}"));
    // x 92 lies in chunk 5, so chunk 5 - 10 = -5 sits exactly at the radius, and loading it must
    // still drop the cached blend at 92.
    level.onChunkLoaded(new ChunkPos(5 - 10, 0));
    assertEquals(FOREST, grass(92), "the chunk at the radius's edge kept its blended colour");
  }
}
