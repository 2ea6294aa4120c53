// Stand-in for Minecraft's block tag keys (members are listed by Blocks).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/**
 * Holds only three block tags, unlike Minecraft's full set.
 */
public final class BlockTags {
    public static final TagKey<Block> DIRT = TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace("dirt"));
    public static final TagKey<Block> REPLACEABLE_BY_TREES =
            TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace("replaceable_by_trees"));
    public static final TagKey<Block> SUBSTRATE_OVERWORLD =
            TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace("substrate_overworld"));

    private BlockTags() {}
}
