// Stand-in for Minecraft's Gui: holds the open screen and the in-game HUD.
package net.minecraft.client.gui;

import net.minecraft.client.gui.screens.Screen;

public class Gui {
    public final Hud hud = new Hud();
    private Screen screen;

    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen next) {
        Screen old = screen;
        screen = next;
        System.out.println("[screen] " + (next == null ? "none" : next.getClass().getSimpleName()));
        // Unlike Minecraft, removed() runs after the new screen is stored, not before.
        if (old != null && old != next) old.removed();
        if (next != null) next.init(net.minecraft.client.Minecraft.getInstance());
    }

    public void tick() {
        if (screen != null) screen.tick();
    }
}
