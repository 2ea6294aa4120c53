// Stand-in for Minecraft's Language: en_us strings from each namespace's bundled
// assets/<namespace>/lang/en_us.json, the namespace being a key's first segment.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Language {
    private static final Language INSTANCE = new Language();

    private final Map<String, JsonObject> namespaces = new ConcurrentHashMap<>();

    public static Language getInstance() {
        return INSTANCE;
    }

    public String getOrDefault(String key) {
        // Looks only in the file of the key's first segment, cached after one read; the game
        // merges all namespaces' files for the selected language.
        JsonObject strings = namespaces.computeIfAbsent(key.split("\\.", 2)[0], Language::load);
        return strings.has(key) ? strings.get(key).getAsString() : key;
    }

    private static JsonObject load(String namespace) {
        try (InputStream input = Language.class.getResourceAsStream("/assets/" + namespace + "/lang/en_us.json")) {
            return input == null ? new JsonObject()
                    : JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }
}
