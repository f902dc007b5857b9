// Stand-in for Minecraft's Hud: the in-game HUD's hidden flag and overlay message.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Hud {
    private boolean hidden;

    public boolean isHidden() {
        return hidden;
    }

    public void toggle() {
        hidden = !hidden;
    }

    public void setOverlayMessage(Component message, boolean animate) {
        System.out.println("[overlay] " + message.getString());
    }
}
