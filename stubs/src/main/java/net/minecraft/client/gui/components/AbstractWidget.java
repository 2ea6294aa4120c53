// Stand-in for Minecraft's AbstractWidget: a headless widget with its message, bounds and tooltip.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    public boolean active = true;
    private Component message;
    private Tooltip tooltip;
    /**
     * Bounds are fixed at creation here, whereas Minecraft's widget can be moved and resized
     * afterwards.
     */
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public Component getMessage() { return message; }
    public void setMessage(Component message) { this.message = message; }
    public void setTooltip(Tooltip tooltip) { this.tooltip = tooltip; }

    @Override
    public String toString() {
        return "[" + message.getString() + "]" + (active ? "" : " (inactive)") + " at " + x + "," + y + " " + width + "x" + height
                + (tooltip == null ? "" : ", tooltip: " + tooltip.message().getString());
    }
}
