// Stand-in for Minecraft's block state properties (boolean and bounded integer).
package net.minecraft.world.level.block.state.properties;

import java.util.function.Predicate;

/**
 * Minecraft's properties carry no default; blocks choose theirs.
 */
public record Property<T extends Comparable<T>>(String name, T defaultValue, Predicate<T> allowed) {
    public static Property<Boolean> bool(String name) {
        return new Property<>(name, false, value -> true);
    }

    public static Property<Integer> integer(String name, int min, int max) {
        return new Property<>(name, min, value -> value >= min && value <= max);
    }
}
