// Stand-in for Minecraft's RegistryAccess: the registries of one server.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;

public final class RegistryAccess {
    private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>();

    public <T> RegistryAccess with(ResourceKey<? extends Registry<T>> key, Registry<T> registry) {
        registries.put(key, registry);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        var registry = registries.get(key);
        if (registry == null) throw new IllegalStateException("Missing registry " + key.identifier());
        return (Registry<E>) registry;
    }
}
