package com.elsavik.biomeblender.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Donor sample offsets within the outer width, on the world-aligned 8-block grid, so nearby
 * positions sample the same points. Offsets come in descending maximum weight.
 */
public final class BlendSamples {
  private static final int SAMPLE_SPACING_BLOCKS = 8;

  private final List<List<Offset>> xFirst = new ArrayList<>();
  private final List<List<Offset>> zFirst = new ArrayList<>();

  /** A donor offset, its distance and the highest weight a donor there can reach. */
  public record Offset(int x, int z, double distance, double maximumWeight) {}

  BlendSamples(BlendSettings settings) {
    int reach = settings.outerWidth / SAMPLE_SPACING_BLOCKS * SAMPLE_SPACING_BLOCKS + SAMPLE_SPACING_BLOCKS;
    for (int phaseZ = 0; phaseZ < SAMPLE_SPACING_BLOCKS; phaseZ++)
      for (int phaseX = 0; phaseX < SAMPLE_SPACING_BLOCKS; phaseX++) {
        var offsets = new ArrayList<Offset>();
        for (int dz = -phaseZ - reach; dz <= reach; dz += SAMPLE_SPACING_BLOCKS)
          for (int dx = -phaseX - reach; dx <= reach; dx += SAMPLE_SPACING_BLOCKS) {
            double distance = Math.hypot(dx, dz);
            if (distance > 0 && distance < settings.outerWidth)
              offsets.add(new Offset(dx, dz, distance, AdaptiveBlend.weight(distance, 1.0, settings)));
          }
        // The weight never rises with distance, so nearest first is heaviest first.
        Comparator<Offset> nearest = Comparator.comparingDouble(Offset::distance);
        offsets.sort(nearest.thenComparingInt(Offset::x).thenComparingInt(Offset::z));
        xFirst.add(List.copyOf(offsets));
        offsets.sort(nearest.thenComparingInt(Offset::z).thenComparingInt(Offset::x));
        zFirst.add(List.copyOf(offsets));
      }
  }

  /** Offsets from (x, z), ties broken along x first. */
  public Iterable<Offset> xFirst(int x, int z) {
    return xFirst.get(phase(x, z));
  }

  /** Offsets from (x, z), ties broken along z first. */
  public Iterable<Offset> zFirst(int x, int z) {
    return zFirst.get(phase(x, z));
  }

  private static int phase(int x, int z) {
    return Math.floorMod(z, SAMPLE_SPACING_BLOCKS) * SAMPLE_SPACING_BLOCKS
        + Math.floorMod(x, SAMPLE_SPACING_BLOCKS);
  }
}
