// Stand-in for Minecraft's Screen: a GUI screen.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;

public abstract class Screen {
    protected Minecraft minecraft;

    public void init(Minecraft minecraft) {
        this.minecraft = minecraft;
        init();
    }

    protected void init() {
    }

    public void tick() {
    }

    public void removed() {
    }
}
