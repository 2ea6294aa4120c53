/*
 * Tests the tree plan that Ecology.plan makes on a forest–taiga or meadow–forest border drawn by a
 * lambda sampler, with the settings for each case decoded from a JSON string.
 */
package com.elsavik.biomeblender.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elsavik.biomeblender.config.BlenderConfig;

import org.junit.jupiter.api.Test;

class EcologyTest {
  /** Forest west of x = 0, taiga east of it. */
  private static final Ecology.Sampler BORDER =
      (x, y, z) -> x < 0 ? "minecraft:forest" : "minecraft:taiga";

  /**
   * Samples at (x, 64, 0) and lets every tree template through. It builds the blend context from
   * the same sampler, so the plan and the context see one border.
   */
  private static Ecology.Plan plan(int x, String settings, Ecology.Sampler sampler) {
    return Ecology.plan(1, x, 64, 0, sampler, template -> true,
        new AdaptiveBlend.Context(sampler, BlenderConfig.decode(settings)));
  }

  @Test
  void forestNearTaigaBlendsBothFamiliesAndFarAwayStaysNative() {
    var near = plan(-12, "{}", BORDER);
    assertTrue(near.transition());
    assertTrue(near.oak() > 0 && near.spruce() > 0, "oak " + near.oak() + ", spruce " + near.spruce());
    var far = plan(-200, "{}", BORDER);
    assertFalse(far.transition());
    assertEquals(0.0, far.spruce());
  }

  @Test
  void treesOffOrAnExcludedBiomeKeepTheNativePlan() {
    assertFalse(plan(-12, "{\"trees\": false}", BORDER).transition());
    assertFalse(plan(-12, "{\"excludedBiomes\": [\"minecraft:forest\"]}", BORDER).transition());
    // Excluding the donor taiga must also leave a spruce share of 0, not just end the transition.
    var excludedDonor = plan(-12, "{\"excludedBiomes\": [\"minecraft:taiga\"]}", BORDER);
    assertFalse(excludedDonor.transition());
    assertEquals(0.0, excludedDonor.spruce());
  }

  @Test
  void meadowTreesKeepTheirBeesOnlyWithinTheMeadowsShare() {
    Ecology.Sampler meadow = (x, y, z) -> x < 0 ? "minecraft:meadow" : "minecraft:forest";
    var blended = plan(-12, "{}", meadow);
    // Near the border, a fourth argument of 0 keeps the bees and 0.5 drops them. At 200 blocks in,
    // even 0.9999 keeps them.
    assertEquals(Ecology.TreeTemplate.MEADOW, blended.selectTemplate(0.9999, 0.5, "minecraft:meadow", 0.0));
    assertEquals(Ecology.TreeTemplate.MEADOW_NO_BEES,
        blended.selectTemplate(0.9999, 0.5, "minecraft:meadow", 0.5));
    assertEquals(Ecology.TreeTemplate.MEADOW,
        plan(-200, "{}", meadow).selectTemplate(0.5, 0.5, "minecraft:meadow", 0.9999));
  }
}
