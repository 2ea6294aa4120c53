/*
 * Unit checks of the pure blending rules, with no server involved: the weight curve, adaptive
 * narrowing of thin donors, the precomputed sample offsets, biome exclusion, the beach tests and
 * BeachGuard's boxes. Samplers are small lambdas, so each case has a known layout.
 */
package com.elsavik.biomeblender.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elsavik.biomeblender.config.BlenderConfig;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BlendRulesTest {
  private static final BlendSettings DEFAULT = BlendSettings.DEFAULT;

  @Test
  void weightIsFullToTheBalancedDistanceAndFadesToZeroAtTheOuterWidth() {
    assertEquals(1.0, AdaptiveBlend.weight(0, 1.0, DEFAULT));
    assertEquals(1.0, AdaptiveBlend.weight(48, 1.0, DEFAULT));
    // The defaults give balanced 48 and outer 80. At 64, t = (64 - 48) / 32 = 0.5, and the
    // smoothstep gives 1 - 0.25 × 2 = 0.5.
    double halfway = AdaptiveBlend.weight(64, 1.0, DEFAULT);
    assertEquals(0.5, halfway, 1e-9);
    assertTrue(AdaptiveBlend.weight(56, 1.0, DEFAULT) > halfway);
    assertEquals(0.0, AdaptiveBlend.weight(80, 1.0, DEFAULT));
    assertEquals(0.0, AdaptiveBlend.weight(120, 1.0, DEFAULT));
    // A scale of 0.5 makes balanced 24 and outer 40, so a distance of 40 already weighs zero.
    assertEquals(0.0, AdaptiveBlend.weight(40, 0.5, DEFAULT), "a scale shrinks both distances");
  }

  @Test
  void adaptiveSizingNarrowsOnlyNarrowDonors() {
    // A river 16 blocks wide along z, at 0 <= x < 16; plains elsewhere.
    Ecology.Sampler river = (x, y, z) -> x >= 0 && x < 16 ? "minecraft:river" : "minecraft:plains";
    var adaptive = new AdaptiveBlend.Context(river, DEFAULT);
    // Along x, the +x step reaches 16, which is plains, so that run is 0. The -x step reaches 0
    // (river) but not -8, so that run is 8. Across x is therefore 8 + 0 + 8 = 16, while across z
    // is 8 + 96 + 96. The scale is 16 / 96 ≈ 0.17.
    double narrow = adaptive.radiusScale(8, 64, 0, "minecraft:river");
    assertTrue(narrow > 0 && narrow < 0.5, "narrow donor: " + narrow);
    // From -40, the +x runs reach -32 to -8 and stop at 0 (river), giving 32; the -x run reaches
    // all 96. That gives 8 + 32 + 96 = 136, which clamps to 1.0.
    assertEquals(1.0, adaptive.radiusScale(-40, 64, 0, "minecraft:plains"), "wide donor");
    assertEquals(AdaptiveBlend.weight(30, narrow, DEFAULT), adaptive.donorWeight(30, 8, 64, 0, "minecraft:river"));
    var fixed = new AdaptiveBlend.Context(river, BlenderConfig.decode("{\"adaptiveSizing\": false}"));
    assertEquals(1.0, fixed.radiusScale(8, 64, 0, "minecraft:river"));
  }

  @Test
  void samplesLieOnTheWorldGridHeaviestFirstAndWithinTheOuterWidth() {
    // Phase (0, 0), and an off-grid position with negative z: floorMod maps 13 and -7 to phase (5,
    // 1).
    for (int[] position : new int[][] {{0, 0}, {13, -7}}) {
      List<BlendSamples.Offset> xFirst = new ArrayList<>();
      DEFAULT.samples().xFirst(position[0], position[1]).forEach(xFirst::add);
      List<BlendSamples.Offset> zFirst = new ArrayList<>();
      DEFAULT.samples().zFirst(position[0], position[1]).forEach(zFirst::add);
      assertEquals(xFirst.size(), zFirst.size());
      for (int i = 0; i < xFirst.size(); i++) {
        var offset = xFirst.get(i);
        // Each offset, added to the position, lands on a multiple of 8 in world coordinates.
        assertEquals(0, Math.floorMod(position[0] + offset.x(), 8));
        assertEquals(0, Math.floorMod(position[1] + offset.z(), 8));
        assertTrue(offset.distance() > 0 && offset.distance() < DEFAULT.outerWidth);
        assertEquals(AdaptiveBlend.weight(offset.distance(), 1.0, DEFAULT), offset.maximumWeight());
        if (i > 0) assertTrue(xFirst.get(i - 1).maximumWeight() >= offset.maximumWeight());
        // Both orders hold the same distances and differ only within ties, so the weights match
        // index by index.
        assertEquals(offset.maximumWeight(), zFirst.get(i).maximumWeight());
      }
    }
    // Ties: the four nearest points of a cell centre come x before z, or z before x.
    var x = DEFAULT.samples().xFirst(4, 4).iterator();
    var z = DEFAULT.samples().zFirst(4, 4).iterator();
    x.next();
    z.next();
    // At (4, 4), the four nearest points all lie hypot(4, 4) away. Sorting x first gives (-4, -4)
    // then (-4, 4); sorting z first gives (-4, -4) then (4, -4).
    assertEquals(new BlendSamples.Offset(-4, 4, Math.hypot(4, 4), 1.0), x.next());
    assertEquals(new BlendSamples.Offset(4, -4, Math.hypot(4, 4), 1.0), z.next());
  }

  @Test
  void exclusionsAndBeaches() {
    var settings = BlenderConfig.decode("{\"excludedBiomes\": [\"minecraft:desert\"]}");
    assertTrue(settings.excludes("minecraft:desert"));
    assertFalse(settings.excludes("minecraft:plains"));
    // A null biome ID is not excluded.
    assertFalse(settings.excludes(null));
    assertTrue(AdaptiveBlend.isBeach("minecraft:stony_shore"));
    assertFalse(AdaptiveBlend.isExcludedBeach("minecraft:stony_shore"));
    assertTrue(AdaptiveBlend.isExcludedBeach("minecraft:snowy_beach"));
    assertFalse(AdaptiveBlend.isBeach("minecraft:river"));
  }

  @Test
  void beachGuardRefusesBoxesTouchingAnExcludedBeachQuart() {
    // A beach quart column at quart x = 5 (blocks 20 to 23).
    var guard = new BeachGuard((x, y, z) -> x == 5 ? "minecraft:beach" : "minecraft:forest");
    // A box ending at x 19 stays in quart 4 (19 >> 2), but one ending at 20 reaches quart 5.
    assertTrue(guard.clearBox(0, 60, 0, 19, 70, 19));
    assertFalse(guard.clearBox(0, 60, 0, 20, 70, 19));
    // From root 16 the oak's box ends at 16 + 3 = 19, and from root 17 it ends at 20. The 2x2 mega
    // spruce adds one block, so it reaches 20 even from root 16.
    assertTrue(guard.clearTree(16, 64, 0, Ecology.TreeTemplate.OAK, 0));
    assertFalse(guard.clearTree(17, 64, 0, Ecology.TreeTemplate.OAK, 0), "the crown reaches the beach");
    assertFalse(guard.clearTree(16, 64, 0, Ecology.TreeTemplate.MEGA_SPRUCE, 0), "so does a 2x2 footprint's");
    // The box starts at max(minY, y - 1) = 0, so the negative-y quarts, where this sampler puts
    // the beach, are never sampled.
    assertTrue(new BeachGuard((x, y, z) -> y < 0 ? "minecraft:beach" : "minecraft:forest")
        .clearTree(0, 1, 0, Ecology.TreeTemplate.OAK, 0), "not below minY");
  }
}
