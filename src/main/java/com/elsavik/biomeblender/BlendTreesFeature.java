/*
 * Places trees for Overworld surfaces chunk-wide and single Nether or End growths at one position.
 * Placement is deterministic from the world seed and coordinate hashes. Each call first resolves
 * the tree templates the registry can supply, and only those count as supported. For each spot,
 * biome samples feed Ecology.plan. The plan's trees-per-chunk budget sets the chance of placing,
 * and it picks a template. Footprint, root-block and beach checks must pass before the configured
 * feature runs with its own seeded random.
 */
package com.elsavik.biomeblender;

import com.elsavik.biomeblender.core.AdaptiveBlend;
import com.elsavik.biomeblender.core.BeachGuard;
import com.elsavik.biomeblender.core.Ecology;
import com.elsavik.biomeblender.surface.SurfacePlatform;
import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.material.FluidState;

/** Hybrid-grid tree budget and template selector for every vanilla domain. */
public final class BlendTreesFeature implements Feature {
  /**
   * Value key for the biome cache; record equality makes identical coordinates share one entry.
   */
  private record SampleKey(int x, int y, int z) { }

  /**
   * Extra block tag accepted as tree soil alongside the dirt tag.
   */
  private static final TagKey<Block> OVERWORLD_SOIL = TagKey.create(
      Registries.BLOCK, Identifier.parse("minecraft:substrate_overworld"));

  public static final MapCodec<BlendTreesFeature> CODEC =
      MapCodec.unit(BlendTreesFeature::new);

  @Override public MapCodec<BlendTreesFeature> codec() { return CODEC; }

  @Override
  public boolean place(WorldGenLevel level, ChunkGenerator generator,
      RandomSource random, BlockPos pos) {
    return placeSurface(level, generator, pos);
  }

  /**
   * Builds a per-call biome sampler over the generator's noise biome source. It memoizes lookups
   * by exact coordinate.
   */
  private static Ecology.Sampler sampler(WorldGenLevel level,
      ChunkGenerator generator) {
    BiomeManager manager = level.getBiomeManager()
        .withDifferentSource(SurfacePlatform.source(level, generator));
    Map<SampleKey, String> cache = new HashMap<>();
    // HashMap.computeIfAbsent stores nothing when the function returns null, so coordinates whose
    // biome has no key are looked up again on every call.
    return (x, y, z) -> cache.computeIfAbsent(new SampleKey(x, y, z), key ->
        manager.getBiome(new BlockPos(key.x(), key.y(), key.z()))
            .unwrapKey().map(biome -> biome.identifier().toString()).orElse(null));
  }

  /**
   * Resolves every TreeTemplate to its configured feature in this level's registry. Templates
   * whose id has no entry are left out, which also removes them from planning through
   * supportedTemplate.
   */
  private static Map<Ecology.TreeTemplate, Feature> templates(
      WorldGenLevel level) {
    Map<Ecology.TreeTemplate, Feature> resolved =
        new EnumMap<>(Ecology.TreeTemplate.class);
    for (Ecology.TreeTemplate template : Ecology.TreeTemplate.values()) {
      ResourceKey<Feature> key = ResourceKey.create(Registries.FEATURE,
          Identifier.parse(template.configuredFeatureId()));
      Feature feature = level.registryAccess().lookupOrThrow(Registries.FEATURE)
          .getValue(key);
      if (feature != null) resolved.put(template, feature);
    }
    return resolved;
  }

  /**
   * Runs a 4×4 grid of 4-block cells over the 16-block chunk containing origin. Each cell has one
   * anchor site, plus up to three extra sites when the anchor's budget exceeds 16 trees. Returns
   * true if any configured feature placed.
   */
  private static boolean placeSurface(WorldGenLevel level,
      ChunkGenerator generator, BlockPos origin) {
    long seed = level.getSeed();
    // Floor division keeps negative coordinates aligned: x = -5 gives minX = -16, not 0.
    int minX = Math.floorDiv(origin.getX(), 16) * 16;
    int minZ = Math.floorDiv(origin.getZ(), 16) * 16;
    Ecology.Sampler sampler = sampler(level, generator);
    AdaptiveBlend.Context adaptive = new AdaptiveBlend.Context(sampler::sample);
    BiomeManager.NoiseBiomeSource source = SurfacePlatform.source(level, generator);
    BeachGuard beach = new BeachGuard((x, y, z) ->
        SurfacePlatform.biomeId(source.getNoiseBiome(x, y, z)));
    Map<Ecology.TreeTemplate, Feature> templates = templates(level);
    Predicate<Ecology.TreeTemplate> supportedTemplate = templates::containsKey;
    boolean placed = false;
    for (int dx = 0; dx < 4; dx++) {
      for (int dz = 0; dz < 4; dz++) {
        // Cell indices, not chunk indices: minX = -16 gives floorDiv = -4, so dx 0..3 covers cells
        // -4..-1. These indices key every random draw below.
        int chunkX = Math.floorDiv(minX, 4) + dx;
        int chunkZ = Math.floorDiv(minZ, 4) + dz;
        // For a unit draw below 1, the anchor offset within the cell is 0..3 on each axis.
        int ax = (int) (4.0 * Ecology.randomUnit(seed, chunkX, 0, chunkZ,
            Ecology.CANDIDATE_X_STREAM));
        int az = (int) (4.0 * Ecology.randomUnit(seed, chunkX, 0, chunkZ,
            Ecology.CANDIDATE_Z_STREAM));
        // Names the 2×2 quarter of the cell holding the anchor; ax = 3, az = 1 gives 1 + 2·0 = 1.
        int quadrant = ax / 2 + 2 * (az / 2);
        double macroBudget = 0.0;
        // macroBudget is set only once site 0 reaches planning. If site 0 is skipped earlier, it
        // stays 0 and the extra sites never run.
        for (int site = 0; site < 4; site++) {
          // Extra sites only run when the first site's budget exceeds 16 trees.
          if (site > 0 && macroBudget <= 16.0) break;
          // Extra sites rotate into the other quarters; with quadrant 1, site 1 uses cluster 2,
          // giving x offsets 0..1 and z offsets 2..3.
          int cluster = (quadrant + site) & 3;
          int clusterX = site == 0 ? ax : (cluster & 1) * 2
              + (int) (2.0 * Ecology.randomUnit(seed, chunkX, site, chunkZ,
                  Ecology.CANDIDATE_X_STREAM));
          int clusterZ = site == 0 ? az : (cluster >> 1) * 2
              + (int) (2.0 * Ecology.randomUnit(seed, chunkX, site, chunkZ,
                  Ecology.CANDIDATE_Z_STREAM));
          int worldX = minX + dx * 4 + clusterX;
          int worldZ = minZ + dz * 4 + clusterZ;
          // The leaf-ignoring heightmap gives the first open block above ground, so existing
          // canopies do not lift the root.
          int worldY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
              worldX, worldZ);
          BlockPos rootPos = new BlockPos(worldX, worldY, worldZ);
          String localBiome = biomeAt(level, rootPos);
          if (Ecology.domain(localBiome) != Ecology.Domain.SURFACE
              || !Ecology.supported(localBiome, supportedTemplate)) continue;
          // In a grove or on powder snow the root is moved below the snow. The biome is then
          // re-read at the new Y, since it can differ vertically.
          if ("minecraft:grove".equals(localBiome)
              || level.getBlockState(rootPos).is(Blocks.POWDER_SNOW)) {
            rootPos = snowRoot(level, worldX, worldZ);
            if (rootPos == null) continue;
            localBiome = biomeAt(level, rootPos);
            if (Ecology.domain(localBiome) != Ecology.Domain.SURFACE
                || !Ecology.supported(localBiome, supportedTemplate)) continue;
          }
          Ecology.Plan plan = Ecology.plan(seed, worldX, rootPos.getY(), worldZ,
              sampler, supportedTemplate, adaptive);
          // Recorded before the vegetation check, so a barren anchor still decides whether extra
          // sites run.
          if (site == 0) macroBudget = plan.treesPerChunk();
          if (plan.domain() != Ecology.Domain.SURFACE
              || !plan.hasVegetation()) continue;
          // The anchor's chance is trees/16. Each extra site's chance is the excess over 16,
          // divided by 48. At 40 trees the anchor always passes and each extra site has a 0.5
          // chance.
          double baseTarget = site == 0 ? Math.min(1.0,
              plan.treesPerChunk() / 16.0) : Math.min(1.0,
              Math.max(0.0, plan.treesPerChunk() - 16.0) / 48.0);
          if (Ecology.randomUnit(seed, chunkX, site, chunkZ,
              Ecology.DENSITY_STREAM) >= baseTarget) continue;
          // Four draws from separate streams keyed on cell and site make the species and template
          // choice repeatable for a given seed.
          Ecology.TreeTemplate template = plan.selectTemplate(
              Ecology.randomUnit(seed, chunkX, site, chunkZ,
                  Ecology.SPECIES_STREAM),
              Ecology.randomUnit(seed, chunkX, site, chunkZ,
                  Ecology.TEMPLATE_STREAM), localBiome, Ecology.randomUnit(seed,
                  chunkX, site, chunkZ, Ecology.DECORATION_STREAM));
          if (template == null) continue;
          Feature configured = templates.get(template);
          if (configured == null) continue;
          // Wet-rooted templates need shallow water: the gap from ocean floor to surface may be at
          // most 2 for swamp or 5 for mangrove. With a floor at 60 and a surface at 63, swamp is
          // rejected and mangrove roots at Y 60.
          if (template.rootType() == Ecology.RootType.SWAMP
              || template.rootType() == Ecology.RootType.MANGROVE) {
            int bottom = level.getHeight(Heightmap.Types.OCEAN_FLOOR,
                worldX, worldZ);
            int top = level.getHeight(Heightmap.Types.WORLD_SURFACE,
                worldX, worldZ);
            int depth = template.rootType() == Ecology.RootType.SWAMP ? 2 : 5;
            if (top - bottom > depth) continue;
            rootPos = new BlockPos(worldX, bottom, worldZ);
            String submergedBiome = biomeAt(level, rootPos);
            if (Ecology.domain(submergedBiome) != Ecology.Domain.SURFACE
                || !Ecology.supported(submergedBiome, supportedTemplate)) continue;
          }
          if (!eligibleFootprint(level, rootPos, template)) continue;
          if (!beach.clearTree(rootPos.getX(), rootPos.getY(), rootPos.getZ(),
              template, level.getMinY())) continue;
          // The feature gets its own random seeded from a salted coordinate hash. Tree shape is
          // therefore repeatable per cell and site, independent of the incoming random.
          RandomSource featureRandom = RandomSource.create(
              Ecology.coordinateHash(seed, chunkX, site, chunkZ,
                  Ecology.TEMPLATE_STREAM ^ 0x567abc91L));
          placed |= configured.place(level, generator, featureRandom,
              rootPos);
        }
      }
    }
    return placed;
  }

  /**
   * Decides one Nether or End growth at pos. It returns false at the first failed check. The
   * root-block test runs before any template resolution or biome sampling.
   */
  public static boolean placeSingle(WorldGenLevel level,
      ChunkGenerator generator, BlockPos pos, Ecology.Domain domain,
      double nativeBudget) {
    // Surface calls skip this root test; only Nether and End domains require their root type here.
    if (domain == Ecology.Domain.NETHER
            && !eligibleRoot(level, pos, Ecology.RootType.NETHER_FUNGUS)
        || domain == Ecology.Domain.END
            && !eligibleRoot(level, pos, Ecology.RootType.END_CHORUS)) {
      return false;
    }
    Map<Ecology.TreeTemplate, Feature> templates = templates(level);
    Predicate<Ecology.TreeTemplate> supportedTemplate = templates::containsKey;
    String localBiome = biomeAt(level, pos);
    if (Ecology.domain(localBiome) != domain
        || !Ecology.supported(localBiome, supportedTemplate)) return false;
    long seed = level.getSeed();
    int x = pos.getX();
    int y = pos.getY();
    int z = pos.getZ();
    Ecology.Sampler sampler = sampler(level, generator);
    AdaptiveBlend.Context adaptive = new AdaptiveBlend.Context(sampler::sample);
    Ecology.Plan plan = Ecology.plan(seed, x, y, z, sampler,
        supportedTemplate, adaptive);
    if (plan.domain() != domain || !plan.hasVegetation()) return false;
    // A distinct salt per domain is XORed into every stream, so Nether and End draws do not
    // coincide with each other or with the surface draws.
    long salt = domain == Ecology.Domain.NETHER ? 22031276475503180L
        : 76202455025743L;
    // Placement chance is min(1, treesPerChunk / nativeBudget); a draw at or above it rejects.
    if (Ecology.randomUnit(seed, x, y, z, Ecology.DENSITY_STREAM ^ salt)
        >= Math.min(1.0, plan.treesPerChunk() / nativeBudget)) {
      return false;
    }
    Ecology.TreeTemplate template = plan.selectTemplate(
        Ecology.randomUnit(seed, x, y, z, Ecology.SPECIES_STREAM ^ salt),
        Ecology.randomUnit(seed, x, y, z, Ecology.TEMPLATE_STREAM ^ salt),
        localBiome, Ecology.randomUnit(seed, x, y, z, Ecology.DECORATION_STREAM ^ salt));
    if (template == null) return false;
    // A fungus on the opposite nylium is swapped to its dedicated cross-nylium template, which
    // must also resolve and pass the footprint check.
    BlockState ground = level.getBlockState(pos.below());
    if (template == Ecology.TreeTemplate.CRIMSON_FUNGUS
        && ground.is(Blocks.WARPED_NYLIUM)) {
      template = Ecology.TreeTemplate.CRIMSON_ON_WARPED_NYLIUM;
    } else if (template == Ecology.TreeTemplate.WARPED_FUNGUS
        && ground.is(Blocks.CRIMSON_NYLIUM)) {
      template = Ecology.TreeTemplate.WARPED_ON_CRIMSON_NYLIUM;
    }
    Feature configured = templates.get(template);
    if (configured == null || !eligibleFootprint(level, pos, template)) return false;
    RandomSource featureRandom = RandomSource.create(
        Ecology.coordinateHash(seed, x, y, z,
            Ecology.TEMPLATE_STREAM ^ salt ^ 0x567abc91L));
    return configured.place(level, generator, featureRandom, pos);
  }

  /**
   * Returns the biome's id string, or null when the holder has no registry key.
   */
  private static String biomeAt(WorldGenLevel level, BlockPos pos) {
    return level.getBiome(pos).unwrapKey()
        .map(key -> key.identifier().toString()).orElse(null);
  }

  /**
   * Starts at the ocean-floor height and climbs through at most 8 powder-snow blocks. Three snow
   * blocks put the root 3 above the start. Returns null if snow remains after 8 steps or the climb
   * leaves build height.
   */
  private static BlockPos snowRoot(WorldGenLevel level, int x, int z) {
    BlockPos cursor = new BlockPos(x, level.getHeight(
        Heightmap.Types.OCEAN_FLOOR, x, z), z);
    // Climb through at most 8 blocks of powder snow.
    for (int climbed = 0; climbed < 8 && !level.isOutsideBuildHeight(cursor)
        && level.getBlockState(cursor).is(Blocks.POWDER_SNOW);
        cursor = cursor.above(), climbed++) {
    }
    return level.isOutsideBuildHeight(cursor)
        || level.getBlockState(cursor).is(Blocks.POWDER_SNOW) ? null
        : cursor;
  }

  /**
   * Checks a footprint×footprint square extending toward +x and +z from root; a footprint of 2
   * tests 4 columns. Any excluded beach biome or ineligible root rejects the whole tree.
   */
  private static boolean eligibleFootprint(WorldGenLevel level, BlockPos root,
      Ecology.TreeTemplate template) {
    for (int dx = 0; dx < template.footprint(); dx++) {
      for (int dz = 0; dz < template.footprint(); dz++) {
        BlockPos base = root.offset(dx, 0, dz);
        if (AdaptiveBlend.isExcludedBeach(biomeAt(level, base))
            || !eligibleRoot(level, base, template.rootType())) return false;
      }
    }
    return true;
  }

  /**
   * Tests one column's root block and the block below it for the given root type.
   */
  private static boolean eligibleRoot(WorldGenLevel level, BlockPos pos,
      Ecology.RootType rootType) {
    FluidState fluid = level.getFluidState(pos);
    boolean wetRoot = rootType == Ecology.RootType.SWAMP
        || rootType == Ecology.RootType.MANGROVE;
    // Any fluid rejects a dry root; wet roots accept only water.
    if (!fluid.isEmpty() && (!wetRoot || !fluid.is(FluidTags.WATER))) return false;
    BlockState root = level.getBlockState(pos);
    BlockState ground = level.getBlockState(pos.below());
    // Fungus checks only the ground: either nylium passes, whatever the root block is.
    if (rootType == Ecology.RootType.NETHER_FUNGUS) {
      return ground.is(Blocks.CRIMSON_NYLIUM) || ground.is(Blocks.WARPED_NYLIUM);
    }
    if (rootType == Ecology.RootType.END_CHORUS) {
      return root.isAir() && ground.is(Blocks.END_STONE);
    }
    // Overworld roots must be open: air, a snow layer, something trees replace, or water for wet
    // roots.
    if (!root.isAir() && !root.is(Blocks.SNOW)
        && !root.is(BlockTags.REPLACEABLE_BY_TREES)
        && (!wetRoot || !root.is(Blocks.WATER))) return false;
    // Snow or powder-snow ground is the only soil for grove roots, and extra soil for other dry
    // roots.
    boolean cold = ground.is(Blocks.SNOW_BLOCK) || ground.is(Blocks.POWDER_SNOW);
    if (rootType == Ecology.RootType.GROVE) return cold;
    boolean soil = ground.is(BlockTags.DIRT)
        || ground.is(OVERWORLD_SOIL) || ground.is(Blocks.PODZOL)
        || ground.is(Blocks.MYCELIUM) || ground.is(Blocks.FARMLAND)
        || (rootType == Ecology.RootType.MANGROVE && ground.is(Blocks.CLAY))
        || (!wetRoot && cold);
    // Mud and muddy mangrove roots are rejected for dry roots even when another soil test matched.
    return soil && (wetRoot || (!ground.is(Blocks.MUD)
        && !ground.is(Blocks.MUDDY_MANGROVE_ROOTS)));
  }
}
