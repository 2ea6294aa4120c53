/*
 * Reads a bundled JSON array of rules and turns each rule into one Fabric biome modification, in
 * file order. A rule matches a biome when any of its targets matches, either by exact id or by
 * "#"-prefixed tag. Only the exact add type string makes an addition; every other type is a
 * removal. Additions read "step", removals read "steps", and every step is paired with every
 * listed feature. A missing or unreadable catalog throws IllegalStateException.
 */
package com.elsavik.biomeblender;

import com.elsavik.biomeblender.core.BundledResources;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectionContext;
import net.fabricmc.fabric.api.biome.v1.ModificationPhase;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/**
 * Registers Fabric biome-feature additions and removals from the bundled
 * catalog. Each rule lists exact or tag ("#"-prefixed) biomes once.
 */
final class FabricBiomes {
  static void register() {
    try (InputStream input =
             BundledResources.open("/biomeblender-fabric-biomes.json")) {
      // A missing resource is an error here rather than an empty catalog.
      if (input == null) throw new IllegalStateException("Missing biome catalog");
      JsonArray rules = JsonParser.parseReader(
          new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonArray();
      // Modification ids are catalog_0, catalog_1 and so on by position, so reordering rules
      // renames them.
      int index = 0;
      for (JsonElement element : rules) {
        JsonObject rule = element.getAsJsonObject();
        List<String> targets = strings(rule.get("biomes"));
        // Tag targets drop the "#" and test tag membership; other targets compare the full id
        // string exactly.
        Predicate<BiomeSelectionContext> selector = context ->
            targets.stream().anyMatch(target -> target.startsWith("#")
                ? context.hasTag(TagKey.create(Registries.BIOME,
                    Identifier.parse(target.substring(1))))
                : context.getBiomeKey().identifier().toString().equals(target));
        boolean addition = rule.get("type").getAsString()
            .equals("neoforge:add_features");
        List<String> decorations = strings(rule.get(addition ? "step" : "steps"));
        List<String> features = strings(rule.get("features"));
        BiomeModifications.create(Identifier.parse(
            BiomeBlender.MOD_ID + ":catalog_" + index++))
            .add(addition ? ModificationPhase.ADDITIONS
                    : ModificationPhase.REMOVALS, selector, context -> {
              for (String decorationName : decorations) {
                for (String id : features) {
                  // Step names are upper-cased into enum constants, so an unknown name throws
                  // IllegalArgumentException when the modification runs, not during registration.
                  GenerationStep.Decoration step = GenerationStep.Decoration
                      .valueOf(decorationName.toUpperCase(Locale.ROOT));
                  ResourceKey<PlacedFeature> feature = ResourceKey.create(
                      Registries.PLACED_FEATURE, Identifier.parse(id));
                  if (addition) context.getGenerationSettings().addFeature(step, feature);
                  else context.getGenerationSettings().removeFeature(step, feature);
                }
              }
            });
      }
    } catch (IOException error) {
      throw new IllegalStateException("Cannot load BiomeBlender biome catalog", error);
    }
  }

  /**
   * Accepts an array of strings or one bare string; "raw_generation" becomes a one-element list.
   */
  private static List<String> strings(JsonElement element) {
    return element.isJsonArray()
        ? element.getAsJsonArray().asList().stream()
            .map(JsonElement::getAsString).toList()
        : List.of(element.getAsString());
  }
}
