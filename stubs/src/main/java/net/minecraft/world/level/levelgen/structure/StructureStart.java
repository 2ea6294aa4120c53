// Stand-in for Minecraft's StructureStart: where a structure stands, if it generated.
package net.minecraft.world.level.levelgen.structure;

public record StructureStart(Structure structure, BoundingBox box, boolean isValid) {
    public BoundingBox getBoundingBox() {
        return box;
    }
}
