// Stand-in for Minecraft's Registry: entries by identifier, their tags, and an optional loader that
// resolves entries on first lookup (as a data pack would supply them).
package net.minecraft.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/**
 * Never frozen: entries and tags may be added at any time, whereas the game's registries reject
 * new entries once frozen after loading.
 */
public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final BiFunction<Registry<T>, Identifier, T> loader;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<TagKey<T>, Set<T>> tags = new HashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key, BiFunction<Registry<T>, Identifier, T> loader) {
        this.key = key;
        this.loader = loader;
    }

    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        registry.add(id, value);
        return value;
    }

    public synchronized Holder.Reference<T> add(Identifier id, T value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate " + id + " in " + key.identifier());
        var holder = new Holder.Reference<>(ResourceKey.create(key, id), value);
        byId.put(id, holder);
        return holder;
    }

    public synchronized Holder.Reference<T> getHolder(Identifier id) {
        var holder = byId.get(id);
        if (holder == null && loader != null) {
            T loaded = loader.apply(this, id);
            if (loaded != null) holder = add(id, loaded);
        }
        return holder;
    }

    public T getValue(ResourceKey<T> key) {
        return getValue(key.identifier());
    }

    public T getValue(Identifier id) {
        var holder = getHolder(id);
        return holder == null ? null : holder.value();
    }

    public synchronized List<Holder.Reference<T>> holders() {
        return new ArrayList<>(byId.values());
    }

    public synchronized void tag(TagKey<T> tag, T value) {
        tags.computeIfAbsent(tag, ignored -> java.util.Collections.newSetFromMap(new IdentityHashMap<>())).add(value);
    }

    public synchronized boolean is(TagKey<T> tag, T value) {
        return tags.getOrDefault(tag, Set.of()).contains(value);
    }
}
