// Stand-in for Fabric Loader: reads each fabric.mod.json on the classpath, makes its entrypoints and
// calls the main and client ones once, as the loader does when the game starts.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    /** Entrypoint instances by key, then by mod id. */
    private final Map<String, Map<String, List<Object>>> entrypoints = new LinkedHashMap<>();
    private boolean launched;

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** The game directory: the system property fabric.gameDir, else ./run as in a development launch. */
    public Path getGameDir() {
        return Path.of(System.getProperty("fabric.gameDir", "run"));
    }

    public Path getConfigDir() {
        return getGameDir().resolve("config");
    }

    /** Loads the mods and runs their main, then client, entrypoints; later calls do nothing. */
    public synchronized void launch() {
        if (launched) return;
        launched = true;
        try {
            for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (var reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    load(JsonParser.parseReader(reader).getAsJsonObject());
                }
            }
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
    }

    private void load(JsonObject mod) {
        String id = mod.get("id").getAsString();
        for (var entry : mod.getAsJsonObject("entrypoints").entrySet()) {
            for (JsonElement className : entry.getValue().getAsJsonArray()) {
                try {
                    Object instance = Class.forName(className.getAsString()).getDeclaredConstructor().newInstance();
                    entrypoints.computeIfAbsent(entry.getKey(), key -> new LinkedHashMap<>())
                            .computeIfAbsent(id, key -> new ArrayList<>()).add(instance);
                } catch (ReflectiveOperationException error) {
                    throw new IllegalStateException("Cannot create entrypoint " + className + " of " + id, error);
                }
            }
        }
    }

    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        return entrypoints.getOrDefault(key, Map.of()).values().stream().flatMap(List::stream).map(type::cast).toList();
    }

    /** The mod's entrypoints of the key, as Mod Menu looks them up per mod. */
    public <T> List<T> getEntrypoints(String key, String modId, Class<T> type) {
        return entrypoints.getOrDefault(key, Map.of()).getOrDefault(modId, List.of()).stream().map(type::cast).toList();
    }
}
