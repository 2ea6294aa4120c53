/*
 * Checks how settings move between the main-menu file, a world's own file, the installed
 * BlendSettings and a joining client. It also checks how decode and read treat bad input. After
 * each test the main-menu file is deleted and BlenderConfig.stop runs, so one test's settings do
 * not carry into the next.
 */
package com.elsavik.biomeblender.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elsavik.biomeblender.Worlds;
import com.elsavik.biomeblender.core.BlendSettings;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlenderConfigTest {
  private static final Path MAIN_MENU = FabricLoader.getInstance().getConfigDir().resolve("biomeblender.json");

  @AfterEach
  void cleanUp() throws Exception {
    Files.deleteIfExists(MAIN_MENU);
    BlenderConfig.stop();
  }

  @Test
  void aJoiningPlayerInstallsTheWorldsSettingsAndLeavingARemoteServerResetsThem(@TempDir Path dir) {
    // Worlds.start saves this JSON as the world's file, and starting the server installs it as the
    // current settings.
    var server = Worlds.start(dir, "{\"trees\": false, \"fadeDistance\": 16}", "F minecraft:forest", "F");
    BlendSettings started = BlendSettings.current();
    assertFalse(started.trees);

    var client = Minecraft.getInstance();
    server.connect(client, false);
    BlendSettings received = BlendSettings.current();
    // The client installs a new object decoded from the payload, which encodes to the same JSON as
    // the server's.
    assertNotSame(started, received, "the client installs what the payload carried");
    assertEquals(BlenderConfig.encode(started), BlenderConfig.encode(received));

    server.disconnect(client);
    // Leaving the server puts back the shared defaults, and stopping the server leaves them in
    // place. The editable file then goes back to the main-menu one.
    assertSame(BlendSettings.DEFAULT, BlendSettings.current());
    server.stop();
    assertSame(BlendSettings.DEFAULT, BlendSettings.current());
    assertEquals(MAIN_MENU, BlenderConfig.editFile());
  }

  @Test
  void aNewWorldTakesTheMainMenuSettings(@TempDir Path dir) throws Exception {
    FabricLoader.getInstance().launch();
    // With no world file yet, a new world copies the main-menu file byte for byte and edits its
    // own copy from then on.
    BlenderConfig.save(MAIN_MENU, BlenderConfig.decode("{\"snow\": false}"));
    var server = new MinecraftServer(dir, "F minecraft:forest\nF");
    server.start();
    assertFalse(BlendSettings.current().snow);
    assertEquals(dir.resolve("biomeblender.json"), BlenderConfig.editFile());
    assertEquals(Files.readString(MAIN_MENU), Files.readString(dir.resolve("biomeblender.json")));
    server.stop();
  }

  @Test
  void decodeRefusesWrongTypesAndDistancesOutOfRange() {
    // Each entry must throw: a number or string where a boolean is expected, balancedDistance 7 or
    // 97, fadeDistance 65 or a fraction, a string or a number where a list of IDs is expected, a
    // top-level array, and broken JSON.
    for (String bad : new String[] {"{\"trees\": 1}", "{\"trees\": \"yes\"}", "{\"balancedDistance\": 7}",
        "{\"balancedDistance\": 97}", "{\"fadeDistance\": 65}", "{\"fadeDistance\": 12.5}",
        "{\"excludedBiomes\": \"minecraft:desert\"}", "{\"excludedBiomes\": [1]}", "[]", "{"}) {
      assertThrows(RuntimeException.class, () -> BlenderConfig.decode(bad), bad);
    }
    var edges = BlenderConfig.decode("{\"balancedDistance\": 96, \"fadeDistance\": 8}");
    // Both edges are accepted, and the outer width is balanced plus fade: 96 + 8 = 104.
    assertEquals(104, edges.outerWidth);
    assertEquals(BlenderConfig.encode(BlendSettings.DEFAULT), BlenderConfig.encode(BlenderConfig.decode("{}")));
  }

  @Test
  void readGivesDefaultsWithoutAFileAndThrowsOnAnUnreadableOne(@TempDir Path dir) throws Exception {
    // A missing file gives the shared DEFAULT instance itself. A truncated file throws instead of
    // falling back to the defaults.
    assertSame(BlendSettings.DEFAULT, BlenderConfig.read(dir.resolve("missing.json")));
    Path broken = dir.resolve("broken.json");
    Files.writeString(broken, "{\"ice\": ");
    assertThrows(RuntimeException.class, () -> BlenderConfig.read(broken));
  }
}
