/*
 * Single place where this package switches the client to another screen.
 */
package com.elsavik.biomeblender.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

final class ScreenPlatform {
    static void show(Screen screen) { Minecraft.getInstance().gui.setScreen(screen); }
}
