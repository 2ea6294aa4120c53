/*
 * Points Mod Menu at BlenderConfigScreen, whose constructor receives the parent screen, as this
 * mod's configuration screen.
 */
package com.elsavik.biomeblender.client.compat;

import com.elsavik.biomeblender.client.BlenderConfigScreen;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public final class BiomeBlenderModMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return BlenderConfigScreen::new;
    }
}
