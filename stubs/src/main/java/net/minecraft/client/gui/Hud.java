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

    /** Draws the HUD layers in order; a vanilla layer prints its own id. */
    public void extractRenderState(GuiGraphicsExtractor graphics) {
        if (hidden) return;
        java.util.Map<net.minecraft.resources.Identifier, net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement> vanilla =
                new java.util.HashMap<>();
        for (net.minecraft.resources.Identifier id : net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements.ORDER) {
            vanilla.put(id, g -> System.out.println("[hud] vanilla " + id.getPath()));
        }
        net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry.extractAll(graphics, vanilla);
    }

    public void setOverlayMessage(Component message, boolean animate) {
        System.out.println("[overlay] " + message.getString());
    }
}
