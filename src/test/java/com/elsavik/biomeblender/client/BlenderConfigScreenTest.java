/*
 * Drives the mod's settings screen through its Mod Menu config entry, finding widgets by the start
 * of their label and pressing buttons directly. It checks three things: saving writes the
 * main-menu settings file; an out-of-range distance is refused while the unsaved draft survives;
 * and a client joined to a server sees that server's settings but cannot change them. The
 * main-menu file is deleted after each test, so one test's save cannot leak into the next.
 */
package com.elsavik.biomeblender.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elsavik.biomeblender.Worlds;
import com.elsavik.biomeblender.config.BlenderConfig;
import com.terraformersmc.modmenu.ModMenu;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlenderConfigScreenTest {
  /**
   * The settings file in the Fabric config directory, which is what gets edited when no world is
   * open.
   */
  private static final Path MAIN_MENU = FabricLoader.getInstance().getConfigDir().resolve("biomeblender.json");
  private final Minecraft minecraft = Minecraft.getInstance();
  private final Screen parent = new Screen(Component.literal("Mods")) {};

  @AfterEach
  void cleanUp() throws Exception {
    Files.deleteIfExists(MAIN_MENU);
  }

  private Screen open() {
    FabricLoader.getInstance().launch();
    minecraft.gui.setScreen(ModMenu.getConfigScreen("biomeblender", parent));
    return minecraft.gui.screen();
  }

  /**
   * Returns the first child whose label starts with the given text. orElseThrow makes a missing
   * widget fail the test.
   */
  private AbstractWidget widget(String label) {
    return minecraft.gui.screen().children().stream()
        .filter(widget -> widget.getMessage().getString().startsWith(label)).findFirst().orElseThrow();
  }

  private void press(String label) {
    ((Button) widget(label)).onPress();
  }

  @Test
  void togglingTreesAndSavingWritesTheMainMenuFile() {
    open();
    press("Trees: ON");
    assertTrue(minecraft.gui.screen().children().stream().anyMatch(w -> w.getMessage().getString().equals("Trees: OFF")));
    // Save closes the screen back to its parent, and the file now reads with trees off.
    press("Save");
    assertSame(parent, minecraft.gui.screen());
    assertFalse(BlenderConfig.read(MAIN_MENU).trees);
  }

  @Test
  void anOutOfRangeDistanceIsRefusedAndTheDraftKept() {
    var settings = open();
    // Pressing a distance button opens a focused edit box. Balanced distances above 96 are
    // refused, so 200 brings up the error message instead of applying.
    press("Balanced distance: 48");
    var input = assertInstanceOf(EditBox.class, minecraft.gui.screen().getFocused());
    input.setValue("200");
    press("Apply");
    assertEquals("Invalid value — try again", widget("Invalid").getMessage().getString());
    // Closing the error returns to the same settings screen instance, which still shows the old
    // 48. A valid 64 is then accepted.
    minecraft.gui.screen().onClose();
    assertSame(settings, minecraft.gui.screen());
    widget("Balanced distance: 48");
    press("Balanced distance: 48");
    ((EditBox) minecraft.gui.screen().getFocused()).setValue("64");
    press("Apply");
    widget("Balanced distance: 64");
  }

  @Test
  void onARemoteServerTheScreenIsReadOnly(@TempDir Path dir) {
    var server = Worlds.start(dir, "{\"ice\": false}", "F minecraft:forest", "F");
    // The server's world has ice turned off, so anything the screen shows as OFF for ice must have
    // come from the server.
    server.connect(minecraft, false);
    open();
    assertFalse(widget("Server controls settings").active);
    assertFalse(widget("Trees: ON").active);
    press("Next page");
    assertFalse(widget("Ice: OFF").active, "shows the settings the server sent");
    // Reset has no effect while the screen is read-only: Ice still reads OFF afterwards.
    press("Reset to defaults");
    widget("Ice: OFF");
    server.disconnect(minecraft);
    server.stop();
  }
}
