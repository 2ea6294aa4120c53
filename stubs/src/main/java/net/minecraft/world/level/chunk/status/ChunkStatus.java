// Stand-in for Minecraft's ChunkStatus; stand-in chunks exist whole, so the status only names the request.
package net.minecraft.world.level.chunk.status;

public enum ChunkStatus { STRUCTURE_STARTS, STRUCTURE_REFERENCES, FULL }
