// Stand-in for the game's client main class, running one scripted session of the game after Fabric
// Loader has started the mods:
//   generate <world file> [file...]   start a server on a new world, generate it, print its map
//   server <world file> [file...]     start a server, join it from a remote client, show the
//                                     settings screen the joined client opens
//   client <world file> [file...]     as generate, then join and print tints and weather along the
//                                     middle of the last chunk row
//   screen [label | =text]...         open the mod's settings screen as Mod Menu does, press the
//                                     buttons whose labels start with the words, type =text, then
//                                     print the config files
// Extra files are copied into the new world's folder, as a player drops files into a save.
package net.minecraft.client.main;

import com.terraformersmc.modmenu.ModMenu;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.WeatherEffectRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public final class Main {
    private static final Map<String, Character> GROUND = Map.ofEntries(Map.entry("grass_block", 'g'),
            Map.entry("dirt", 'd'), Map.entry("coarse_dirt", 'c'), Map.entry("podzol", 'p'), Map.entry("mycelium", 'm'),
            Map.entry("mud", 'u'), Map.entry("sand", 's'), Map.entry("red_sand", 'r'), Map.entry("water", '~'),
            Map.entry("ice", 'i'), Map.entry("snow_block", 'b'), Map.entry("crimson_nylium", 'n'),
            Map.entry("warped_nylium", 'w'), Map.entry("netherrack", 'x'), Map.entry("end_stone", 'e'));

    private Main() {}

    /**
     * Unlike the game's main class, which parses launch options and opens the game window, this
     * runs one scripted session chosen by the first argument and then returns.
     */
    public static void main(String[] args) throws IOException {
        FabricLoader.getInstance().launch();
        var minecraft = Minecraft.getInstance();
        switch (args.length == 0 ? "" : args[0]) {
            case "generate" -> {
                var server = start(args);
                server.generate();
                printMap(server.level());
                server.stop();
            }
            case "server" -> {
                var server = start(args);
                server.connect(minecraft, false);
                System.out.println("Joined as a remote player; the settings screen shows what the client installed:");
                openSettings(minecraft);
                press(minecraft, "Next page");
                server.disconnect(minecraft);
                server.stop();
            }
            case "client" -> {
                var server = start(args);
                server.generate();
                printLine(server, minecraft);
                server.disconnect(minecraft);
                server.stop();
            }
            case "screen" -> {
                openSettings(minecraft);
                for (int i = 1; i < args.length; i++) {
                    if (args[i].startsWith("=") && minecraft.gui.screen().getFocused() instanceof EditBox box) {
                        System.out.println("> type " + args[i].substring(1));
                        box.setValue(args[i].substring(1));
                    } else {
                        press(minecraft, args[i]);
                    }
                }
                try (var files = Files.list(FabricLoader.getInstance().getConfigDir())) {
                    for (Path file : files.sorted().toList()) System.out.println("== " + file + "\n" + Files.readString(file));
                } catch (java.nio.file.NoSuchFileException missing) {
                    System.out.println("No config files were saved.");
                }
            }
            default -> System.out.println("Usage: generate|server|client <world file> [file...], or screen [label | =text]...");
        }
    }

    private static MinecraftServer start(String[] args) throws IOException {
        Path worldFile = Path.of(args[1]);
        Path worldDir = FabricLoader.getInstance().getGameDir().resolve("saves")
                .resolve(worldFile.getFileName().toString().replaceFirst("\\.[^.]*$", ""));
        if (Files.exists(worldDir)) {
            try (var old = Files.walk(worldDir)) {
                for (Path path : old.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
            }
        }
        Files.createDirectories(worldDir);
        for (int i = 2; i < args.length; i++) Files.copy(Path.of(args[i]), worldDir.resolve(Path.of(args[i]).getFileName()));
        var server = new MinecraftServer(worldDir, Files.readString(worldFile));
        server.start();
        return server;
    }

    private static void openSettings(Minecraft minecraft) {
        var parent = new Screen(Component.literal("Mods")) {};
        minecraft.gui.setScreen(ModMenu.getConfigScreen("biomeblender", parent));
        printScreen(minecraft);
    }

    private static void press(Minecraft minecraft, String label) {
        var button = minecraft.gui.screen().children().stream()
                .filter(widget -> widget instanceof Button && widget.getMessage().getString().startsWith(label))
                .map(Button.class::cast).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No button starts with \"" + label + "\""));
        System.out.println("> press " + button.getMessage().getString() + (button.active ? "" : " (inactive: nothing happens)"));
        button.onPress();
        printScreen(minecraft);
    }

    private static void printScreen(Minecraft minecraft) {
        var screen = minecraft.gui.screen();
        System.out.println(screen == null ? "(no screen)" : "Screen \"" + screen.getTitle().getString() + "\"");
        if (screen != null) screen.children().forEach(widget -> System.out.println("  " + widget));
    }

    private static BlockPos surface(ServerLevel level, int x, int z) {
        return new BlockPos(x, level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1, z);
    }

    /** One character a column: its top block, a snow layer count, * for plants, a letter for each tree. */
    private static void printMap(ServerLevel level) {
        Map<String, Character> trees = new LinkedHashMap<>();
        var source = level.getChunkSource().getGenerator().getBiomeSource();
        var map = new StringBuilder();
        Map<String, Map<String, Integer>> counts = new LinkedHashMap<>();
        for (int z = 0; z < source.depthInChunks() * 16; z++) {
            for (int x = 0; x < source.widthInChunks() * 16; x++) {
                BlockState top = level.getBlockState(surface(level, x, z));
                String name = top.getBlock().name();
                char symbol;
                if (top.is(Blocks.SNOW)) symbol = (char) ('0' + top.getValue(SnowLayerBlock.LAYERS));
                else if (top.is(BlockTags.REPLACEABLE_BY_TREES)) symbol = '*';
                else if (name.contains(":")) symbol = trees.computeIfAbsent(name, tree -> treeLetter(tree, trees));
                else symbol = GROUND.getOrDefault(name, '?');
                map.append(symbol);
                String chunk = "chunk " + (x >> 4) + "," + (z >> 4) + " "
                        + level.getBiome(new BlockPos(x, 64, z)).unwrapKey().orElseThrow().identifier().path();
                counts.computeIfAbsent(chunk, key -> new TreeMap<>()).merge(top.is(Blocks.SNOW) ? "snow" : name, 1, Integer::sum);
            }
            map.append('\n');
        }
        System.out.println("Legend: " + new TreeMap<>(GROUND) + ", 1-8 snow layers, * plant, trees " + trees);
        System.out.print(map);
        System.out.println("Top blocks per chunk (columns):");
        counts.forEach((chunk, blocks) -> System.out.println("  " + chunk + ": " + blocks));
    }

    /** The first letter of the tree's name, or the next letter not yet taken. */
    private static char treeLetter(String name, Map<String, Character> taken) {
        char letter = Character.toUpperCase(name.charAt(name.indexOf(':') + 1));
        while (taken.containsValue(letter)) letter = letter == 'Z' ? 'A' : (char) (letter + 1);
        return letter;
    }

    /** Tints and precipitation along the world's middle row, every 4 blocks, as the client level answers. */
    private static void printLine(MinecraftServer server, Minecraft minecraft) {
        var level = server.connect(minecraft, true);
        var renderer = new WeatherEffectRenderer();
        var source = server.level().getChunkSource().getGenerator().getBiomeSource();
        int z = source.depthInChunks() * 16 - 8;
        System.out.println("Along z=" + z + ": x, biome, grass, foliage, precipitation (level / weather renderer)");
        for (int x = 0; x < source.widthInChunks() * 16; x += 4) {
            BlockPos pos = surface(server.level(), x, z).above();
            System.out.printf("  %4d %-24s #%06X #%06X %s / %s%n", x,
                    level.getBiome(pos).unwrapKey().orElseThrow().identifier().path(),
                    level.getBlockTint(pos, BiomeColors.GRASS_COLOR_RESOLVER) & 0xFFFFFF,
                    level.getBlockTint(pos, BiomeColors.FOLIAGE_COLOR_RESOLVER) & 0xFFFFFF,
                    level.getPrecipitationAt(pos), renderer.getPrecipitationAt(level, pos));
        }
    }
}
