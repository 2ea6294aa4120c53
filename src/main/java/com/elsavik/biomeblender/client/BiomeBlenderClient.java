/*
 * Client entry point that applies blend settings received from the server and falls back to
 * defaults after leaving a remote server.
 */
package com.elsavik.biomeblender.client;

import com.elsavik.biomeblender.config.SettingsPayload;
import com.elsavik.biomeblender.core.BlendSettings;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.screens.Screen;

public final class BiomeBlenderClient implements ClientModInitializer {
    public static void show(Screen screen) { ScreenPlatform.show(screen); }
    @Override
    public void onInitializeClient() {
        ClientPlayNetworking.registerGlobalReceiver(SettingsPayload.TYPE, (payload, context) -> {
            BlendSettings settings = com.elsavik.biomeblender.config.BlenderConfig.decode(payload.json());
            // Install and cache clearing run through execute on the client; tint caches are
            // cleared so cached colours are recomputed with the new settings, and with no level
            // loaded there is nothing to clear.
            net.minecraft.client.Minecraft.getInstance().execute(() -> {
                BlendSettings.install(settings);
                if (net.minecraft.client.Minecraft.getInstance().level != null) net.minecraft.client.Minecraft.getInstance().level.clearTintCaches();
            });
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // Only remote disconnects reset to defaults; with an integrated server present, the
            // installed settings are left as they are.
            if (client.getSingleplayerServer() == null) BlendSettings.install(BlendSettings.DEFAULT);
        });
    }
}
