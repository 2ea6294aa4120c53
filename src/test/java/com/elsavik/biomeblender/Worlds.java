package com.elsavik.biomeblender;

import com.elsavik.biomeblender.config.BlenderConfig;

import java.nio.file.Path;
import java.util.Set;
import java.util.function.Predicate;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Starts stand-in servers on new worlds, with the mod loaded as Fabric Loader loads it. */
public final class Worlds {
  private Worlds() {}

  /** A started server (terrain built, not yet decorated) on a world with these settings JSON. */
  public static MinecraftServer start(Path dir, String settings, String... world) {
    // Launching first loads the mod before any settings are written or read.
    FabricLoader.getInstance().launch();
    // Decoding here means malformed settings fail the test before a world exists. The file goes
    // into the world directory before the server starts.
    BlenderConfig.save(dir.resolve("biomeblender.json"), BlenderConfig.decode(settings));
    // Legend lines and chunk rows are passed to the server as one text, joined by newlines.
    MinecraftServer server = new MinecraftServer(dir, String.join("\n", world));
    server.start();
    return server;
  }

  /** Columns x in [minX, maxX), z in [minZ, minZ + 16), whose block at y passes the test. */
  public static int count(Level level, int minX, int maxX, int minZ, int y, Predicate<BlockState> test) {
    int count = 0;
    for (int x = minX; x < maxX; x++)
      for (int z = minZ; z < minZ + 16; z++)
        if (test.test(level.getBlockState(new BlockPos(x, y, z)))) count++;
    return count;
  }

  public static Predicate<BlockState> named(String... names) {
    // Set.of rejects duplicate and null names, so every name given must be distinct.
    return state -> Set.of(names).contains(state.getBlock().name());
  }
}
