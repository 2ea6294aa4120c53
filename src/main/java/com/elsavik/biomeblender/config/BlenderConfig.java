/*
 * Stores BlendSettings as pretty-printed JSON and keeps the installed settings in step with the
 * open world. start copies the main-menu file into a world that lacks one, remembers that world's
 * path and installs what the file holds. stop forgets the path and reinstalls the defaults, so
 * editFile falls back to the main-menu file. decode checks every key before the settings are
 * built, and encode writes the same keys back.
 */
package com.elsavik.biomeblender.config;

import com.elsavik.biomeblender.core.BlendSettings;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Settings files: one in the config directory for the main menu, copied into each new world,
 * and one per world, read when its server starts and sent to joining players.
 */
public final class BlenderConfig {
  /**
   * The same file name is used in both the config directory and each world's folder.
   */
  private static final String FILE_NAME = "biomeblender.json";
  /**
   * Set by start and cleared by stop; volatile so another thread calling editFile sees the latest
   * value.
   */
  private static volatile Path worldFile;

  private BlenderConfig() {}

  public static void start(MinecraftServer server) {
    Path file = server.getWorldPath(LevelResource.ROOT).resolve(FILE_NAME);
    // An existing world file is never overwritten, so later main-menu edits do not reach worlds
    // already created. If the main-menu file is also missing, read gives DEFAULT and a file of
    // defaults is written.
    if (!Files.exists(file)) save(file, read(mainMenuFile()));
    worldFile = file;
    // Reads the world file back instead of reusing the copied settings, so a world file that
    // already existed decides what is installed. A malformed file throws from here.
    BlendSettings.install(read(file));
  }

  public static void stop() {
    // After this, editFile returns the main-menu file again.
    worldFile = null;
    BlendSettings.install(BlendSettings.DEFAULT);
  }

  /** The settings sent to a joining player. */
  public static String activeJson() {
    // Encodes the installed settings, not the file, so edits made to the file after start are not
    // sent until settings are installed again.
    return encode(BlendSettings.current());
  }

  /** The open world's file while a world is open in this game, else the main-menu file. */
  public static Path editFile() {
    // Reads the volatile field once, so the null check and the returned value come from the same
    // read.
    Path file = worldFile;
    return file != null ? file : mainMenuFile();
  }

  public static BlendSettings read(Path file) {
    // A missing file gives the defaults without creating the file.
    if (!Files.exists(file)) return BlendSettings.DEFAULT;
    try {
      return decode(Files.readString(file));
    } catch (IOException error) {
      throw new UncheckedIOException("Cannot read " + file, error);
    }
  }

  public static void save(Path file, BlendSettings settings) {
    try {
      // toAbsolutePath makes getParent non-null even for a bare file name, whose own parent would
      // be null.
      Files.createDirectories(file.toAbsolutePath().getParent());
      Files.writeString(file, encode(settings));
    } catch (IOException error) {
      throw new UncheckedIOException("Cannot write " + file, error);
    }
  }

  /**
   * Writes the same keys decode reads. outerWidth is left out because the constructor derives it
   * from the two distances.
   */
  public static String encode(BlendSettings settings) {
    JsonObject json = new JsonObject();
    json.addProperty("enabled", settings.enabled);
    json.addProperty("balancedDistance", settings.balancedDistance);
    json.addProperty("fadeDistance", settings.fadeDistance);
    json.addProperty("adaptiveSizing", settings.adaptiveSizing);
    json.addProperty("trees", settings.trees);
    json.addProperty("plants", settings.plants);
    json.addProperty("ground", settings.ground);
    json.addProperty("snow", settings.snow);
    json.addProperty("ice", settings.ice);
    json.addProperty("grassColors", settings.grassColors);
    json.addProperty("foliageColors", settings.foliageColors);
    JsonArray excluded = new JsonArray();
    settings.excludedBiomes.forEach(excluded::add);
    json.add("excludedBiomes", excluded);
    return new GsonBuilder().setPrettyPrinting().create().toJson(json);
  }

  /** Reads settings; a missing key keeps its default, a wrong type or out-of-range distance throws. */
  public static BlendSettings decode(String text) {
    // Malformed JSON makes the parser throw, and valid JSON whose top level is not an object
    // throws from getAsJsonObject.
    JsonObject json = JsonParser.parseString(text).getAsJsonObject();
    BlendSettings defaults = BlendSettings.DEFAULT;
    List<String> excluded = new ArrayList<>();
    // A present but empty array clears the exclusions, while a missing key keeps the default list.
    if (json.has("excludedBiomes")) {
      for (JsonElement id : json.getAsJsonArray("excludedBiomes")) excluded.add(string(id));
    } else {
      excluded.addAll(defaults.excludedBiomes);
    }
    // The argument order must match the BlendSettings constructor. balancedDistance accepts 8 to
    // 96 and fadeDistance accepts 8 to 64. With both at their maximum, outerWidth becomes 160.
    return new BlendSettings(
        flag(json, "enabled", defaults.enabled),
        distance(json, "balancedDistance", defaults.balancedDistance, 96),
        distance(json, "fadeDistance", defaults.fadeDistance, 64),
        flag(json, "adaptiveSizing", defaults.adaptiveSizing),
        flag(json, "trees", defaults.trees),
        flag(json, "plants", defaults.plants),
        flag(json, "ground", defaults.ground),
        flag(json, "snow", defaults.snow),
        flag(json, "ice", defaults.ice),
        flag(json, "grassColors", defaults.grassColors),
        flag(json, "foliageColors", defaults.foliageColors),
        excluded);
  }

  private static Path mainMenuFile() {
    return FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
  }

  private static boolean flag(JsonObject json, String key, boolean fallback) {
    if (!json.has(key)) return fallback;
    JsonPrimitive value = primitive(json, key);
    if (!value.isBoolean()) throw new IllegalArgumentException(key + " must be true or false");
    return value.getAsBoolean();
  }

  private static int distance(JsonObject json, String key, int fallback, int maximum) {
    if (!json.has(key)) return fallback;
    JsonPrimitive value = primitive(json, key);
    // The double comparison rejects fractions. For example, 12.5 reads as int 12 and 12.5 != 12,
    // so it throws, while 12.0 passes. A quoted "12" fails isNumber.
    if (!value.isNumber() || value.getAsDouble() != value.getAsInt()
        || value.getAsInt() < 8 || value.getAsInt() > maximum) {
      throw new IllegalArgumentException(key + " must be a whole number from 8 to " + maximum);
    }
    return value.getAsInt();
  }

  private static JsonPrimitive primitive(JsonObject json, String key) {
    // has(key) was checked first, so get is non-null. A JSON null is a JsonNull, not a primitive,
    // so "enabled": null is reported as the wrong type.
    if (!json.get(key).isJsonPrimitive()) throw new IllegalArgumentException(key + " has the wrong type");
    return json.getAsJsonPrimitive(key);
  }

  private static String string(JsonElement element) {
    // Numbers, booleans, objects and nested arrays in the list are all rejected. Only strings are
    // kept.
    if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
      throw new IllegalArgumentException("excludedBiomes must list biome IDs");
    }
    return element.getAsString();
  }
}
