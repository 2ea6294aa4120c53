/*
 * Starts a server on a one-biome forest world and checks two things. First, that the six blend
 * feature types and the settings payload are registered. Second, that the forest's generation
 * settings now hold the mod's blend features in place of its own trees, flowers, grass and
 * freezing features.
 */
package com.elsavik.biomeblender;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BiomeBlenderTest {
  @Test
  void startRegistersTheFeaturesAndPayloadAndTheCatalogSwapsForestFeatures(@TempDir Path dir) {
    // The settings are "{}", so every option keeps its default value.
    var server = Worlds.start(dir, "{}", "F minecraft:forest", "F");
    for (String type : new String[] {"surface", "plants", "trees", "fungi", "chorus", "snow"}) {
      assertNotNull(BuiltInRegistries.FEATURE_TYPE.getValue(Identifier.parse("biomeblender:blend_" + type)), type);
    }
    assertNotNull(PayloadTypeRegistry.clientboundPlay().codec(Identifier.parse("biomeblender:settings")));

    var placed = server.registryAccess().lookupOrThrow(Registries.PLACED_FEATURE);
    var forest = server.registryAccess().lookupOrThrow(Registries.BIOME)
        .getValue(Identifier.parse("minecraft:forest")).getGenerationSettings();
    // Only four of the six registered features are checked on the forest; chorus and fungi are
    // registered but not looked for here.
    for (String added : new String[] {"surface", "plants", "trees", "snow"}) {
      assertTrue(forest.hasFeature(placed.getValue(Identifier.parse("biomeblender:blend_" + added))), added);
    }
    // These are the vanilla placed features that the blend features must replace, so none of them
    // may remain.
    for (String removed : new String[] {"trees_birch_and_oak", "flower_default", "patch_grass_forest", "freeze_top_layer"}) {
      assertFalse(forest.hasFeature(placed.getValue(Identifier.withDefaultNamespace(removed))), removed);
    }
    server.stop();
  }
}
