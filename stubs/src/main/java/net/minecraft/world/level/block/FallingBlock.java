// Stand-in for Minecraft's FallingBlock (sand, red sand, gravel).
package net.minecraft.world.level.block;

import java.util.List;
import java.util.Set;

import net.minecraft.tags.TagKey;

public class FallingBlock extends Block {
    public FallingBlock(String name, Set<TagKey<Block>> tags) {
        super(name, true, tags, List.of());
    }
}
