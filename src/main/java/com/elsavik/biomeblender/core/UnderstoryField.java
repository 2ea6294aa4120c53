/*
 * Weights biome feature palettes across transitions, so a placed feature can be scaled by how much
 * of each palette reaches a position. A Catalog groups biomes with identical feature sets into
 * numbered profiles and lists, per feature, the profiles that contain it. plan gathers the
 * strongest supported donor weight per profile and normalizes local and donor weights to sum to 1.
 * The resulting Plan answers featureWeight by summing the weights of the profiles that hold the
 * feature.
 */
package com.elsavik.biomeblender.core;

import java.util.List;

/** Weights biome feature palettes across biome transitions. */
public final class UnderstoryField {
  public static final int HALF_WIDTH_BLOCKS = 48;
  public static final int OUTER_WIDTH_BLOCKS = 80;
  private static final int SAMPLE_SPACING_BLOCKS = 8;
  private static final int CORRIDOR_SPACING_BLOCKS = 4;

  @FunctionalInterface
  public interface Sampler {
    String sample(int x, int y, int z);
  }

  public static final class Catalog {
    /**
     * Maps a biome id to a profile index; biomes with equal palettes share an index.
     */
    private final java.util.Map<String, Integer> biomeProfiles;
    /**
     * Maps a feature id to the ascending indices of the profiles whose palette contains it.
     */
    private final java.util.Map<String, int[]> featureProfiles;
    private final java.util.List<String> featureIds;
    /**
     * Holds one-hot plans, one per profile, returned whenever a position does not blend; these
     * instances and their weight arrays are shared across calls.
     */
    private final Plan[] nativePlans;
    private final Plan unmanaged;

    private Catalog(
        java.util.Map<String, Integer> biomeProfiles,
        java.util.Map<String, int[]> featureProfiles,
        java.util.List<String> featureIds,
        int profileCount) {
      this.biomeProfiles = java.util.Map.copyOf(biomeProfiles);
      this.featureProfiles = java.util.Map.copyOf(featureProfiles);
      this.featureIds = java.util.List.copyOf(featureIds);
      nativePlans = new Plan[profileCount];
      // The unmanaged plan has all-zero weights, and its managed flag is false, so every feature
      // weighs 0.
      unmanaged = new Plan(this, false, false, new double[profileCount]);
      for (int profile = 0; profile < profileCount; profile++) {
        var weights = new double[profileCount];
        weights[profile] = 1;
        nativePlans[profile] = new Plan(this, true, false, weights);
      }
    }

    public static Catalog from(java.util.Map<String, java.util.Set<String>> nativeMemberships) {
      java.util.Objects.requireNonNull(nativeMemberships, "nativeMemberships");
      var biomeProfiles = new java.util.HashMap<String, Integer>();
      var profilesByPalette = new java.util.HashMap<java.util.Set<String>, Integer>();
      var palettes = new java.util.ArrayList<java.util.Set<String>>();
      var featureIds = new java.util.TreeSet<String>();
      // A TreeMap visits biomes in sorted id order, so profile numbering does not depend on the
      // input map's iteration order.
      for (var entry : new java.util.TreeMap<>(nativeMemberships).entrySet()) {
        // The immutable copy keeps each palette key stable while it is used in the HashMap.
        java.util.Set<String> palette = java.util.Set.copyOf(entry.getValue());
        var profile = profilesByPalette.get(palette);
        if (profile == null) {
          profile = palettes.size();
          profilesByPalette.put(palette, profile);
          palettes.add(palette);
          featureIds.addAll(palette);
        }
        biomeProfiles.put(entry.getKey(), profile);
      }
      var profilesByFeature = new java.util.HashMap<String, int[]>();
      // Example: a→{f,g}, b→{g} and c→{f,g} give a and c profile 0 and b profile 1. The features
      // then map as f→[0] and g→[0,1].
      for (String feature : featureIds) {
        var profiles = new int[palettes.size()];
        int count = 0;
        for (int profile = 0; profile < palettes.size(); profile++)
          if (palettes.get(profile).contains(feature)) profiles[count++] = profile;
        profilesByFeature.put(feature, java.util.Arrays.copyOf(profiles, count));
      }
      return new Catalog(
          biomeProfiles, profilesByFeature, java.util.List.copyOf(featureIds), palettes.size());
    }

    public List<String> featureIds() {
      return featureIds;
    }

    public int profileCount() {
      // Equals the number of distinct palettes, since one native plan exists per profile.
      return nativePlans.length;
    }

    private int profile(String biomeId) {
      return biomeId == null ? -1 : biomeProfiles.getOrDefault(biomeId, -1);
    }
  }

  public static final class Plan {
    private final Catalog catalog;
    private final boolean managed;
    private final boolean transition;
    private final double[] weights;

    private Plan(Catalog catalog, boolean managed, boolean transition, double[] weights) {
      this.catalog = catalog;
      this.managed = managed;
      this.transition = transition;
      // The weights array is stored without copying, and native plans share theirs, so it must not
      // change after construction.
      this.weights = weights;
    }

    public boolean managed() {
      return managed;
    }

    public boolean transition() {
      return transition;
    }

    /** Returns the combined weight of the profiles whose palette contains the feature, clamped to [0, 1]. */
    public double featureWeight(String placedFeatureId) {
      if (!managed || placedFeatureId == null) return 0.0;
      var profiles = catalog.featureProfiles.get(placedFeatureId);
      if (profiles == null) return 0.0;
      double weight = 0.0;
      for (int profile : profiles) weight += weights[profile];
      // All weights are non-negative and a blended plan's weights sum to 1, so the clamp only
      // absorbs rounding.
      return Math.clamp(weight, 0.0, 1.0);
    }
  }

  private UnderstoryField() {}

  public static Plan plan(
      int x,
      int y,
      int z,
      Sampler sampler,
      Catalog catalog) {
    return plan(x, y, z, sampler, catalog, new AdaptiveBlend.Context(sampler::sample));
  }

  public static Plan plan(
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
    int local = catalog.profile(localBiomeId);
    // Biomes outside the catalog get the shared all-zero plan.
    if (local < 0) return catalog.unmanaged;
    if (!settings.enabled
        || !settings.plants
        || settings.excludes(localBiomeId)
        || AdaptiveBlend.isBeach(localBiomeId)) return catalog.nativePlans[local];

    var weights = new double[catalog.profileCount()];
    weights[local] = 1;
    for (var sample : settings.samples().xFirst(x, z)) {
      if (sample.maximumWeight() <= 0) break;
      int sx = x + sample.x(), sz = z + sample.z();
      String biomeId = sampler.sample(sx, y, sz);
      if (settings.excludes(biomeId)) continue;
      int neighbor = catalog.profile(biomeId);
      if (neighbor < 0 || neighbor == local) continue;
      // Skips the costly donor weight and corridor check when this sample's ceiling cannot beat
      // the weight already held for its profile.
      if (sample.maximumWeight() <= weights[neighbor]) continue;
      double weight = adaptive.donorWeight(sample.distance(), sx, y, sz, biomeId);
      if (weight <= weights[neighbor]
          || !supportedCorridor(x, y, z, sx, sz, biomeId, sampler, catalog, settings)) continue;
      weights[neighbor] = weight;
    }

    double total = 1;
    boolean transition = false;
    // Only donors with positive weight mark a transition; the total starts with the local 1.
    for (int profile = 0; profile < weights.length; profile++) {
      if (profile == local || weights[profile] <= 0.0) continue;
      transition = true;
      total += weights[profile];
    }
    if (!transition) return catalog.nativePlans[local];
    // Example: a local weight of 1 and one donor at 0.5 give a total of 1.5, so the weights become
    // about 0.67 and 0.33. A feature in both palettes then weighs 1, and one only in the local
    // palette about 0.67.
    for (int profile = 0; profile < weights.length; profile++) weights[profile] /= total;
    return new Plan(catalog, true, true, weights);
  }

  /**
   * Checks interior points about four blocks apart on the line to the donor, and each must be
   * non-excluded and mapped in the catalog. Beach points are allowed only toward a beach donor,
   * and once one is met every later point must be beach.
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
    int steps = Math.max(1, (int) Math.ceil(Math.sqrt(dx * dx + dz * dz) / CORRIDOR_SPACING_BLOCKS));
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
      if (catalog.profile(biomeId) < 0) return false;
    }
    return true;
  }
}
