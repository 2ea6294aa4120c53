/*
 * Decides whether a block position gets snow, and how many layers, where cold and mild managed
 * climates meet. Offset samples of the opposite temperature are scored, and only the strongest one
 * whose straight corridor is supported sets a coldness ratio. A seeded cellular patch value is
 * then compared with that ratio, so snow edges break into irregular patches instead of a straight
 * line.
 */
package com.elsavik.biomeblender.core;

/** Shared cold/mild precipitation field. */
public final class SnowField {
  public static final int HALF_WIDTH_BLOCKS = 48;
  public static final int OUTER_WIDTH_BLOCKS = 80;
  public static final int SAMPLE_SPACING_BLOCKS = 8;

  private static final int SOURCE_RADIUS_BLOCKS = OUTER_WIDTH_BLOCKS;
  private static final int PATCH_SPACING_BLOCKS = 6;

  /**
   * Each stream constant is XORed into the seed, so the patch value and the two jitter offsets of
   * one cell come from different hash inputs.
   */
  private static final long PATCH_STREAM = 0x7AF41396BD8025E1L;
  private static final long JITTER_X_STREAM = 0x163C79DAB4E8052FL;
  private static final long JITTER_Z_STREAM = 0xAF694CB031D78E25L;

  public record Climate(boolean managed, boolean cold, String biomeId) {}

  @FunctionalInterface
  public interface Sampler {
    Climate sample(int x, int y, int z);
  }

  public record Plan(boolean transition, boolean snow, int layers, double coldness) {}

  private SnowField() {}

  /**
   * The adaptive context built here reports a biome id only for managed climates, and null for
   * null or unmanaged ones.
   */
  public static Plan plan(long seed, int x, int y, int z, Sampler sampler) {
    return plan(
        seed,
        x,
        y,
        z,
        sampler,
        new AdaptiveBlend.Context(
            (qx, qy, qz) -> {
              Climate climate = sampler.sample(qx, qy, qz);
              return climate != null && climate.managed() ? climate.biomeId() : null;
            }));
  }

  public static Plan plan(
      long seed, int x, int y, int z, Sampler sampler, AdaptiveBlend.Context adaptive) {
    var settings = adaptive.settings();
    Climate local = sampler.sample(x, y, z);
    // Unmanaged, disabled, excluded or excluded-beach positions keep their own temperature with no
    // transition.
    if (local == null
        || !local.managed()
        || !settings.enabled
        || settings.excludes(local.biomeId())
        || AdaptiveBlend.isExcludedBeach(local.biomeId())) {
      return nativePlan(local);
    }

    double foreignWeight = 0;
    for (var sample : settings.samples().zFirst(x, z)) {
      // Stops at the first sample whose maximum weight cannot beat the best donor so far. Only the
      // single strongest donor counts; weights are not summed.
      if (sample.maximumWeight() <= foreignWeight) break;
      int sx = x + sample.x(), sz = z + sample.z();
      Climate climate = sampler.sample(sx, y, sz);
      if (climate == null
          || !climate.managed()
          || climate.cold() == local.cold()
          || climate.biomeId() == null
          || settings.excludes(climate.biomeId())) continue;
      double weight = adaptive.donorWeight(sample.distance(), sx, y, sz, climate.biomeId());
      if (weight <= foreignWeight
          || !supportedCorridor(x, y, z, sx, sz, climate.biomeId(), sampler, settings)) continue;
      foreignWeight = weight;
    }

    if (foreignWeight <= 0) return nativePlan(local);
    // Coldness is the cold side's share of the total weight. A cold local with donor weight 1
    // gives 1/2, and a mild local with donor weight 0.5 gives 0.5/1.5, about 0.33.
    double coldness = local.cold() ? 1 / (1 + foreignWeight) : foreignWeight / (1 + foreignWeight);
    double patch = patchThreshold(seed, x, z);
    boolean snow = patch < coldness;
    // This factor is 1 at coldness 0.5 and falls to 0 at 0 or 1, so layers stack deepest
    // mid-transition.
    double transitionDepth = 4 * coldness * (1 - coldness);
    // With coldness 0.5 and patch 0.2, snow is chosen and layers = 1 + floor(3 × 1 × 0.8) = 3.
    // With patch 0 the result reaches 4, which the clamp cuts to 3.
    int layers = snow ? 1 + (int) Math.floor(3 * transitionDepth * (1 - patch)) : 0;
    return new Plan(true, snow, Math.clamp(layers, 0, 3), coldness);
  }

  /**
   * Tests interior points along the straight line to the donor, about four blocks apart; a
   * 20-block offset gives five steps and four tests. Any null, unmanaged or excluded point rejects
   * the donor. Beach points are allowed only toward a beach donor, and once one is met every later
   * point must also be beach.
   */
  private static boolean supportedCorridor(
      int x, int y, int z, int targetX, int targetZ, String targetBiomeId,
      Sampler sampler, BlendSettings settings) {
    int dx = targetX - x, dz = targetZ - z;
    int steps = Math.max(1, (int) Math.ceil(Math.hypot(dx, dz) / 4.0));
    boolean beachDonor = AdaptiveBlend.isBeach(targetBiomeId);
    boolean beachPath = false;
    for (int step = 1; step < steps; step++) {
      double t = (double) step / steps;
      Climate sample =
          sampler.sample((int) Math.round(x + dx * t), y, (int) Math.round(z + dz * t));
      if (sample == null
          || !sample.managed()
          || settings.excludes(sample.biomeId())) return false;
      if (AdaptiveBlend.isBeach(sample.biomeId())) {
        if (!beachDonor) return false;
        beachPath = true;
      } else if (beachPath) return false;
    }
    return true;
  }

  /**
   * A null climate counts as mild. A cold climate gets one layer and full coldness.
   */
  private static Plan nativePlan(Climate climate) {
    boolean cold = climate != null && climate.cold();
    return new Plan(false, cold, cold ? 1 : 0, cold ? 1 : 0);
  }

  /**
   * Places one jittered point per six-block cell, inside the middle 60 percent of the cell, and
   * searches the 3x3 neighbouring cells for the nearest point. It returns that cell's value in [0,
   * 1), which is shared by every position nearest the same point. For x = -1, floorDiv gives cell
   * -1.
   */
  private static double patchThreshold(long seed, int x, int z) {
    int cx = Math.floorDiv(x, PATCH_SPACING_BLOCKS);
    int cz = Math.floorDiv(z, PATCH_SPACING_BLOCKS);
    int bestX = cx, bestZ = cz;
    double bestDistance = Double.POSITIVE_INFINITY;
    for (int oz = -1; oz <= 1; oz++)
      for (int ox = -1; ox <= 1; ox++) {
        int px = cx + ox, pz = cz + oz;
        double dx = (px + 0.2 + 0.6 * random(seed ^ JITTER_X_STREAM, px, pz)) * PATCH_SPACING_BLOCKS - x;
        double dz = (pz + 0.2 + 0.6 * random(seed ^ JITTER_Z_STREAM, px, pz)) * PATCH_SPACING_BLOCKS - z;
        double distance = dx * dx + dz * dz;
        if (distance < bestDistance) {
          bestDistance = distance;
          bestX = px;
          bestZ = pz;
        }
      }
    return random(seed ^ PATCH_STREAM, bestX, bestZ);
  }

  /**
   * Mixes seed and cell with multiply and xor-shift steps, then scales the top 53 bits into [0,
   * 1).
   */
  private static double random(long seed, int x, int z) {
    var value = seed ^ (x * 0x9E3779B97F4A7C15L) ^ (z * 0xD1B54A32D192ED03L);
    value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
    value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
    value ^= value >>> 31;
    return (value >>> 11) * 0x1.0p-53;
  }
}
