// Stand-in for Minecraft's Holder: a value, and its registry key when it has one.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    T value();

    Optional<ResourceKey<T>> unwrapKey();

    static <T> Holder<T> direct(T value) {
        return new Holder<>() {
            @Override public T value() { return value; }
            @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
        };
    }

    record Reference<T>(ResourceKey<T> key, T value) implements Holder<T> {
        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.of(key);
        }
    }
}
