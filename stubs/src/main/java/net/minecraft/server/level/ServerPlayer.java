// Stand-in for Minecraft's ServerPlayer: the payload channels its client announced on joining.
package net.minecraft.server.level;

import java.util.Set;

import net.minecraft.resources.Identifier;

public record ServerPlayer(Set<Identifier> channels) {}
