// Stand-in for Minecraft's Blocks: the blocks this mod and the stand-in terrain use.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.Set;

import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public final class Blocks {
    private static final Set<TagKey<Block>> SOIL = Set.of(BlockTags.DIRT, BlockTags.SUBSTRATE_OVERWORLD);

    public static final Block AIR = new Block("air", false, Set.of(), List.of());
    public static final Block STONE = solid("stone");
    public static final Block BEDROCK = solid("bedrock");
    public static final Block DIRT = new Block("dirt", true, SOIL, List.of());
    public static final Block COARSE_DIRT = new Block("coarse_dirt", true, SOIL, List.of());
    public static final Block GRASS_BLOCK = snowyDirt("grass_block");
    public static final Block PODZOL = snowyDirt("podzol");
    public static final Block MYCELIUM = snowyDirt("mycelium");
    public static final Block MUD = new Block("mud", true, SOIL, List.of());
    public static final Block MUDDY_MANGROVE_ROOTS = new Block("muddy_mangrove_roots", true, SOIL, List.of());
    /**
     * Counted solid, so its top is sturdy for snow here, unlike Minecraft's farmland, whose lower
     * top is not a full face.
     */
    public static final Block FARMLAND = solid("farmland");
    public static final Block CLAY = solid("clay");
    public static final Block SAND = new FallingBlock("sand", Set.of());
    public static final Block RED_SAND = new FallingBlock("red_sand", Set.of());
    public static final Block GRAVEL = new FallingBlock("gravel", Set.of());
    public static final Block SANDSTONE = solid("sandstone");
    public static final Block TERRACOTTA = solid("terracotta");
    public static final Block WATER = new Block("water", false, Set.of(), List.of(BlockStateProperties.LEVEL));
    public static final Block ICE = solid("ice");
    public static final Block SNOW = new SnowLayerBlock("snow");
    public static final Block SNOW_BLOCK = solid("snow_block");
    public static final Block POWDER_SNOW = new Block("powder_snow", false, Set.of(), List.of());
    public static final Block NETHERRACK = solid("netherrack");
    public static final Block CRIMSON_NYLIUM = solid("crimson_nylium");
    public static final Block WARPED_NYLIUM = solid("warped_nylium");
    public static final Block END_STONE = solid("end_stone");

    private Blocks() {}

    private static Block solid(String name) {
        return new Block(name, true, Set.of(), List.of());
    }

    private static Block snowyDirt(String name) {
        return new Block(name, true, SOIL, List.of(BlockStateProperties.SNOWY));
    }
}
