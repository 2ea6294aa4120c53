package com.elsavik.biomeblender.core;

/** Keeps blended trees and plants off the beaches that keep their own look. */
public final class BeachGuard {
  /** Crown reach past a tree's footprint, and crown height above its root, in blocks. */
  private static final int CROWN_REACH_BLOCKS = 3;
  private static final int CROWN_HEIGHT_BLOCKS = 12;

  /** Samples the biome ID at quart (4-block) coordinates. */
  @FunctionalInterface
  public interface Sampler {
    String sample(int quartX, int quartY, int quartZ);
  }

  private final Sampler sampler;

  public BeachGuard(Sampler sampler) {
    this.sampler = sampler;
  }

  /** Whether a tree of the template rooted here stays clear of excluded beaches, not below minY. */
  public boolean clearTree(int x, int y, int z, Ecology.TreeTemplate template, int minY) {
    int far = template.footprint() - 1 + CROWN_REACH_BLOCKS;
    return clearBox(x - CROWN_REACH_BLOCKS, Math.max(minY, y - 1), z - CROWN_REACH_BLOCKS,
        x + far, y + CROWN_HEIGHT_BLOCKS, z + far);
  }

  /** Whether no quart touching the block box is an excluded beach. */
  public boolean clearBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    for (int qx = minX >> 2; qx <= maxX >> 2; qx++)
      for (int qz = minZ >> 2; qz <= maxZ >> 2; qz++)
        for (int qy = minY >> 2; qy <= maxY >> 2; qy++)
          if (AdaptiveBlend.isExcludedBeach(sampler.sample(qx, qy, qz))) return false;
    return true;
  }
}
