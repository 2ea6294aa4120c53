// Stand-in for the game's built-in worldgen data and data-pack loading: a table of vanilla biomes
// (climate, colours, plain terrain, vegetation features), vanilla placed and configured features as
// marker stand-ins, and mods' placed and configured features read from their data/ folders.
package net.minecraft.data.worldgen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.placement.BiomeFilter;
import net.minecraft.world.level.levelgen.placement.CountOnEveryLayerPlacement;
import net.minecraft.world.level.levelgen.placement.CountPlacement;
import net.minecraft.world.level.levelgen.placement.HeightmapPlacement;
import net.minecraft.world.level.levelgen.placement.InSquarePlacement;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;

/**
 * Worldgen files are read one at a time, on first lookup and from the classpath, whereas the game
 * loads every data-pack worldgen file when the world loads.
 */
public final class VanillaWorldgen {
    /** id, dimension (O/N/E), temperature, precipitation, grass and foliage colour, top block, filler
     *  block, top height, then the vegetation features in decoration order. */
    private static final String BIOMES = """
            plains O 0.8 + 91BD59 77AB2F grass_block dirt 64 patch_tall_grass_2 trees_plains flower_plains patch_grass_plain brown_mushroom_normal red_mushroom_normal patch_sugar_cane patch_pumpkin
            sunflower_plains O 0.8 + 91BD59 77AB2F grass_block dirt 64 patch_tall_grass_2 patch_sunflower trees_plains flower_plains patch_grass_plain brown_mushroom_normal red_mushroom_normal patch_sugar_cane patch_pumpkin
            snowy_plains O 0.0 + 80B497 60A17B grass_block dirt 64 patch_tall_grass_2 trees_snowy flower_default patch_grass_badlands brown_mushroom_normal red_mushroom_normal patch_sugar_cane patch_pumpkin
            forest O 0.7 + 79C05A 59AE30 grass_block dirt 64 forest_flowers trees_birch_and_oak flower_default patch_grass_forest brown_mushroom_normal red_mushroom_normal patch_sugar_cane patch_pumpkin
            flower_forest O 0.7 + 79C05A 59AE30 grass_block dirt 64 flower_forest_flowers trees_flower_forest flower_flower_forest patch_grass_badlands brown_mushroom_normal red_mushroom_normal patch_sugar_cane patch_pumpkin
            birch_forest O 0.6 + 88BB67 6BA941 grass_block dirt 64 forest_flowers trees_birch flower_default patch_grass_forest brown_mushroom_normal red_mushroom_normal patch_sugar_cane patch_pumpkin
            dark_forest O 0.7 + 507A32 59AE30 grass_block dirt 64 dark_forest_vegetation forest_flowers flower_default patch_grass_forest brown_mushroom_normal red_mushroom_normal patch_sugar_cane patch_pumpkin
            taiga O 0.25 + 86B783 68A464 grass_block dirt 64 patch_large_fern trees_taiga flower_default patch_grass_taiga_2 brown_mushroom_normal red_mushroom_normal patch_sugar_cane patch_pumpkin patch_berry_common
            snowy_taiga O -0.5 + 80B497 60A17B grass_block dirt 64 patch_large_fern trees_taiga flower_default patch_grass_taiga_2 brown_mushroom_normal red_mushroom_normal patch_sugar_cane patch_pumpkin patch_berry_rare
            old_growth_pine_taiga O 0.3 + 86B87F 68A55F podzol dirt 64 patch_large_fern trees_old_growth_pine_taiga flower_default patch_grass_taiga patch_dead_bush brown_mushroom_old_growth red_mushroom_old_growth patch_sugar_cane patch_pumpkin patch_berry_common
            savanna O 2.0 - BFB755 AEA42A grass_block dirt 64 patch_tall_grass trees_savanna flower_warm patch_grass_savanna brown_mushroom_normal red_mushroom_normal patch_sugar_cane patch_pumpkin
            jungle O 0.95 + 59C93C 30BB0B grass_block dirt 64 bamboo_light trees_jungle flower_warm patch_grass_jungle brown_mushroom_normal red_mushroom_normal patch_sugar_cane patch_pumpkin vines patch_melon
            swamp O 0.8 + 6A7039 6A7039 grass_block dirt 63 trees_swamp flower_swamp patch_grass_normal patch_dead_bush patch_waterlily brown_mushroom_swamp red_mushroom_swamp patch_sugar_cane_swamp patch_pumpkin
            mangrove_swamp O 0.8 + 6A7039 8DB127 mud mud 61 trees_mangrove patch_grass_normal patch_dead_bush patch_waterlily
            meadow O 0.5 + 83BB6D 63A948 grass_block dirt 66 patch_tall_grass_2 trees_meadow flower_meadow brown_mushroom_normal red_mushroom_normal patch_sugar_cane patch_pumpkin
            cherry_grove O 0.5 + B6DB61 B6DB61 grass_block dirt 66 trees_cherry flower_cherry patch_grass_plain brown_mushroom_normal red_mushroom_normal patch_sugar_cane patch_pumpkin
            grove O -0.2 + 80B497 60A17B snow_block dirt 66 trees_grove brown_mushroom_normal red_mushroom_normal patch_sugar_cane patch_pumpkin
            mushroom_fields O 0.9 + 55C93F 2BBB0F mycelium dirt 64 mushroom_island_vegetation brown_mushroom_taiga red_mushroom_taiga brown_mushroom_normal red_mushroom_normal patch_sugar_cane patch_pumpkin
            desert O 2.0 - BFB755 AEA42A sand sand 64 flower_default patch_grass_badlands patch_dead_bush_2 brown_mushroom_normal red_mushroom_normal patch_sugar_cane_desert patch_pumpkin patch_cactus_desert
            badlands O 2.0 - 90814D 9E814D red_sand terracotta 64 patch_grass_badlands patch_dead_bush_badlands brown_mushroom_normal red_mushroom_normal patch_sugar_cane_badlands patch_pumpkin patch_cactus_decorated
            wooded_badlands O 2.0 - 90814D 9E814D red_sand terracotta 64 trees_badlands patch_grass_badlands patch_dead_bush_badlands brown_mushroom_normal red_mushroom_normal patch_sugar_cane_badlands patch_pumpkin patch_cactus_decorated
            beach O 0.8 + 91BD59 77AB2F sand sand 63 flower_default patch_grass_badlands brown_mushroom_normal red_mushroom_normal patch_sugar_cane patch_pumpkin
            snowy_beach O 0.05 + 83B593 64A278 sand sand 63 flower_default patch_grass_badlands brown_mushroom_normal red_mushroom_normal patch_sugar_cane patch_pumpkin
            river O 0.5 + 8EB971 71A74D sand dirt 56 trees_water flower_default patch_grass_badlands brown_mushroom_normal red_mushroom_normal patch_sugar_cane patch_pumpkin seagrass_river
            frozen_river O 0.0 + 80B497 60A17B sand dirt 56 trees_water flower_default patch_grass_badlands brown_mushroom_normal red_mushroom_normal patch_sugar_cane patch_pumpkin
            ocean O 0.5 + 8EB971 71A74D sand dirt 50 trees_water flower_default patch_grass_badlands brown_mushroom_normal red_mushroom_normal patch_sugar_cane patch_pumpkin seagrass_normal kelp_cold
            crimson_forest N 2.0 - BFB755 AEA42A crimson_nylium netherrack 32 crimson_fungi crimson_forest_vegetation weeping_vines
            warped_forest N 2.0 - BFB755 AEA42A warped_nylium netherrack 32 warped_fungi warped_forest_vegetation nether_sprouts twisting_vines
            nether_wastes N 2.0 - BFB755 AEA42A netherrack netherrack 32 brown_mushroom_nether red_mushroom_nether
            end_highlands E 0.5 - 8EB971 71A74D end_stone end_stone 60 chorus_plant
            end_midlands E 0.5 - 8EB971 71A74D end_stone end_stone 60
            the_end E 0.5 - 8EB971 71A74D end_stone end_stone 60
            """;
    private static final Map<String, String[]> TABLE = new LinkedHashMap<>();

    static {
        BIOMES.lines().map(line -> line.trim().split(" +")).forEach(columns -> TABLE.put("minecraft:" + columns[0], columns));
    }

    private VanillaWorldgen() {}

    /** A server's registries: fresh biomes, and features loaded as they are first looked up. */
    public static RegistryAccess registries() {
        var configured = new Registry<Feature>(Registries.FEATURE, VanillaWorldgen::configured);
        var placed = new Registry<PlacedFeature>(Registries.PLACED_FEATURE,
                (registry, id) -> placed(configured, id));
        var biomes = new Registry<Biome>(Registries.BIOME, null);
        TABLE.forEach((id, columns) -> {
            var biome = new Biome(Float.parseFloat(columns[2]), columns[3].equals("+"),
                    Integer.parseInt(columns[4], 16), Integer.parseInt(columns[5], 16));
            for (int i = 9; i < columns.length; i++) {
                biome.getGenerationSettings().features(GenerationStep.Decoration.VEGETAL_DECORATION)
                        .add(placed.getValue(Identifier.withDefaultNamespace(columns[i])));
            }
            if (columns[1].equals("O")) {
                biome.getGenerationSettings().features(GenerationStep.Decoration.TOP_LAYER_MODIFICATION)
                        .add(placed.getValue(Identifier.withDefaultNamespace("freeze_top_layer")));
            }
            biomes.add(Identifier.parse(id), biome);
            biomes.tag(TagKey.create(Registries.BIOME, Identifier.withDefaultNamespace(switch (columns[1]) {
                case "O" -> "is_overworld";
                case "N" -> "is_nether";
                default -> "is_end";
            })), biome);
        });
        return new RegistryAccess().with(Registries.BIOME, biomes).with(Registries.PLACED_FEATURE, placed)
                .with(Registries.FEATURE, configured);
    }

    /** The dimension a vanilla biome belongs to. */
    public static ResourceKey<Level> dimension(String biomeId) {
        String[] columns = columns(biomeId);
        return columns[1].equals("O") ? Level.OVERWORLD : columns[1].equals("N") ? Level.NETHER : Level.END;
    }

    public static NoiseBasedChunkGenerator generator(ResourceKey<Level> dimension, BiomeSource source) {
        Map<String, NoiseGeneratorSettings.Surface> surfaces = new HashMap<>();
        // Each biome's surface is one top block, one filler block and a fixed top height, in place
        // of the game's surface rules and noise terrain.
        TABLE.forEach((id, columns) -> surfaces.put(id,
                new NoiseGeneratorSettings.Surface(block(columns[6]), block(columns[7]), Integer.parseInt(columns[8]))));
        boolean overworld = dimension == Level.OVERWORLD;
        var base = overworld ? Blocks.STONE : dimension == Level.NETHER ? Blocks.NETHERRACK : Blocks.END_STONE;
        // The nether gets sea level 0 here, where the game's nether noise settings use 32; the
        // overworld's 63 and the end's 0 match the game.
        return new NoiseBasedChunkGenerator(source,
                Holder.direct(new NoiseGeneratorSettings(false, overworld ? 63 : 0, base, surfaces)));
    }

    private static String[] columns(String biomeId) {
        String[] columns = TABLE.get(biomeId);
        if (columns == null) throw new IllegalArgumentException("The stand-in has no biome " + biomeId);
        return columns;
    }

    private static Block block(String name) {
        try {
            return (Block) Blocks.class.getField(name.toUpperCase()).get(null);
        } catch (ReflectiveOperationException error) {
            throw new IllegalArgumentException("The stand-in has no block " + name, error);
        }
    }

    /** Vanilla placed features: a marker on the surface of a few random columns of each chunk. */
    private static PlacedFeature placed(Registry<Feature> configured, Identifier id) {
        if (!id.namespace().equals("minecraft")) {
            JsonObject json = data(id, "placed_feature");
            if (json == null) return null;
            // The feature field must be an identifier string here; the game also accepts an inline
            // configured feature object.
            Feature<?> feature = configured.getValue(Identifier.parse(json.get("feature").getAsString()));
            if (feature == null) throw new IllegalStateException(id + " names an unknown feature " + json.get("feature"));
            List<PlacementModifier> placement = new ArrayList<>();
            for (JsonElement element : json.getAsJsonArray("placement")) placement.add(modifier(element.getAsJsonObject()));
            return new PlacedFeature(Holder.direct(feature), placement);
        }
        // Every vanilla placed feature, whatever the game's own placement, becomes three tries per
        // chunk at random columns on the motion-blocking heightmap, filtered by biome; paths
        // containing "tree" give a trunk, all others a plant block.
        Feature<?> marker = id.path().contains("tree") ? new Trunk(id.toString(), 1) : new Plant(id.toString());
        return new PlacedFeature(Holder.direct(marker), List.of(new CountPlacement(3), new InSquarePlacement(),
                new HeightmapPlacement(Heightmap.Types.MOTION_BLOCKING), new BiomeFilter()));
    }

    private static PlacementModifier modifier(JsonObject json) {
        // Only these five placement types are read, and count must be a plain integer; the game
        // has many more types and accepts any integer provider for count.
        return switch (json.get("type").getAsString()) {
            case "minecraft:count" -> new CountPlacement(json.get("count").getAsInt());
            case "minecraft:count_on_every_layer" -> new CountOnEveryLayerPlacement(json.get("count").getAsInt());
            case "minecraft:in_square" -> new InSquarePlacement();
            case "minecraft:heightmap" -> new HeightmapPlacement(Heightmap.Types.valueOf(json.get("heightmap").getAsString()));
            case "minecraft:biome" -> new BiomeFilter();
            default -> throw new IllegalArgumentException("The stand-in has no placement " + json.get("type"));
        };
    }

    /** Configured features: a mod's own feature types through their codecs; vanilla trees, fungi and
     *  chorus, and features of vanilla types, as trunk markers of their footprint. */
    @SuppressWarnings("rawtypes")
    private static Feature configured(Registry<Feature> registry, Identifier id) {
        if (!id.namespace().equals("minecraft")) {
            JsonObject json = data(id, "configured_feature");
            if (json == null) return null;
            Identifier type = Identifier.parse(json.get("type").getAsString());
            MapCodec<? extends Feature> codec = BuiltInRegistries.FEATURE_TYPE.getValue(type);
            if (codec != null) return codec.decode(json.getAsJsonObject("config"));
            if (!type.namespace().equals("minecraft")) throw new IllegalStateException(id + " has an unregistered type " + type);
        }
        // Features of vanilla types ignore their config and become trunks, two wide for mega_ and
        // pale_ paths and one wide otherwise; the game builds the real feature from its config.
        return new Trunk(id.toString(), id.path().startsWith("mega_") || id.path().startsWith("pale_") ? 2 : 1);
    }

    private static JsonObject data(Identifier id, String kind) {
        String path = "/data/" + id.namespace() + "/worldgen/" + kind + "/" + id.path() + ".json";
        try (InputStream input = VanillaWorldgen.class.getResourceAsStream(path)) {
            return input == null ? null
                    : JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    /** A plant marker block named for its feature, on solid ground, replaceable by trees. */
    private record Plant(Block block) implements Feature<Void> {
        Plant(String name) {
            this(new Block(name, false, Set.of(BlockTags.REPLACEABLE_BY_TREES), List.of()));
        }

        @Override public MapCodec<Plant> codec() { return MapCodec.unit(() -> this); }

        @Override
        public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos pos) {
            if (!level.getBlockState(pos).isAir() || !level.getBlockState(pos.below()).isSolid()) return false;
            return level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /** A tree marker: a five-block trunk, named for its feature, over its footprint. */
    private record Trunk(Block block, int footprint) implements Feature<Void> {
        Trunk(String name, int footprint) {
            this(new Block(name, true, Set.of(), List.of()), footprint);
        }

        @Override public MapCodec<Trunk> codec() { return MapCodec.unit(() -> this); }

        @Override
        public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos pos) {
            // Only the bottom layer of the footprint is tested before the five-block trunk is
            // written; the game's tree features check the space the whole tree needs.
            for (int dx = 0; dx < footprint; dx++)
                for (int dz = 0; dz < footprint; dz++)
                    if (!level.getBlockState(pos.offset(dx, 0, dz)).canBeReplaced()) return false;
            for (int dx = 0; dx < footprint; dx++)
                for (int dz = 0; dz < footprint; dz++)
                    for (int dy = 0; dy < 5; dy++) level.setBlock(pos.offset(dx, dy, dz), block.defaultBlockState(), Block.UPDATE_CLIENTS);
            return true;
        }
    }
}
