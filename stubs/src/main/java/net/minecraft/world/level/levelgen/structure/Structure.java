// Stand-in for Minecraft's Structure type: just its name.
package net.minecraft.world.level.levelgen.structure;

public record Structure(String name) {}
