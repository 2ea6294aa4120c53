// Stand-in for Minecraft's server: one world from a world file, started, generated, joined by the
// client and stopped, firing the events the game fires. A world file holds "seed <n>", legend lines
// "<letter> <biome id>" and a grid of letters, one letter a chunk, north at the top.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.VanillaWorldgen;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    /** Chunks sent around the world's grid, as far as a client sees by default; those past the grid are terrain only. */
    private static final int VIEW_DISTANCE = 12;

    private final Path worldDir;
    private final long seed;
    private final Map<Character, String> legend = new HashMap<>();
    private final List<String> rows = new ArrayList<>();
    private RegistryAccess registries;
    private ServerLevel level;

    public MinecraftServer(Path worldDir, String worldFile) {
        this.worldDir = worldDir;
        long seed = 0;
        for (String line : worldFile.lines().map(String::trim).filter(line -> !line.isEmpty() && !line.startsWith("#")).toList()) {
            String[] words = line.split("\\s+");
            if (words[0].equals("seed")) seed = Long.parseLong(words[1]);
            else if (words.length == 2 && words[0].length() == 1) legend.put(words[0].charAt(0), words[1]);
            else rows.add(line);
        }
        this.seed = seed;
        if (rows.isEmpty() || rows.stream().anyMatch(row -> row.length() != rows.getFirst().length()
                || row.chars().anyMatch(letter -> !legend.containsKey((char) letter)))) {
            throw new IllegalArgumentException("A world file needs a rectangular grid of legend letters");
        }
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.id()).normalize();
    }

    public RegistryAccess registryAccess() {
        return registries;
    }

    public ServerLevel level() {
        return level;
    }

    /** Loads the registries (applying biome modifications), fires SERVER_STARTING, builds the terrain. */
    public void start() {
        registries = VanillaWorldgen.registries();
        var biomes = registries.lookupOrThrow(Registries.BIOME);
        BiomeModifications.apply(biomes, registries.lookupOrThrow(Registries.PLACED_FEATURE));
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
        Map<Character, Holder<Biome>> holders = new HashMap<>();
        legend.forEach((letter, id) -> holders.put(letter, biomes.getHolder(Identifier.parse(id))));
        var source = new BiomeSource(rows, holders);
        var dimension = VanillaWorldgen.dimension(legend.get(rows.getFirst().charAt(0)));
        level = new ServerLevel(dimension, registries, VanillaWorldgen.generator(dimension, source), seed);
        for (int z = 0; z < rows.size(); z++)
            for (int x = 0; x < rows.getFirst().length(); x++) level.generateTerrain(x, z);
    }

    /** Decorates every chunk, row by row, as the game's feature stage does. */
    public void generate() {
        for (int z = 0; z < rows.size(); z++)
            for (int x = 0; x < rows.getFirst().length(); x++) level.decorate(x, z);
    }

    public void stop() {
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }

    /**
     * Joins the client: it announces the payloads it can receive, the server fires JOIN, then sends
     * every chunk in view. On the integrated server the client's singleplayer server is this one.
     */
    public ClientLevel connect(Minecraft client, boolean integrated) {
        var listener = new ClientPacketListener(client);
        client.setConnection(listener, integrated ? this : null);
        client.level = new ClientLevel(registries, level.dimension(), BiomeManager.obfuscateSeed(seed));
        var handler = new ServerGamePacketListenerImpl(new ServerPlayer(ClientPlayNetworking.getGlobalReceivers()), listener);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, handler, this);
        for (int z = -VIEW_DISTANCE; z < rows.size() + VIEW_DISTANCE; z++)
            for (int x = -VIEW_DISTANCE; x < rows.getFirst().length() + VIEW_DISTANCE; x++) {
                LevelChunk chunk = level.getChunk(x, z);
                if (chunk == null) chunk = level.generateTerrain(x, z);
                client.level.getChunkSource().replaceWithPacketData(new LevelChunk(chunk));
            }
        return client.level;
    }

    public void disconnect(Minecraft client) {
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(client.getConnection(), client);
        client.level = null;
        client.setConnection(null, null);
    }
}
