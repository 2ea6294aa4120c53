/*
 * Chooses, per block position, whether the surface stays native or takes a neighbouring biome's
 * surface profile. A Catalog maps biome ids to profiles, and the local profile starts at weight 1.
 * Each other profile keeps the strongest weight among offset samples whose corridor back to the
 * position is supported. A seeded patch value, scaled by the weight total, then picks one profile
 * by walking them in enum order, so positions sharing a patch share a choice.
 */
package com.elsavik.biomeblender.core;

import java.util.EnumSet;

/** Chooses surface profiles across biome transitions. */
public final class SurfaceField {
  public static final int HALF_WIDTH_BLOCKS = 48;
  public static final int OUTER_WIDTH_BLOCKS = 80;
  private static final int SAMPLE_SPACING_BLOCKS = 8;
  private static final int CORRIDOR_SPACING_BLOCKS = 4;
  private static final int PATCH_SPACING_BLOCKS = 6;
  private static final long PATCH_STREAM = 0xDE8F74C120639AB5L;
  private static final long JITTER_X_STREAM = 0x5729C61DE43B80AFL;
  private static final long JITTER_Z_STREAM = 0xBA19E5047D36C28FL;
  /**
   * Cached once, since values() returns a new array on each call.
   */
  private static final Profile[] PROFILES = Profile.values();
  /**
   * Shared results: one for biomes absent from the catalog, one for mapped positions that do not
   * blend.
   */
  private static final Plan UNMANAGED = new Plan(false, false, null);
  private static final Plan NATIVE = new Plan(true, false, null);

  /** Distinct surface fill profiles. */
  public enum Profile {
    GRASS,
    SAND,
    RED_SAND,
    OLD_GROWTH,
    MYCELIUM,
    MUD,
    WINDSWEPT_SAVANNA,
    WOODED_BADLANDS,
    DIRT,
    DAPPLED_FOREST,
    WINDSWEPT_HILLS,
  }

  /** Resolves the biome identifier at a block position. */
  @FunctionalInterface
  public interface Sampler {
    String sample(int x, int y, int z);
  }

  /**
   * Immutable biome-to-profile lookup; a biome not in the map, or a null id, has no profile and is
   * unmanaged.
   */
  public static final class Catalog {
    private final java.util.Map<String, Profile> biomeProfiles;
    private final int profileCount;

    private Catalog(java.util.Map<String, Profile> biomeProfiles) {
      this.biomeProfiles = java.util.Map.copyOf(biomeProfiles);
      var profiles = EnumSet.noneOf(Profile.class);
      profiles.addAll(biomeProfiles.values());
      // Counts distinct profiles, so two biomes both mapped to SAND count once.
      profileCount = profiles.size();
    }

    public static Catalog from(java.util.Map<String, Profile> biomeProfiles) {
      return new Catalog(java.util.Objects.requireNonNull(biomeProfiles, "biomeProfiles"));
    }

    public int profileCount() {
      return profileCount;
    }

    private Profile profile(String biomeId) {
      return biomeId == null ? null : biomeProfiles.get(biomeId);
    }
  }

  /** Whether the position is managed, whether it lies in a transition, and the chosen donor profile, if any. */
  public record Plan(boolean managed, boolean transition, Profile donor) {}

  private SurfaceField() {}

  public static Plan plan(
      long seed,
      int x,
      int y,
      int z,
      Sampler sampler,
      Catalog catalog) {
    return plan(seed, x, y, z, sampler, catalog, new AdaptiveBlend.Context(sampler::sample));
  }

  public static Plan plan(
      long seed,
      int x,
      int y,
      int z,
      Sampler sampler,
      Catalog catalog,
      AdaptiveBlend.Context adaptive) {
    java.util.Objects.requireNonNull(sampler, "sampler");
    java.util.Objects.requireNonNull(catalog, "catalog");
    java.util.Objects.requireNonNull(adaptive, "adaptive");
    var settings = adaptive.settings();
    String localBiomeId = sampler.sample(x, y, z);
    Profile local = catalog.profile(localBiomeId);
    if (local == null) return UNMANAGED;
    // Disabled, ground-off, excluded and beach positions keep their native surface without
    // sampling neighbours.
    if (!settings.enabled
        || !settings.ground
        || settings.excludes(localBiomeId)
        || AdaptiveBlend.isBeach(localBiomeId)) return NATIVE;

    double[] weights = new double[PROFILES.length];
    weights[local.ordinal()] = 1.0;
    for (var sample : settings.samples().xFirst(x, z)) {
      if (sample.maximumWeight() <= 0.0) break;
      int sx = x + sample.x(), sz = z + sample.z();
      String biomeId = sampler.sample(sx, y, sz);
      if (settings.excludes(biomeId)) continue;
      Profile neighbor = catalog.profile(biomeId);
      if (neighbor == null || neighbor == local) continue;
      int profile = neighbor.ordinal();
      // Skips the costly donor weight and corridor check when this sample's ceiling cannot beat
      // the weight already held for its profile.
      if (sample.maximumWeight() <= weights[profile]) continue;
      double weight = adaptive.donorWeight(sample.distance(), sx, y, sz, biomeId);
      if (weight <= weights[profile]
          || !supportedCorridor(x, y, z, sx, sz, biomeId, sampler, catalog, settings))
        continue;
      weights[profile] = weight;
    }

    // Sum of all weights, including the local 1; a total of 1 means no donor was accepted.
    double total = 1;
    for (var profile : PROFILES) {
      if (profile != local) total += weights[profile.ordinal()];
    }
    if (total <= 1) return NATIVE;

    // Example: local grass at weight 1 and sand at 0.5 give a total of 1.5. A patch value of 0.8
    // scales to 1.2, which passes grass's running sum of 1 but stays under 1.5, so sand becomes
    // the donor. A patch value of 0.5 scales to 0.75, so grass is picked, the donor is null and
    // transition stays true.
    double chosen = patchThreshold(seed, x, z) * total;
    double accumulated = 0;
    for (var profile : PROFILES) {
      accumulated += weights[profile.ordinal()];
      if (chosen < accumulated)
        return new Plan(true, true, profile == local ? null : profile);
    }
    // Reached only if floating-point summation leaves chosen at or above the final running sum.
    return new Plan(true, true, null);
  }

  /**
   * Checks interior points about four blocks apart on the line to the donor, and each must be
   * non-excluded and mapped in the catalog. Beach points are allowed only toward a beach donor,
   * and once one is met every later point must be beach; this beach test runs before the catalog
   * test.
   */
  private static boolean supportedCorridor(
      int x,
      int y,
      int z,
      int targetX,
      int targetZ,
      String targetBiomeId,
      Sampler sampler,
      Catalog catalog,
      BlendSettings settings) {
    double dx = targetX - x, dz = targetZ - z;
    int steps =
        Math.max(1, (int) Math.ceil(Math.sqrt(dx * dx + dz * dz) / CORRIDOR_SPACING_BLOCKS));
    boolean beachPath = false;
    for (int step = 1; step < steps; step++) {
      double fraction = (double) step / steps;
      int sampleX = (int) Math.round(x + dx * fraction), sampleZ = (int) Math.round(z + dz * fraction);
      String biomeId = sampler.sample(sampleX, y, sampleZ);
      if (settings.excludes(biomeId)) return false;
      if (AdaptiveBlend.isBeach(biomeId)) {
        if (!AdaptiveBlend.isBeach(targetBiomeId)) return false;
        beachPath = true;
      } else if (beachPath) return false;
      if (catalog.profile(biomeId) == null) return false;
    }
    return true;
  }

  /**
   * Uses the same nearest-jittered-point patch scheme as the snow field, but with this class's own
   * stream constants.
   */
  private static double patchThreshold(long seed, int x, int z) {
    int cx = Math.floorDiv(x, PATCH_SPACING_BLOCKS), cz = Math.floorDiv(z, PATCH_SPACING_BLOCKS);
    int bestX = cx, bestZ = cz;
    double bestDistance = Double.POSITIVE_INFINITY;
    for (int oz = -1; oz <= 1; oz++)
      for (int ox = -1; ox <= 1; ox++) {
        int px = cx + ox, pz = cz + oz;
        double dx =
            (px + 0.2 + 0.6 * random(seed ^ JITTER_X_STREAM, px, pz)) * PATCH_SPACING_BLOCKS
                - x,
            dz =
                (pz + 0.2 + 0.6 * random(seed ^ JITTER_Z_STREAM, px, pz)) * PATCH_SPACING_BLOCKS
                    - z;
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
