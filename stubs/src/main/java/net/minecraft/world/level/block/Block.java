// Stand-in for Minecraft's Block: a name, whether it is a solid full block, its tags and properties.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class Block {
    public static final int UPDATE_CLIENTS = 2;

    private final String name;
    private final boolean solid;
    private final Set<TagKey<Block>> tags;
    private final BlockState defaultState;

    public Block(String name, boolean solid, Set<TagKey<Block>> tags, List<Property<?>> properties) {
        this.name = name;
        this.solid = solid;
        this.tags = Set.copyOf(tags);
        Map<Property<?>, Comparable<?>> values = new HashMap<>();
        properties.forEach(property -> values.put(property, property.defaultValue()));
        this.defaultState = new BlockState(this, values);
    }

    public String name() { return name; }
    public boolean solid() { return solid; }
    public Set<TagKey<Block>> tags() { return tags; }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public boolean canSurvive(LevelReader level, BlockPos pos) {
        return true;
    }

    @Override
    public String toString() {
        // Gives the bare name, where Minecraft prints a block as its registry id inside Block{}.
        return name;
    }
}
