/*
 * Memoizes a sampler's result per integer (x, y, z) position in a table split into groups of four
 * slots. Entries are valid for only one world, source and state triple, compared by identity. A
 * call with a different triple, or one made after a weakly held referent was collected, empties
 * the table before lookup. On a miss the sampler runs, and its result fills a free slot in the
 * group or overwrites a slot in round-robin order.
 */
package com.elsavik.biomeblender.core;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Objects;

/** Fixed-capacity four-way cache whose entries cannot outlive their sampling world, source map, or state. */
public final class ScopedQuartCache<T> {
  public static final int CAPACITY = 1 << 16;
  private static final int WAYS = 4;
  /**
   * Stored in place of a null result, so a cached null differs from an empty slot, whose value is
   * null.
   */
  private static final Object NULL = new Object();

  private final int[] xs;
  private final int[] ys;
  private final int[] zs;
  private final Object[] values;
  /**
   * One cursor per group of four slots, giving the offset to overwrite next when the group is
   * full.
   */
  private final byte[] next;
  /**
   * Held weakly so the cache does not keep these objects alive. A cleared reference returns null,
   * which never matches the required non-null arguments, so the next call resets.
   */
  private WeakReference<Object> world = new WeakReference<>(null);
  private WeakReference<Object> source = new WeakReference<>(null);
  private WeakReference<Object> state = new WeakReference<>(null);

  public ScopedQuartCache() {
    this(CAPACITY);
  }

  public ScopedQuartCache(int capacity) {
    if (capacity < WAYS || Integer.bitCount(capacity) != 1) {
      throw new IllegalArgumentException("Capacity must be a power of two, at least four");
    }
    xs = new int[capacity];
    ys = new int[capacity];
    zs = new int[capacity];
    values = new Object[capacity];
    next = new byte[capacity / WAYS];
  }

  @SuppressWarnings("unchecked")
  public T sample(
      Object world, Object source, Object state, int x, int y, int z, Sampler<T> sampler) {
    Objects.requireNonNull(world);
    Objects.requireNonNull(source);
    Objects.requireNonNull(state);
    if (this.world.get() != world || this.source.get() != source || this.state.get() != state) {
      // Only values and cursors are cleared, because a null value already marks a slot empty and
      // its stale coordinates are then ignored.
      Arrays.fill(values, null);
      Arrays.fill(next, (byte) 0);
      this.world = new WeakReference<>(world);
      this.source = new WeakReference<>(source);
      this.state = new WeakReference<>(state);
    }

    long hash = (long) x * 0x9E3779B97F4A7C15L;
    hash ^= (long) y * 0xD1B54A32D192ED03L;
    hash ^= (long) z * 0x94D049BB133111EBL;
    hash = (hash ^ (hash >>> 30)) * 0xBF58476D1CE4E5B9L;
    hash = (hash ^ (hash >>> 27)) * 0x94D049BB133111EBL;
    // Masking with capacity minus four keeps a multiple of four, the first slot of a group; with
    // capacity 16 the mask is 12, so base is 0, 4, 8 or 12.
    int base = (int) (hash ^ (hash >>> 31)) & (values.length - WAYS);

    int vacant = -1;
    for (int i = base; i < base + WAYS; i++) {
      Object cached = values[i];
      if (cached == null) {
        if (vacant < 0) vacant = i;
      } else if (xs[i] == x && ys[i] == y && zs[i] == z) {
        return cached == NULL ? null : (T) cached;
      }
    }

    T value = sampler.sample(x, y, z);
    // The sampler may have reached this cache with another scope and reset it; the value is then
    // returned without being stored under the wrong scope.
    if (this.world.get() != world || this.source.get() != source || this.state.get() != state) {
      return value;
    }
    int bucket = base / WAYS;
    int slot = vacant >= 0 ? vacant : base + next[bucket];
    // Points the cursor just past the slot written, wrapping at four: writing offset 3 sets it to
    // 0.
    next[bucket] = (byte) ((slot - base + 1) & (WAYS - 1));
    xs[slot] = x;
    ys[slot] = y;
    zs[slot] = z;
    values[slot] = value == null ? NULL : value;
    return value;
  }

  @FunctionalInterface
  public interface Sampler<T> {
    T sample(int x, int y, int z);
  }
}
