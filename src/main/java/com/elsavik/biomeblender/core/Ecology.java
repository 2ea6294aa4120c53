/*
 * Maps biome IDs to per-biome tree profiles and blends the palettes and densities of nearby
 * same-domain biomes into a Plan for one position. plan first drops every profile whose palette
 * the availability predicate rejects, then reads the local biome. It walks the sample offsets and
 * keeps, for each neighbouring profile, the highest donor weight whose straight path passes
 * supportedCorridor. It then averages the weighted palettes and tree densities.
 * Plan.selectTemplate turns unit values into a concrete template, remapped for the biome where the
 * tree actually stands, and randomUnit and coordinateHash supply those deterministic
 * per-coordinate values from a seed and a stream salt.
 */
package com.elsavik.biomeblender.core;

import java.util.Objects;
import java.util.function.Predicate;

/** Immutable, ID-based tree-domain data model and deterministic ecology hashes. */
public final class Ecology {
    public static final int OUTER_WIDTH_BLOCKS = 80;

    public static final int HALF_WIDTH_BLOCKS = 48;

    public static final int SAMPLE_SPACING_BLOCKS = 8;

    /**
     * supportedCorridor samples the straight path to a donor at about this spacing: a donor 10
     * blocks away gives (10 + 3) / 4 = 3 steps, so 2 interior samples.
     */
    public static final int BARRIER_SAMPLE_SPACING_BLOCKS = 4;

    /**
     * Stream salts: coordinateHash mixes the stream into the seed before any coordinate, so
     * different salts give unrelated values at the same coordinate and seed.
     */
    public static final long CANDIDATE_X_STREAM = 2611923443488327891L;

    public static final long CANDIDATE_Z_STREAM = 1376283091369227076L;

    public static final long DENSITY_STREAM = -6626703657320631856L;

    public static final long SPECIES_STREAM = 589684135938649225L;

    public static final long TEMPLATE_STREAM = 4983270260364809079L;

    public static final long DECORATION_STREAM = -4732044268327596948L;

    /** Revision of the tree-domain generator. */
    public static final int GENERATOR_REVISION = 4;

    /**
     * plan blends only profiles whose domain equals the local one, and a CAVE or VOID local always
     * gets its native plan.
     */
    public enum Domain { SURFACE, NETHER, END, CAVE, VOID }

    /** Terrain-validity class; kept separate from visual family/template choice. */
    public enum RootType { DRY, SWAMP, MANGROVE, GROVE, NETHER_FUNGUS, END_CHORUS }

    /** Visual family, ordered for deterministic cumulative selection. */
    public enum TreeFamily {
        /**
         * Declaration order matters: selectFamily walks the families in this order, subtracting
         * weights, so reordering changes which family a given species value picks.
         */
        OAK, BIRCH, SPRUCE, ACACIA, DARK_OAK, JUNGLE, CHERRY, SWAMP_OAK, MANGROVE,
        PALE_OAK, MEADOW, WINDSWEPT_FOREST, MUSHROOM, DAPPLED_FOREST, CRIMSON_FUNGUS,
        WARPED_FUNGUS, CHORUS
    }

    /** Tree templates in stable blend-selection order. */
    public enum TreeTemplate {
        /**
         * Every palette and weight array is indexed by ordinal, and the non-legacy selection walks
         * templates in this order within a family, so inserting or reordering entries changes
         * results for the same inputs.
         */
        OAK("oak", 1, RootType.DRY, TreeFamily.OAK),
        FANCY_OAK("fancy_oak", 1, RootType.DRY, TreeFamily.OAK),
        BIRCH("birch", 1, RootType.DRY, TreeFamily.BIRCH),
        TALL_BIRCH("super_birch_bees_0002", 1, RootType.DRY, TreeFamily.BIRCH),
        SPRUCE("spruce", 1, RootType.DRY, TreeFamily.SPRUCE),
        PINE("pine", 1, RootType.DRY, TreeFamily.SPRUCE),
        MEGA_PINE("mega_pine", 2, RootType.DRY, TreeFamily.SPRUCE),
        MEGA_SPRUCE("mega_spruce", 2, RootType.DRY, TreeFamily.SPRUCE),
        SAVANNA("trees_savanna", 1, RootType.DRY, TreeFamily.ACACIA),
        DARK_FOREST("dark_forest_vegetation", 1, RootType.DRY, TreeFamily.DARK_OAK),
        JUNGLE("trees_jungle", 1, RootType.DRY, TreeFamily.JUNGLE),
        SPARSE_JUNGLE("trees_sparse_jungle", 1, RootType.DRY, TreeFamily.JUNGLE),
        BAMBOO_JUNGLE("bamboo_vegetation", 1, RootType.DRY, TreeFamily.JUNGLE),
        CHERRY("cherry_bees_005", 1, RootType.DRY, TreeFamily.CHERRY),
        SWAMP_OAK("swamp_oak", 1, RootType.SWAMP, TreeFamily.SWAMP_OAK),
        MANGROVE("mangrove_vegetation", 1, RootType.MANGROVE, TreeFamily.MANGROVE),
        MEADOW("meadow_trees", 1, RootType.DRY, TreeFamily.MEADOW),
        /**
         * No profile palette contains this entry; selectTemplate reaches it only through the
         * meadow bees cut-off, and paletteAvailable requires it wherever MEADOW is used.
         */
        MEADOW_NO_BEES("biomeblender:meadow_trees_without_bees", 1, RootType.DRY, TreeFamily.MEADOW),
        WINDSWEPT_FOREST("trees_windswept_hills", 1, RootType.DRY,
                TreeFamily.WINDSWEPT_FOREST),
        PALE_GARDEN("pale_garden_vegetation", 2, RootType.DRY, TreeFamily.PALE_OAK),
        PALE_OAK_BONEMEAL("pale_oak_bonemeal", 2, RootType.DRY, TreeFamily.PALE_OAK),
        GROVE("trees_grove", 1, RootType.GROVE, TreeFamily.SPRUCE),
        /**
         * forBiome returns this for GROVE outside minecraft:grove; its root type is DRY, unlike
         * GROVE.
         */
        GROVE_PORTABLE("biomeblender:grove_trees_without_snow_filter", 1, RootType.DRY,
                TreeFamily.SPRUCE),
        SNOWY("trees_snowy", 1, RootType.DRY, TreeFamily.SPRUCE),
        WATER_TREES("trees_water", 1, RootType.DRY, TreeFamily.OAK),
        MUSHROOM_ISLAND("mushroom_island_vegetation", 1, RootType.DRY,
                TreeFamily.MUSHROOM),
        DAPPLED_FOREST("trees_dappled_forest", 1, RootType.DRY, TreeFamily.DAPPLED_FOREST),
        CRIMSON_FUNGUS("crimson_fungus", 1, RootType.NETHER_FUNGUS,
                TreeFamily.CRIMSON_FUNGUS),
        WARPED_FUNGUS("warped_fungus", 1, RootType.NETHER_FUNGUS,
                TreeFamily.WARPED_FUNGUS),
        /**
         * Neither nylium-swapped fungus appears in any palette here; paletteAvailable requires the
         * matching one before a crimson or warped palette counts as usable.
         */
        CRIMSON_ON_WARPED_NYLIUM("biomeblender:crimson_fungus_on_warped_nylium", 1,
                RootType.NETHER_FUNGUS, TreeFamily.CRIMSON_FUNGUS),
        WARPED_ON_CRIMSON_NYLIUM("biomeblender:warped_fungus_on_crimson_nylium", 1,
                RootType.NETHER_FUNGUS, TreeFamily.WARPED_FUNGUS),
        CHORUS("chorus_plant", 1, RootType.END_CHORUS, TreeFamily.CHORUS);

        private final String configuredFeatureId;
        private final int footprint;
        private final RootType rootType;
        private final TreeFamily family;

        TreeTemplate(String configuredFeatureId, int footprint, RootType rootType,
                     TreeFamily family) {
            this.configuredFeatureId = configuredFeatureId;
            this.footprint = footprint;
            this.rootType = rootType;
            this.family = family;
        }

        public String configuredFeatureId() { return configuredFeatureId; }
        public int footprint() { return footprint; }
        public RootType rootType() { return rootType; }
        public TreeFamily family() { return family; }

        /**
         * GROVE becomes GROVE_PORTABLE anywhere but minecraft:grove, and both PALE_OAK templates
         * become PALE_OAK_BONEMEAL outside minecraft:pale_garden, which maps that template to
         * itself. Because equals is called on the literals, a null biomeId takes the substitute
         * branches instead of throwing.
         */
        private TreeTemplate forBiome(String biomeId) {
            if (this == GROVE && !("minecraft:grove".equals(biomeId))) {
                return GROVE_PORTABLE;
            }
            if (family == TreeFamily.PALE_OAK
                    && !"minecraft:pale_garden".equals(biomeId)) {
                return PALE_OAK_BONEMEAL;
            }
            return this;
        }
    }

    /** Samples the biome ID at a block position. */
    @FunctionalInterface
    public interface Sampler {
        /**
         * plan calls this with the query's y for every horizontal sample, so blending and corridor
         * checks stay on one layer.
         */
        String sample(int x, int y, int z);
    }

    /**
     * Cached values() arrays whose indices match the ordinals used by every weight array in this
     * class.
     */
    private static final TreeTemplate[] TEMPLATES = TreeTemplate.values();
    private static final TreeFamily[] FAMILIES = TreeFamily.values();
    private static final Profile[] PROFILES = Profile.values();
    /**
     * Accepts every template; the plan overload without an availability filter uses it.
     */
    private static final Predicate<TreeTemplate> ALL_TEMPLATES = template -> true;
    /**
     * Returned when the local biome has no profile or an unusable palette; its density is zero, so
     * hasVegetation is false and selectTemplate returns null.
     */
    private static final Plan UNSUPPORTED =
            new Plan(Domain.VOID, false, 0.0, 0.0, Profile.EMPTY_SURFACE.palette,
                    false, 0.0);

    private Ecology() { }

    /**
     * Result of plan for one position: template probabilities indexed by TreeTemplate ordinal,
     * per-family sums derived from them, and the blended density.
     */
    public static final class Plan {
        private final Domain domain;
        private final boolean transition;
        private final double densityScale;
        private final double treesPerChunk;
        private final double[] templates;
        private final double[] families;
        private final boolean legacyWoodland;
        /**
         * Fraction of total blend weight from profiles with any positive palette entry;
         * selectTemplate uses it to scale the meadow bees threshold.
         */
        private final double vegetationShare;
        private final boolean hasVegetation;

        private Plan(Domain domain, boolean transition, double densityScale,
                     double treesPerChunk, double[] templates, boolean legacyWoodland,
                     double vegetationShare) {
            this.domain = domain;
            this.transition = transition;
            this.densityScale = densityScale;
            this.treesPerChunk = treesPerChunk;
            // Cloned because nativePlan passes a profile's shared palette array directly.
            this.templates = templates.clone();
            this.families = new double[FAMILIES.length];
            this.legacyWoodland = legacyWoodland;
            this.vegetationShare = vegetationShare;
            double paletteWeight = 0.0;
            // Family sums from template weights: the FOREST palette (OAK 0.72, FANCY_OAK 0.08,
            // BIRCH 0.2) gives oak family 0.8 and birch family 0.2.
            for (TreeTemplate template : TEMPLATES) {
                families[template.family.ordinal()] += this.templates[template.ordinal()];
                paletteWeight += this.templates[template.ordinal()];
            }
            // Both a positive density and some positive weight are required; an all-zero palette
            // with density, or a palette with zero density, yields no trees.
            this.hasVegetation = treesPerChunk > 0.0 && paletteWeight > 0.0;
        }

        public Domain domain() { return domain; }
        public boolean hasVegetation() { return hasVegetation; }
        public boolean transition() { return transition; }
        public double densityScale() { return densityScale; }
        public double treesPerChunk() { return treesPerChunk; }
        public double probability(TreeTemplate template) {
            return templates[template.ordinal()];
        }
        /**
         * Family and template shares that legacy selection reads as cumulative bounds.
         */
        public double oak() { return families[TreeFamily.OAK.ordinal()]; }
        public double birch() { return families[TreeFamily.BIRCH.ordinal()]; }
        public double spruce() { return families[TreeFamily.SPRUCE.ordinal()]; }
        public double tallBirch() { return probability(TreeTemplate.TALL_BIRCH); }
        public double pine() { return probability(TreeTemplate.PINE); }
        public double megaPine() { return probability(TreeTemplate.MEGA_PINE); }
        public double megaSpruce() { return probability(TreeTemplate.MEGA_SPRUCE); }

        /**
         * With decoration 0.0 a MEADOW choice keeps bees whenever the threshold is positive.
         */
        public TreeTemplate selectTemplate(double species, double variant,
                                           String actualBiomeId) {
            return selectTemplate(species, variant, actualBiomeId, 0.0);
        }

        /** Selects a final template from the blended palette. */
        public TreeTemplate selectTemplate(double species, double variant,
                                           String actualBiomeId,
                                           double decoration) {
            // Plans without vegetation, including UNSUPPORTED, give null rather than a template.
            if (!hasVegetation) return null;
            TreeTemplate selected;
            // Legacy palettes hold only oak, birch and spruce-family templates; species is read
            // unclamped as a position over oak, then birch, then the conifer block.
            if (legacyWoodland) {
                if (species < oak()) {
                    // Variant alone splits the oak share, below 0.1 giving FANCY_OAK, which
                    // matches the 9:1 OAK to FANCY_OAK ratio both the palettes and plan's legacy
                    // branch use.
                    selected = variant < 0.1 ? TreeTemplate.FANCY_OAK : TreeTemplate.OAK;
                } else if (species < oak() + birch()) {
                    // OLD_GROWTH_BIRCH has oak 0, birch 1.0 and tall birch 0.5, so species 0.3
                    // gives 0.3 - 0 < 0.5 and selects TALL_BIRCH.
                    selected = species - oak() < tallBirch()
                            ? TreeTemplate.TALL_BIRCH : TreeTemplate.BIRCH;
                } else {
                    // Conifer bounds run mega pine, mega spruce, pine, then spruce takes the rest.
                    // With OLD_GROWTH_SPRUCE (mega spruce about 0.333, pine about 0.222), species
                    // 0.5 falls under 0.555 and picks PINE; any species beyond the total lands on
                    // SPRUCE.
                    double conifer = species - oak() - birch();
                    if (conifer < megaPine()) selected = TreeTemplate.MEGA_PINE;
                    else if (conifer < megaPine() + megaSpruce()) {
                        selected = TreeTemplate.MEGA_SPRUCE;
                    } else if (conifer < megaPine() + megaSpruce() + pine()) {
                        selected = TreeTemplate.PINE;
                    } else {
                        selected = TreeTemplate.SPRUCE;
                    }
                }
            } else {
                // Species picks the family, then variant, clamped and scaled to that family's
                // weight, walks its templates. With JUNGLE 0.6 and SPARSE_JUNGLE 0.4 in the
                // family, variant 0.5 stops at JUNGLE (0.5 - 0.6 < 0) and 0.9 reaches
                // SPARSE_JUNGLE.
                TreeFamily family = selectFamily(species);
                double remaining = clampUnit(variant) * families[family.ordinal()];
                // The OAK default survives only if the chosen family has no positive template;
                // otherwise the last positive one is kept when the walk runs out.
                selected = TreeTemplate.OAK;
                for (TreeTemplate template : TEMPLATES) {
                    if (template.family != family || templates[template.ordinal()] <= 0.0) {
                        continue;
                    }
                    selected = template;
                    remaining -= templates[template.ordinal()];
                    if (remaining < 0.0) break;
                }
            }
            // Meadow trees keep bees only within the meadow's share of the blended density.
            if (selected == TreeTemplate.MEADOW && decoration
                    >= Math.min(1.0, Profile.MEADOW.treesPerChunk
                            * vegetationShare / treesPerChunk)) {
                selected = TreeTemplate.MEADOW_NO_BEES;
            }
            // forBiome runs last so the bees swap and the biome substitutions compose;
            // MEADOW_NO_BEES passes through unchanged.
            return selected.forBiome(actualBiomeId);
        }

        /**
         * Species is clamped to [0, 1] and zero-weight families are skipped. A value equal to the
         * whole sum leaves remaining at 0, not below, so the walk ends on the last positive
         * family.
         */
        private TreeFamily selectFamily(double species) {
            double remaining = clampUnit(species);
            TreeFamily selected = TreeFamily.OAK;
            for (TreeFamily family : FAMILIES) {
                if (families[family.ordinal()] <= 0.0) continue;
                selected = family;
                remaining -= families[family.ordinal()];
                if (remaining < 0.0) break;
            }
            return selected;
        }
    }

    /**
     * True for any profiled biome, including treeless ones, without checking template
     * availability.
     */
    public static boolean supported(String biomeId) {
        return profile(biomeId) != null;
    }

    /** Returns true only if every template of the biome's palette is available. */
    public static boolean supported(String biomeId, Predicate<TreeTemplate> available) {
        // A profile with an all-zero palette always passes, because paletteAvailable finds no
        // positive entry to test.
        return profile(biomeId, available) != null;
    }

    /**
     * Null for unknown or null IDs.
     */
    public static Domain domain(String biomeId) {
        Profile profile = profile(biomeId);
        return profile == null ? null : profile.domain;
    }

    /**
     * Exact match on namespaced IDs; null or unknown IDs give null, which plan turns into
     * UNSUPPORTED. Treeless biomes map to empty profiles rather than null, so they still count as
     * supported, and as neighbours they add blend weight but no trees, diluting density.
     */
    public static Profile profile(String biomeId) {
        if (biomeId == null) return null;
        return switch (biomeId) {
            case "minecraft:plains", "minecraft:sunflower_plains" -> Profile.PLAINS;
            case "minecraft:forest", "minecraft:flower_forest" -> Profile.FOREST;
            case "minecraft:birch_forest" -> Profile.BIRCH;
            case "minecraft:taiga", "minecraft:snowy_taiga" -> Profile.TAIGA;
            case "minecraft:old_growth_birch_forest" -> Profile.OLD_GROWTH_BIRCH;
            case "minecraft:old_growth_pine_taiga" -> Profile.OLD_GROWTH_PINE;
            case "minecraft:old_growth_spruce_taiga" -> Profile.OLD_GROWTH_SPRUCE;
            case "minecraft:savanna", "minecraft:savanna_plateau" -> Profile.SAVANNA;
            case "minecraft:windswept_savanna" -> Profile.WINDSWEPT_SAVANNA;
            case "minecraft:dark_forest" -> Profile.DARK_FOREST;
            case "minecraft:jungle" -> Profile.JUNGLE;
            case "minecraft:sparse_jungle" -> Profile.SPARSE_JUNGLE;
            case "minecraft:bamboo_jungle" -> Profile.BAMBOO_JUNGLE;
            case "minecraft:cherry_grove" -> Profile.CHERRY;
            case "minecraft:swamp" -> Profile.SWAMP;
            case "minecraft:mangrove_swamp" -> Profile.MANGROVE;
            case "minecraft:meadow" -> Profile.MEADOW;
            case "minecraft:windswept_forest" -> Profile.WINDSWEPT_FOREST;
            case "minecraft:wooded_badlands" -> Profile.WOODED_BADLANDS;
            case "minecraft:pale_garden" -> Profile.PALE_GARDEN;
            case "minecraft:grove" -> Profile.GROVE;
            case "minecraft:snowy_plains", "minecraft:ice_spikes" -> Profile.SNOWY;
            case "minecraft:windswept_hills",
                    "minecraft:windswept_gravelly_hills" -> Profile.WINDSWEPT_HILLS;
            case "minecraft:mushroom_fields" -> Profile.MUSHROOM_ISLAND;
            case "minecraft:dappled_forest" -> Profile.DAPPLED_FOREST;
            // All these share WATER, whose water-barrier flag keeps them native in plan and blocks
            // surface corridors through them.
            case "minecraft:ocean", "minecraft:deep_ocean", "minecraft:warm_ocean",
                    "minecraft:lukewarm_ocean", "minecraft:deep_lukewarm_ocean",
                    "minecraft:cold_ocean", "minecraft:deep_cold_ocean",
                    "minecraft:frozen_ocean", "minecraft:deep_frozen_ocean",
                    "minecraft:river", "minecraft:frozen_river" -> Profile.WATER;
            case "minecraft:badlands", "minecraft:eroded_badlands", "minecraft:desert",
                    "minecraft:frozen_peaks", "minecraft:jagged_peaks",
                    "minecraft:snowy_slopes", "minecraft:stony_peaks",
                    "minecraft:beach", "minecraft:snowy_beach",
                    "minecraft:stony_shore" -> Profile.EMPTY_SURFACE;
            case "minecraft:crimson_forest" -> Profile.CRIMSON_FOREST;
            case "minecraft:warped_forest" -> Profile.WARPED_FOREST;
            case "minecraft:nether_wastes", "minecraft:soul_sand_valley",
                    "minecraft:basalt_deltas" -> Profile.EMPTY_NETHER;
            case "minecraft:end_highlands" -> Profile.END_HIGHLANDS;
            case "minecraft:the_end", "minecraft:end_midlands",
                    "minecraft:end_barrens", "minecraft:small_end_islands" -> Profile.EMPTY_END;
            case "minecraft:dripstone_caves", "minecraft:lush_caves",
                    "minecraft:deep_dark", "minecraft:sulfur_caves" -> Profile.CAVE;
            case "minecraft:the_void" -> Profile.VOID;
            default -> null;
        };
    }

    /** Returns a tree-owning profile only when its templates are usable. */
    public static Profile profile(String biomeId,
                                  Predicate<TreeTemplate> available) {
        Objects.requireNonNull(available, "available");
        Profile profile = profile(biomeId);
        // Uses palette(available) so SNOWY can pass through its spruce fallback when the SNOWY
        // template is unavailable.
        return profile != null && paletteAvailable(profile.palette(available), available)
                ? profile : null;
    }

    /**
     * Per-biome tree ownership: a domain, a water-barrier flag, legacy woodland selection, native
     * trees per chunk and a template palette built by selector.
     */
    public enum Profile {
        /**
         * Gives FANCY_OAK 0.1 and OAK the remaining 0.9.
         */
        PLAINS(true, 0.05, selector(TreeTemplate.OAK,
                branch(TreeTemplate.FANCY_OAK, 0.1))),
        FOREST(true, 10, selector(TreeTemplate.OAK, branch(TreeTemplate.BIRCH, 0.2),
                branch(TreeTemplate.FANCY_OAK, 0.1))),
        BIRCH(true, 10, selector(TreeTemplate.BIRCH)),
        TAIGA(true, 10, selector(TreeTemplate.SPRUCE, branch(TreeTemplate.PINE, 0.33333334))),
        OLD_GROWTH_BIRCH(true, 10, selector(TreeTemplate.BIRCH,
                branch(TreeTemplate.TALL_BIRCH, 1.0 / 2.0))),
        /**
         * Each chance applies to what earlier branches left: MEGA_SPRUCE takes its chance,
         * MEGA_PINE its share of the rest, then PINE, and SPRUCE keeps the remainder.
         */
        OLD_GROWTH_PINE(true, 10, selector(TreeTemplate.SPRUCE,
                branch(TreeTemplate.MEGA_SPRUCE, 0.025641026),
                branch(TreeTemplate.MEGA_PINE, 0.30769232),
                branch(TreeTemplate.PINE, 0.33333334))),
        OLD_GROWTH_SPRUCE(true, 10, selector(TreeTemplate.SPRUCE,
                branch(TreeTemplate.MEGA_SPRUCE, 0.33333334),
                branch(TreeTemplate.PINE, 0.33333334))),
        SAVANNA(false, 1.1, selector(TreeTemplate.SAVANNA)),
        WINDSWEPT_SAVANNA(false, 2.1, selector(TreeTemplate.SAVANNA)),
        DARK_FOREST(false, 16, selector(TreeTemplate.DARK_FOREST)),
        JUNGLE(false, 50.1, selector(TreeTemplate.JUNGLE)),
        SPARSE_JUNGLE(false, 2.1, selector(TreeTemplate.SPARSE_JUNGLE)),
        BAMBOO_JUNGLE(false, 30.1, selector(TreeTemplate.BAMBOO_JUNGLE)),
        CHERRY(false, 10.1, selector(TreeTemplate.CHERRY)),
        SWAMP(false, 2.1, selector(TreeTemplate.SWAMP_OAK)),
        MANGROVE(false, 25, selector(TreeTemplate.MANGROVE)),
        MEADOW(false, 0.01, selector(TreeTemplate.MEADOW)),
        WINDSWEPT_FOREST(false, 3.1, selector(TreeTemplate.WINDSWEPT_FOREST)),
        WOODED_BADLANDS(false, 5.1, selector(TreeTemplate.OAK)),
        PALE_GARDEN(false, 16, selector(TreeTemplate.PALE_GARDEN)),
        GROVE(false, 10.1, selector(TreeTemplate.GROVE)),
        SNOWY(false, 0.1, selector(TreeTemplate.SNOWY)),
        WINDSWEPT_HILLS(false, 0.1, selector(TreeTemplate.WINDSWEPT_FOREST)),
        MUSHROOM_ISLAND(false, 1, selector(TreeTemplate.MUSHROOM_ISLAND)),
        DAPPLED_FOREST(false, 6, selector(TreeTemplate.DAPPLED_FOREST)),
        /**
         * The only profile built with waterBarrier true.
         */
        WATER(Domain.SURFACE, true, false, 0.1, selector(TreeTemplate.WATER_TREES)),
        /**
         * All-zero palette and zero density: supported, but a native plan has no vegetation.
         */
        EMPTY_SURFACE(false, 0, empty()),
        CRIMSON_FOREST(Domain.NETHER, false, false, 8,
                selector(TreeTemplate.CRIMSON_FUNGUS)),
        WARPED_FOREST(Domain.NETHER, false, false, 8,
                selector(TreeTemplate.WARPED_FUNGUS)),
        EMPTY_NETHER(Domain.NETHER, false, false, 0, empty()),
        END_HIGHLANDS(Domain.END, false, false, 2, selector(TreeTemplate.CHORUS)),
        EMPTY_END(Domain.END, false, false, 0, empty()),
        CAVE(Domain.CAVE, false, false, 0, empty()),
        VOID(Domain.VOID, false, false, 0, empty());

        private final Domain domain;
        private final boolean waterBarrier;
        private final boolean legacyWoodland;
        private final double treesPerChunk;
        private final double[] palette;

        /**
         * Spruce-only palette that palette(available) substitutes for SNOWY when the SNOWY
         * template is unavailable.
         */
        private static final double[] SNOWY_FALLBACK =
                selector(TreeTemplate.SPRUCE);

        /**
         * Surface profiles without a water barrier.
         */
        Profile(boolean legacyWoodland, double treesPerChunk, double[] palette) {
            this(Domain.SURFACE, false, legacyWoodland, treesPerChunk, palette);
        }

        Profile(Domain domain, boolean waterBarrier, boolean legacyWoodland,
                double treesPerChunk, double[] palette) {
            this.domain = domain;
            this.waterBarrier = waterBarrier;
            this.legacyWoodland = legacyWoodland;
            this.treesPerChunk = treesPerChunk;
            this.palette = palette;
        }

        public Domain domain() { return domain; }
        public boolean waterBarrier() { return waterBarrier; }
        public double treesPerChunk() { return treesPerChunk; }

        private double[] palette(Predicate<TreeTemplate> available) {
            return this == SNOWY && !available.test(TreeTemplate.SNOWY)
                    ? SNOWY_FALLBACK : palette;
        }

        /**
         * A fresh all-zero array; paletteAvailable accepts it and a Plan built on it has no
         * vegetation.
         */
        private static double[] empty() {
            return new double[TreeTemplate.values().length];
        }

        private record Branch(TreeTemplate template, double chance) { }

        private static Branch branch(TreeTemplate template, double chance) {
            return new Branch(template, chance);
        }

        /**
         * Each branch takes its chance of the probability left by earlier branches and the
         * fallback gets the remainder, so weights sum to 1 up to rounding. FOREST: BIRCH 0.2,
         * FANCY_OAK 0.8 * 0.1 = 0.08, OAK 0.72. Weights accumulate with +=, so a repeated template
         * adds up.
         */
        private static double[] selector(TreeTemplate fallback,
                                         Branch... branches) {
            double[] weights = new double[TreeTemplate.values().length];
            double remaining = 1.0;
            for (Branch branch : branches) {
                weights[branch.template.ordinal()] += remaining * branch.chance;
                remaining *= 1.0 - branch.chance;
            }
            weights[fallback.ordinal()] += remaining;
            return weights;
        }
    }

    public static Plan plan(long seed, int x, int y, int z, Sampler sampler) {
        return plan(seed, x, y, z, sampler, ALL_TEMPLATES);
    }

    /** Blends only palettes whose every template is available. */
    public static Plan plan(long seed, int x, int y, int z, Sampler sampler,
                            Predicate<TreeTemplate> available) {
        // Default adaptive context built around the same sampler.
        return plan(seed, x, y, z, sampler, available,
                new AdaptiveBlend.Context(sampler::sample));
    }

    public static Plan plan(long seed, int x, int y, int z, Sampler sampler,
                            Predicate<TreeTemplate> available,
                            AdaptiveBlend.Context adaptive) {
        Objects.requireNonNull(sampler, "sampler");
        Objects.requireNonNull(available, "available");
        Objects.requireNonNull(adaptive, "adaptive");
        // Blending switches and sample offsets come from the adaptive context.
        BlendSettings settings = adaptive.settings();
        // A null entry marks a profile whose palette uses an unavailable template; such profiles
        // are refused as local, as donor and as a corridor cell.
        double[][] palettes = new double[PROFILES.length][];
        for (Profile profile : PROFILES) {
            double[] palette = profile.palette(available);
            if (paletteAvailable(palette, available)) palettes[profile.ordinal()] = palette;
        }
        String localBiomeId = sampler.sample(x, y, z);
        Profile local = profile(localBiomeId);
        if (local == null || palettes[local.ordinal()] == null) {
            return UNSUPPORTED;
        }
        // Native plan when blending or tree blending is off, the local biome is excluded, or it is
        // a beach, water, cave or void position.
        if (!settings.enabled || !settings.trees
                || settings.excludes(localBiomeId)
                || AdaptiveBlend.isBeach(localBiomeId)
                || local.waterBarrier
                || local.domain == Domain.CAVE
                || local.domain == Domain.VOID) {
            return nativePlan(local, palettes[local.ordinal()]);
        }

        double[] profileWeights = new double[PROFILES.length];
        // The loop stops at the first offset whose maximum weight is not positive, so later
        // offsets are never sampled.
        for (BlendSamples.Offset offset : settings.samples().xFirst(x, z)) {
            if (offset.maximumWeight() <= 0.0) break;
            int sampleX = x + offset.x();
            int sampleZ = z + offset.z();
            String biomeId = sampler.sample(sampleX, y, sampleZ);
            if (settings.excludes(biomeId)) {
                continue;
            }
            Profile neighbor = profile(biomeId);
            // Only foreign profiles of the same domain with a usable palette can donate; repeats
            // of the local profile add nothing.
            if (neighbor == null || neighbor == local || neighbor.domain != local.domain
                    || palettes[neighbor.ordinal()] == null) continue;
            int index = neighbor.ordinal();
            // Skip donors whose upper bound cannot beat the weight already recorded.
            if (offset.maximumWeight() <= profileWeights[index]) continue;
            // Each profile keeps the largest donor weight over all its offsets, never a sum.
            double weight = adaptive.donorWeight(
                    offset.distance(), sampleX, y, sampleZ, biomeId);
            if (weight <= profileWeights[index]) continue;
            // The corridor check runs last since it samples several points along the path.
            if (supportedCorridor(
                    x, y, z, sampleX, sampleZ, sampler, palettes, local,
                    neighbor, biomeId, settings)) {
                profileWeights[index] = weight;
            }
        }

        // The local profile counts with weight 1.0 and each donor with its recorded weight. JUNGLE
        // local (50.1) with a SPARSE_JUNGLE donor at 0.5 gives total 1.5, trees 50.1 + 1.05 =
        // 51.15 and density 34.1.
        double total = 0.0;
        double vegetation = 0.0;
        double trees = 0.0;
        double broadleafPrimary = 0.0;
        double sprucePrimary = 0.0;
        double[] weights = new double[TEMPLATES.length];
        boolean foreign = false;
        // Stays true only if every contributing profile uses legacy woodland selection.
        boolean legacyWoodland = true;
        for (Profile neighbor : PROFILES) {
            double[] palette = palettes[neighbor.ordinal()];
            // Every profile is visited; those never sampled have weight 0 and are skipped below.
            if (palette == null || neighbor.domain != local.domain) continue;
            double weight = 1.0;
            if (neighbor != local) {
                weight = profileWeights[neighbor.ordinal()];
                if (weight <= 0.0) continue;
                foreign = true;
            }
            total += weight;
            trees += weight * neighbor.treesPerChunk;
            legacyWoodland &= neighbor.legacyWoodland;
            boolean hasPalette = false;
            for (TreeTemplate template : TEMPLATES) {
                weights[template.ordinal()] += weight * palette[template.ordinal()];
                hasPalette |= palette[template.ordinal()] > 0.0;
            }
            // Weight of profiles with any positive template; non-legacy palettes are normalized by
            // this rather than by total.
            if (hasPalette) vegetation += weight;
            // Broadleaf-primary profiles hold an oak template; spruce-primary ones hold any
            // spruce-family conifer template. The two weights set the oak versus conifer split
            // below.
            if (palette[TreeTemplate.OAK.ordinal()]
                    + palette[TreeTemplate.FANCY_OAK.ordinal()] > 0.0) {
                broadleafPrimary += weight;
            }
            if (palette[TreeTemplate.SPRUCE.ordinal()]
                    + palette[TreeTemplate.PINE.ordinal()]
                    + palette[TreeTemplate.MEGA_PINE.ordinal()]
                    + palette[TreeTemplate.MEGA_SPRUCE.ordinal()] > 0.0) {
                sprucePrimary += weight;
            }
        }
        // With no accepted donor the result equals the local native plan.
        if (!foreign || total == 0.0) {
            return nativePlan(local, palettes[local.ordinal()]);
        }
        double density = trees / total;
        // FOREST local (weight 1) with a TAIGA donor at 0.5: birch 0.2 / 1.5 = 0.133, spruce 0.867
        // * 0.5 / 1.5 = 0.289, oak 0.578, so OAK 0.52, FANCY_OAK 0.058, PINE 0.167 * 0.578 =
        // 0.096, SPRUCE 0.193, summing to 1.
        if (legacyWoodland) {
            double birch = clampUnit(
                    (weights[TreeTemplate.BIRCH.ordinal()]
                            + weights[TreeTemplate.TALL_BIRCH.ordinal()]) / total);
            // Birch keeps its averaged share and the rest is split between oak and conifers by the
            // weight of the profiles owning each.
            double primary = broadleafPrimary + sprucePrimary;
            double spruce = primary == 0.0
                    ? 0.0 : (1.0 - birch) * sprucePrimary / primary;
            double oak = 1.0 - birch - spruce;
            // Conifer entries are still weighted sums, and each spruce-owning legacy profile's
            // conifer templates sum to 1, so this factor makes them fill exactly the spruce share.
            double coniferScale = sprucePrimary == 0.0
                    ? 0.0 : spruce / sprucePrimary;
            weights[TreeTemplate.OAK.ordinal()] = oak * 0.9;
            weights[TreeTemplate.FANCY_OAK.ordinal()] = oak * 0.1;
            // Tall birch is averaged over total, and BIRCH becomes the rest of the clamped birch
            // share.
            weights[TreeTemplate.TALL_BIRCH.ordinal()] /= total;
            weights[TreeTemplate.BIRCH.ordinal()] =
                    birch - weights[TreeTemplate.TALL_BIRCH.ordinal()];
            weights[TreeTemplate.PINE.ordinal()] *= coniferScale;
            weights[TreeTemplate.MEGA_PINE.ordinal()] *= coniferScale;
            weights[TreeTemplate.MEGA_SPRUCE.ordinal()] *= coniferScale;
            weights[TreeTemplate.SPRUCE.ordinal()] = spruce
                    - weights[TreeTemplate.PINE.ordinal()]
                    - weights[TreeTemplate.MEGA_PINE.ordinal()]
                    - weights[TreeTemplate.MEGA_SPRUCE.ordinal()];
        } else if (vegetation > 0.0) {
            // Dividing by vegetation weight keeps the palette summing to 1 when empty-palette
            // donors only dilute density: SAVANNA local with an EMPTY_SURFACE donor at 0.5 gives
            // density 1.1 / 1.5 = 0.733 and SAVANNA weight 1.0.
            for (int i = 0; i < weights.length; i++) weights[i] /= vegetation;
        }
        // Blended density relative to the local native density, or 0 when the local biome has no
        // trees, even though a donor can still give this plan a positive density.
        double densityScale = local.treesPerChunk > 0.0 ? density / local.treesPerChunk : 0.0;
        // vegetation / total is the share used by the meadow bees threshold; 0.667 in the savanna
        // example.
        return new Plan(local.domain, true, densityScale, density, weights,
                legacyWoodland, vegetation / total);
    }

    /**
     * Native plans use the profile palette as is, with density scale and vegetation share 1 when
     * it has trees and 0 otherwise.
     */
    private static Plan nativePlan(Profile profile, double[] palette) {
        boolean vegetated = profile.treesPerChunk > 0.0;
        return new Plan(profile.domain, false, vegetated ? 1.0 : 0.0,
                profile.treesPerChunk, palette, profile.legacyWoodland,
                vegetated ? 1.0 : 0.0);
    }

    /**
     * Each positive template must be available together with its forBiome substitute, probed with
     * a biome that is neither grove nor pale garden, plus the paired variants checked below.
     */
    private static boolean paletteAvailable(double[] palette,
                                            Predicate<TreeTemplate> available) {
        for (TreeTemplate template : TEMPLATES) {
            if (palette[template.ordinal()] <= 0.0) continue;
            if (!available.test(template)
                    || !available.test(template.forBiome("minecraft:forest"))) {
                return false;
            }
            if (template == TreeTemplate.MEADOW
                    && !available.test(TreeTemplate.MEADOW_NO_BEES)) {
                return false;
            }
            if (template == TreeTemplate.CRIMSON_FUNGUS
                    && !available.test(TreeTemplate.CRIMSON_ON_WARPED_NYLIUM)) {
                return false;
            }
            if (template == TreeTemplate.WARPED_FUNGUS
                    && !available.test(TreeTemplate.WARPED_ON_CRIMSON_NYLIUM)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Samples interior points on the straight line to the donor, excluding both ends. Any
     * excluded, unprofiled, other-domain or unusable cell fails the path, as does a surface water
     * cell when the donor is not water. Beach cells are allowed only toward a beach donor, and
     * once reached the path must stay beach to its end.
     */
    private static boolean supportedCorridor(
            int x, int y, int z, int targetX, int targetZ, Sampler sampler,
            double[][] palettes, Profile local, Profile target,
            String targetBiomeId, BlendSettings settings) {
        int dx = targetX - x;
        int dz = targetZ - z;
        // Chebyshev distance: dx 12, dz -5 gives distance 12 and 3 steps, sampling offsets (4, -2)
        // and (8, -3).
        int distance = Math.max(Math.abs(dx), Math.abs(dz));
        int steps = (distance + BARRIER_SAMPLE_SPACING_BLOCKS - 1)
                / BARRIER_SAMPLE_SPACING_BLOCKS;
        boolean beachPath = false;
        // Donors within 4 blocks give at most one step, so no interior sample is taken and the
        // path always passes.
        for (int step = 1; step < steps; step++) {
            // Math.round rounds halves toward positive infinity, so sample points are not
            // symmetric for negative offsets.
            int sampleX = x + (int) Math.round(dx * (double) step / steps);
            int sampleZ = z + (int) Math.round(dz * (double) step / steps);
            String biomeId = sampler.sample(sampleX, y, sampleZ);
            if (settings.excludes(biomeId)) return false;
            if (AdaptiveBlend.isBeach(biomeId)) {
                if (!AdaptiveBlend.isBeach(targetBiomeId)) return false;
                beachPath = true;
            } else if (beachPath) {
                return false;
            }
            Profile profile = profile(biomeId);
            if (profile == null || profile.domain != local.domain
                    || palettes[profile.ordinal()] == null) {
                return false;
            }
            if (local.domain == Domain.SURFACE && !target.waterBarrier
                    && profile.waterBarrier) {
                return false;
            }
        }
        return true;
    }

    /** Returns a deterministic independent unit value for one stream/coordinate. */
    public static double randomUnit(long seed, int x, int y, int z, long stream) {
        // The top 53 bits scaled by 2^-53 give a value in [0, 1) that never reaches 1.0.
        return (coordinateHash(seed, x, y, z, stream) >>> 11) * 0x1.0p-53;
    }

    /**
     * Seed and stream are mixed first, then each coordinate is widened to long, multiplied with
     * wraparound and folded in with its own mix, so swapping x and z changes the result.
     */
    public static long coordinateHash(long seed, int x, int y, int z, long stream) {
        long hash = mix64(seed ^ stream);
        hash = mix64(hash ^ (x * -7046029254386353131L));
        hash = mix64(hash ^ (y * -3335678366873096957L));
        return mix64(hash ^ (z * -7723592293110705685L));
    }

    /**
     * Each step, an xor-shift or a multiply by an odd constant, is invertible on 64 bits, so
     * distinct inputs always give distinct outputs.
     */
    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }

    /**
     * NaN is returned unchanged, since Math.min and Math.max propagate it.
     */
    private static double clampUnit(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }
}
