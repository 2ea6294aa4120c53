// Stand-in for Mod Menu: makes a mod's settings screen through its "modmenu" entrypoint's factory.
package com.terraformersmc.modmenu;

import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.screens.Screen;

public final class ModMenu {
    private ModMenu() {}

    public static Screen getConfigScreen(String modId, Screen parent) {
        return FabricLoader.getInstance().getEntrypoints("modmenu", modId, ModMenuApi.class).stream()
                .map(api -> (Screen) api.getModConfigScreenFactory().create(parent))
                .filter(screen -> screen != null).findFirst().orElse(null);
    }
}
