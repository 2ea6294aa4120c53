// Stand-in for Minecraft's Font: headless, nothing is drawn.
package net.minecraft.client.gui;

public final class Font {}
