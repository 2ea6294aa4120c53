// Stand-in for the Minecraft client: the open level, the screen holder and the connection.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.MinecraftServer;

public final class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Gui gui = new Gui(this);
    public final Font font = new Font();
    public ClientLevel level;
    private ClientPacketListener connection;
    private MinecraftServer singleplayerServer;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Runs a task on the client thread; the stand-in client has only that thread. */
    public void execute(Runnable task) {
        task.run();
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    /** The integrated server this client plays on, or null when on a remote server or in the menu. */
    public MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public void setConnection(ClientPacketListener connection, MinecraftServer singleplayerServer) {
        this.connection = connection;
        this.singleplayerServer = singleplayerServer;
    }
}
