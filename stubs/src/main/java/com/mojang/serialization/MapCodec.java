// Stand-in for DataFixerUpper's MapCodec: only the unit codec, decoding a feature's configuration.
package com.mojang.serialization;

import com.google.gson.JsonObject;

import java.util.function.Supplier;

public final class MapCodec<A> {
    private final Supplier<A> unit;

    private MapCodec(Supplier<A> unit) {
        this.unit = unit;
    }

    /** A codec for a value with no fields: every configuration decodes to a fresh instance. */
    public static <A> MapCodec<A> unit(Supplier<A> unit) {
        return new MapCodec<>(unit);
    }

    public A decode(JsonObject config) {
        if (!config.isEmpty()) throw new IllegalArgumentException("Unexpected fields " + config.keySet());
        return unit.get();
    }
}
