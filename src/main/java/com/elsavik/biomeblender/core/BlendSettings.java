/*
 * Holds one immutable set of blend options plus two values the constructor derives from them: the
 * outer width and the precomputed donor sample offsets. A volatile static holds the active set,
 * which install replaces whole and current reads.
 */
package com.elsavik.biomeblender.core;

import java.util.List;
import java.util.Objects;

/** Immutable blend settings; the active instance is swapped whole, so caches compare it by identity. */
public final class BlendSettings {
  /**
   * Gives outerWidth 48 + 32 = 80, with every flag on and no excluded biomes.
   */
  public static final BlendSettings DEFAULT =
      new BlendSettings(true, 48, 32, true, true, true, true, true, true, true, true, List.of());

  /**
   * Volatile so a set installed on one thread is seen by readers on others.
   */
  private static volatile BlendSettings current = DEFAULT;

  public final boolean enabled;
  public final int balancedDistance;
  public final int fadeDistance;
  public final boolean adaptiveSizing;
  public final boolean trees;
  public final boolean plants;
  public final boolean ground;
  public final boolean snow;
  public final boolean ice;
  public final boolean grassColors;
  public final boolean foliageColors;
  public final List<String> excludedBiomes;
  /** Distance in blocks at which a donor biome's weight reaches zero. */
  public final int outerWidth;
  private final BlendSamples samples;

  public BlendSettings(
      boolean enabled,
      int balancedDistance,
      int fadeDistance,
      boolean adaptiveSizing,
      boolean trees,
      boolean plants,
      boolean ground,
      boolean snow,
      boolean ice,
      boolean grassColors,
      boolean foliageColors,
      List<String> excludedBiomes) {
    this.enabled = enabled;
    this.balancedDistance = balancedDistance;
    this.fadeDistance = fadeDistance;
    this.adaptiveSizing = adaptiveSizing;
    this.trees = trees;
    this.plants = plants;
    this.ground = ground;
    this.snow = snow;
    this.ice = ice;
    this.grassColors = grassColors;
    this.foliageColors = foliageColors;
    // Copies the list so later changes to the caller's list do not show here. List.copyOf also
    // throws on null elements.
    this.excludedBiomes = List.copyOf(excludedBiomes);
    // For example, 48 and 32 give 80.
    this.outerWidth = balancedDistance + fadeDistance;
    // Must stay after the fields above, since BlendSamples receives this partly built instance and
    // reads outerWidth from it.
    this.samples = new BlendSamples(this);
  }

  public static BlendSettings current() {
    return current;
  }

  public static void install(BlendSettings settings) {
    current = Objects.requireNonNull(settings, "settings");
  }

  public boolean excludes(String biomeId) {
    // A null ID gives false rather than a lookup.
    return biomeId != null && excludedBiomes.contains(biomeId);
  }

  public boolean blendSnow() {
    return enabled && snow;
  }

  public boolean blendIce() {
    return enabled && ice;
  }

  public BlendSamples samples() {
    return samples;
  }
}
