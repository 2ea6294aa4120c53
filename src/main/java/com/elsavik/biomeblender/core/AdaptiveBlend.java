package com.elsavik.biomeblender.core;

import java.util.HashMap;
import java.util.Map;

/** Donor weights by distance, narrowed for donor biomes that are thin where they are sampled. */
public final class AdaptiveBlend {
  /** Farthest a donor's width is measured from its sample point; WideBiomeTint widens invalidation by it. */
  public static final int MEASURE_BLOCKS = 96;
  /**
   * Widths are probed every 8 blocks, so a measured width is a multiple of 8 from 8 up to 200 (8 +
   * 96 + 96).
   */
  private static final int MEASURE_STEP_BLOCKS = 8;

  private AdaptiveBlend() {}

  /** 1 up to the balanced distance, falling smoothly to 0 at the outer width, both scaled. */
  public static double weight(double distance, double scale, BlendSettings settings) {
    double balanced = settings.balancedDistance * scale;
    double outer = settings.outerWidth * scale;
    // Checking the balanced distance first means an outer width equal to it returns 1 or 0 and
    // never divides by zero.
    if (distance <= balanced) return 1.0;
    if (distance >= outer) return 0.0;
    // With balanced 48 and outer 80, distance 64 gives t = 0.5 and a weight of exactly 0.5.
    double t = (distance - balanced) / (outer - balanced);
    // Smoothstep has a flat slope at both ends, so the fade starts and stops without a kink.
    return 1.0 - t * t * (3.0 - 2.0 * t);
  }

  public static boolean isBeach(String biomeId) {
    return "minecraft:beach".equals(biomeId)
        || "minecraft:snowy_beach".equals(biomeId)
        || "minecraft:stony_shore".equals(biomeId);
  }

  /** Sand beaches keep their own look: they never take or give blended trees, plants, tints or snow. */
  public static boolean isExcludedBeach(String biomeId) {
    return "minecraft:beach".equals(biomeId) || "minecraft:snowy_beach".equals(biomeId);
  }

  /** Per-query state: the settings in force and the donor widths measured so far. */
  public static final class Context {
    /**
     * The key includes y, so one column at two heights is measured and cached separately.
     */
    private record Key(int x, int y, int z, String biomeId) {}

    private final Ecology.Sampler sampler;
    private final BlendSettings settings;
    private final Map<Key, Double> scales = new HashMap<>();

    public Context(Ecology.Sampler sampler) {
      this(sampler, BlendSettings.current());
    }

    public Context(Ecology.Sampler sampler, BlendSettings settings) {
      this.sampler = sampler;
      this.settings = settings;
    }

    public BlendSettings settings() {
      return settings;
    }

    public double donorWeight(double distance, int x, int y, int z, String biomeId) {
      return weight(distance, radiusScale(x, y, z, biomeId), settings);
    }

    /** 1.0, or with adaptive sizing the donor's narrowest width here over 96 blocks, at most 1.0. */
    public double radiusScale(int x, int y, int z, String biomeId) {
      if (!settings.adaptiveSizing) return 1.0;
      // Each point and biome is measured once per Context. Reuse a context only while the world it
      // samples stays the same.
      return scales.computeIfAbsent(new Key(x, y, z, biomeId), key -> {
        // The centre step counts as 8 blocks. A 16-wide river at x 0..15 sampled at x = 8 gives
        // acrossX = 8 + 0 + 8 = 16, and 16 / 96 is about 0.17.
        int acrossX = MEASURE_STEP_BLOCKS + run(x, y, z, 1, 0, biomeId) + run(x, y, z, -1, 0, biomeId);
        int acrossZ = MEASURE_STEP_BLOCKS + run(x, y, z, 0, 1, biomeId) + run(x, y, z, 0, -1, biomeId);
        return Math.min(1.0, Math.min(acrossX, acrossZ) / (double) MEASURE_BLOCKS);
      });
    }

    private int run(int x, int y, int z, int stepX, int stepZ, String biomeId) {
      int reached = 0;
      for (int distance = MEASURE_STEP_BLOCKS; distance <= MEASURE_BLOCKS; distance += MEASURE_STEP_BLOCKS) {
        // The run stops at the first step outside the biome, so a gap ends it even if the biome
        // resumes farther out.
        if (!biomeId.equals(sampler.sample(x + stepX * distance, y, z + stepZ * distance))) break;
        reached = distance;
      }
      return reached;
    }
  }
}
