/*
 * Decides snow layers, ice and precipitation type in blended Overworld biome transitions, falling
 * back to vanilla biome rules everywhere else. A Context built per generating level and chunk
 * generator samples each position's climate through a cached noise-biome source and the level's
 * biome zoom seed, then asks SnowField for a Plan of transition, snow and layer count. The chunk
 * pass in place, and the per-position shouldFreeze, shouldSnow and precipitation checks, all read
 * those Plans. Plans and climates are memoized in access-ordered maps capped at fixed sizes, so
 * one Context can be reused across many calls.
 */
package com.elsavik.biomeblender.snow;

import com.elsavik.biomeblender.core.AdaptiveBlend;
import com.elsavik.biomeblender.core.BlendSettings;
import com.elsavik.biomeblender.core.Ecology;
import com.elsavik.biomeblender.core.SnowField;
import com.elsavik.biomeblender.snow.mixin.BiomeManagerSeedAccessor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;

/** Snow and ice placement and precipitation decisions for blended biome transitions. */
public final class SnowRuntime {
    private SnowRuntime() {}

    public static boolean supports(LevelReader level) {
        // A live Level is checked directly, while a generating region is checked through the level
        // it wraps; any other reader is unsupported.
        if (level instanceof Level gameLevel) return gameLevel.dimension() == Level.OVERWORLD;
        return level instanceof net.minecraft.world.level.WorldGenLevel generatingLevel
                && generatingLevel.getLevel().dimension() == Level.OVERWORLD;
    }

    public static SnowField.Climate climate(LevelReader level, Holder<Biome> vanilla, BlockPos position) {
        var biome = vanilla.value();
        var id = SnowPlatform.biomeId(vanilla);
        // Only surface-domain biomes with precipitation count as surface, and coldness is checked
        // only for those, so a non-surface biome is never reported cold.
        boolean surface = Ecology.domain(id) == Ecology.Domain.SURFACE && biome.hasPrecipitation();
        return new SnowField.Climate(surface, surface && SnowPlatform.cold(biome, level, position), id);
    }

    public static Context context(net.minecraft.world.level.WorldGenLevel level, ChunkGenerator generator) {
        return new Context(level, generator);
    }

    public static boolean place(net.minecraft.world.level.WorldGenLevel level,
                                ChunkGenerator generator,
                                BlockPos origin) {
        var context = context(level, generator);
        // Walks each of the 16 by 16 columns from the origin; the support block is the one just
        // under the motion-blocking height, where ice or snowy ground goes.
        for (int localX = 0; localX < 16; localX++)
        for (int localZ = 0; localZ < 16; localZ++) {
            int x = origin.getX() + localX, z = origin.getZ() + localZ;
            var top = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z), z);
            var support = top.below();
            var vanillaBiome = level.getBiome(top).value();
            if (shouldFreeze(vanillaBiome, level, support, false, context)) {
                level.setBlock(support, Blocks.ICE.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
            boolean vanillaSnow = vanillaBiome.shouldSnow(level, top);
            // With snow blending off, an all-false Plan makes the test below take the vanilla
            // branch.
            var plan = context.settings().blendSnow() ? context.plan(top)
                    : new SnowField.Plan(false, false, 0, 0.0);
            // Inside a transition the Plan decides, still gated by canPlace; outside one the
            // vanilla snow check decides.
            if (plan.transition() ? plan.snow() && canPlace(level, top) : vanillaSnow) {
                var current = level.getBlockState(top);
                int existing = current.is(Blocks.SNOW) ? current.getValue(SnowLayerBlock.LAYERS) : 0;
                // Taking the maximum never thins existing snow: with 3 existing layers and a plan
                // of 2, the block keeps 3; outside a transition at least 1 layer is set.
                int layers = Math.max(existing, plan.transition() ? plan.layers() : 1);
                level.setBlock(top, Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, layers),
                        Block.UPDATE_CLIENTS);
                var ground = level.getBlockState(support);
                // Only blocks with a SNOWY property get it set, so ground such as dirt or stone is
                // left unchanged.
                if (ground.hasProperty(BlockStateProperties.SNOWY)) {
                    level.setBlock(support, ground.setValue(BlockStateProperties.SNOWY, true),
                            Block.UPDATE_CLIENTS);
                }
            }
        }
        return true;
    }

    public static boolean shouldFreeze(Biome vanillaBiome,
                                       LevelReader level,
                                       BlockPos waterPos,
                                       boolean mustBeSurrounded,
                                       Context context) {
        boolean vanilla = vanillaBiome.shouldFreeze(level, waterPos, mustBeSurrounded);
        // Each early return hands back vanilla's answer: other dimensions, ice blending off,
        // excluded beaches or configured exclusions, non-source water, and positions outside a
        // transition.
        if (!supports(level) || !context.settings().blendIce()) return vanilla;
        var biome = SnowPlatform.biomeId(level.getBiome(waterPos));
        if (AdaptiveBlend.isExcludedBeach(biome) || context.settings().excludes(biome)) return vanilla;
        var water = level.getBlockState(waterPos);
        if (!water.is(Blocks.WATER) || !water.getFluidState().isSource()) return vanilla;
        var surface = waterPos.above();
        // The Plan is read for the block above the water, the same position snow would use.
        var plan = context.plan(surface);
        if (!plan.transition()) return vanilla;
        // Freezing here needs a snowy plan, an in-bounds position, block light below 10 and air
        // above; with mustBeSurrounded, it needs at least one horizontal neighbour that is not
        // water.
        return plan.snow() && !level.isOutsideBuildHeight(waterPos)
                && level.getBrightness(LightLayer.BLOCK, waterPos) < 10
                && (level.getBlockState(surface).isAir())
                && (!mustBeSurrounded || !(level.isWaterAt(waterPos.west()) && level.isWaterAt(waterPos.east())
                        && level.isWaterAt(waterPos.north()) && level.isWaterAt(waterPos.south())));
    }

    public static boolean shouldSnow(Biome vanillaBiome, LevelReader level, BlockPos top, Context context) {
        boolean vanilla = vanillaBiome.shouldSnow(level, top);
        if (!supports(level) || !context.settings().blendSnow()) return vanilla;
        var plan = context.plan(top);
        if (!plan.transition()) return vanilla;
        if (!plan.snow() || !canPlace(level, top)) return false;
        var state = level.getBlockState(top);
        // Returns true while the existing snow is thinner than the Plan, so repeated snowfall
        // builds up to plan.layers and then stops; for example 2 existing layers under a plan of 4
        // gives true, and 4 gives false.
        return !state.is(Blocks.SNOW) || state.getValue(SnowLayerBlock.LAYERS) < plan.layers();
    }

    public static Biome.Precipitation precipitation(Biome.Precipitation vanilla, BlockPos surface, Context context) {
        // Biomes with no precipitation stay dry even inside a transition; otherwise the Plan picks
        // snow or rain.
        if (vanilla == Biome.Precipitation.NONE || !context.settings().blendSnow()) return vanilla;
        var plan = context.plan(surface);
        if (!plan.transition()) return vanilla;
        return plan.snow() ? Biome.Precipitation.SNOW : Biome.Precipitation.RAIN;
    }

    private static boolean canPlace(LevelReader level, BlockPos position) {
        // Block light of 10 or more rules placement out, as does a position outside the build
        // height.
        if (level.isOutsideBuildHeight(position) || level.getBrightness(LightLayer.BLOCK, position) >= 10)
            return false;
        var state = level.getBlockState(position);
        // Only air or existing snow may be replaced, and only where a snow layer can survive on
        // the block below.
        return (state.isAir() || state.is(Blocks.SNOW))
                && Blocks.SNOW.defaultBlockState().canSurvive(level, position);
    }

    public static final class Context {
        private final net.minecraft.world.level.WorldGenLevel level;
        private final BiomeManager biomes;
        private final long seed;
        private final AdaptiveBlend.Context adaptive;
        /**
         * Climate samples outnumber Plans because each Plan reads several nearby samples, hence
         * the larger cap.
         */
        private final java.util.Map<BlockPos, SnowField.Climate> climates = bounded(32_768);
        private final java.util.Map<BlockPos, SnowField.Plan> plans = bounded(8_192);

        private Context(net.minecraft.world.level.WorldGenLevel level, ChunkGenerator generator) {
            this.level = level;
            var source = SnowPlatform.source(level, generator);
            biomes = level.getBiomeManager().withDifferentSource(source);
            // Plans use the same zoom seed the level's BiomeManager uses, read through the
            // accessor.
            seed = ((BiomeManagerSeedAccessor) level.getBiomeManager()).biomeblender$getBiomeZoomSeed();
            // The adaptive blend sees only biome ids of samples that report managed(); others
            // appear as null.
            adaptive = new AdaptiveBlend.Context((x, y, z) -> {
                var nearby = sample(x, y, z);
                return nearby.managed() ? nearby.biomeId() : null;
            });
        }

        public BlendSettings settings() { return adaptive.settings(); }

        public SnowField.Plan plan(BlockPos position) {
            // The key is copied with immutable() because callers may pass a mutable position,
            // which would corrupt the map if it changed after insertion.
            return plans.computeIfAbsent(position.immutable(),
                    pos -> SnowField.plan(seed, pos.getX(), pos.getY(), pos.getZ(), this::sample, adaptive));
        }

        private SnowField.Climate sample(int x, int y, int z) {
            // Biomes come from the manager built on the cached source, so climate lookups reuse
            // shared noise samples.
            return climates.computeIfAbsent(new BlockPos(x, y, z),
                    pos -> climate(level, biomes.getBiome(pos), pos));
        }
    }

    private static <K, V> java.util.Map<K, V> bounded(int limit) {
        // Access order with removeEldestEntry makes an LRU cache: adding entry limit + 1 evicts
        // the least recently read entry, so the size never exceeds the limit.
        return new java.util.LinkedHashMap<>(256, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(java.util.Map.Entry<K, V> eldest) {
                return size() > limit;
            }
        };
    }
}
