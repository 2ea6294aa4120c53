/*
 * Walks x from 0 to 191 across a snowy plains to plains line on the client. At each block it
 * checks that the level's precipitation and the weather renderer's agree. It also checks that the
 * two ends are pure snow and pure rain, and that the switch between them is ragged, with some snow
 * past x 96 and some rain before it.
 */
package com.elsavik.biomeblender.client.snow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elsavik.biomeblender.Worlds;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.WeatherEffectRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.biome.Biome;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SnowWeatherTest {
  @Test
  void precipitationSwitchesInAPatchyBandAroundTheBorder(@TempDir Path dir) {
    var minecraft = Minecraft.getInstance();
    var server = Worlds.start(dir, "{}", "seed 1", "S minecraft:snowy_plains", "P minecraft:plains", "SSSSSSPPPPPP");
    var level = server.connect(minecraft, true);
    var renderer = new WeatherEffectRenderer();
    int snowPastTheBorder = 0, rainBeforeIt = 0;
    for (int x = 0; x < 192; x++) {
      var pos = new BlockPos(x, 65, 8);
      Biome.Precipitation precipitation = level.getPrecipitationAt(pos);
      assertEquals(precipitation, renderer.getPrecipitationAt(level, pos));
      // The default outer width is 80 blocks. So x below 16 and x from 176 up lie at least that
      // far from the line at 96, where no donor can reach.
      if (x < 16) assertEquals(Biome.Precipitation.SNOW, precipitation);
      if (x >= 176) assertEquals(Biome.Precipitation.RAIN, precipitation);
      if (x >= 96 && precipitation == Biome.Precipitation.SNOW) snowPastTheBorder++;
      if (x < 96 && precipitation == Biome.Precipitation.RAIN) rainBeforeIt++;
    }
    assertTrue(snowPastTheBorder > 0 && rainBeforeIt > 0, snowPastTheBorder + " / " + rainBeforeIt);
    server.disconnect(minecraft);
    server.stop();
  }
}
