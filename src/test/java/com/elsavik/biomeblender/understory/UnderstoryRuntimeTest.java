/*
 * Checks that plant features of a neighbouring biome spread across a plains–desert border. It also
 * checks that UnderstoryRuntime's class initialisation fails when the order file lists only one
 * feature.
 */
package com.elsavik.biomeblender.understory;

import static com.elsavik.biomeblender.Worlds.count;
import static com.elsavik.biomeblender.Worlds.named;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elsavik.biomeblender.Worlds;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UnderstoryRuntimeTest {
  @Test
  void plantsOfTheNeighbourGrowNearTheBorderOnly(@TempDir Path dir) {
    var server = Worlds.start(dir, "{}", "seed 1", "P minecraft:plains", "D minecraft:desert", "PPPPPPDDDDDD");
    server.generate();
    var level = server.level();
    Predicate<BlockState> desertPlants = named("minecraft:patch_cactus_desert", "minecraft:patch_dead_bush_2",
        "minecraft:patch_sugar_cane_desert");
    Predicate<BlockState> plainsPlants = named("minecraft:flower_plains", "minecraft:patch_grass_plain",
        "minecraft:patch_tall_grass_2");
    // Desert plants must appear within 32 blocks west of the border at x 96 and plains plants
    // within 32 blocks east of it. The far ends get none of the other side's plants, and the
    // plains keep their own.
    assertTrue(count(level, 64, 96, 0, 65, desertPlants) > 0);
    assertTrue(count(level, 96, 128, 0, 65, plainsPlants) > 0);
    assertEquals(0, count(level, 0, 16, 0, 65, desertPlants));
    assertEquals(0, count(level, 176, 192, 0, 65, plainsPlants));
    assertTrue(count(level, 0, 16, 0, 65, plainsPlants) > 0);
    // The class has no @AfterEach, so the server is stopped here.
    server.stop();
  }

  @Test
  void anOrderNotListingExactlyTheCatalogsFeaturesIsRefused(@TempDir Path dir) throws Exception {
    Files.createDirectories(dir.resolve("biomeblender"));
    Files.writeString(dir.resolve("biomeblender/understory_order.json"), "[\"minecraft:flower_default\"]");
    URL classes = UnderstoryRuntime.class.getProtectionDomain().getCodeSource().getLocation();
    // Loads the mod's classes afresh, finding the order file above before the bundled one.
    try (var loader = new URLClassLoader(new URL[] {dir.toUri().toURL(), classes}, getClass().getClassLoader()) {
      @Override
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Other classes come from the parent, but the mod's classes are defined afresh, so
        // UnderstoryRuntime's static initialiser runs again instead of reusing the copy the test
        // loader already initialised.
        if (!name.startsWith("com.elsavik.")) return super.loadClass(name, resolve);
        // Holding the lock and checking findLoadedClass first keeps a class from being defined
        // twice, which would throw LinkageError.
        synchronized (getClassLoadingLock(name)) {
          Class<?> loaded = findLoadedClass(name);
          return loaded != null ? loaded : findClass(name);
        }
      }

      @Override
      public URL getResource(String name) {
        // Searches this loader's own URLs, the temp dir first, before asking the parent, which
        // would otherwise return the bundled order file.
        URL own = findResource(name);
        return own != null ? own : super.getResource(name);
      }
    }) {
      // Class.forName with initialise set to true runs the static initialiser, and Java wraps any
      // exception it throws in ExceptionInInitializerError.
      var error = assertThrows(ExceptionInInitializerError.class,
          () -> Class.forName(UnderstoryRuntime.class.getName(), true, loader));
      assertTrue(error.getCause().getMessage().contains("order does not match"));
    }
  }
}
