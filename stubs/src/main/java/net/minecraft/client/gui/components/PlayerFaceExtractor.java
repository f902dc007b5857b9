// Stand-in for Minecraft's PlayerFaceExtractor: draws a player's face (and hat) from the skin texture.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.GuiPipeline;
import net.minecraft.resources.Identifier;

public final class PlayerFaceExtractor {
    private PlayerFaceExtractor() {}

    public static void extractRenderState(GuiGraphicsExtractor g, Identifier skin, int x, int y, int size, boolean hat,
            boolean upsideDown, int color) {
        g.blit(GuiPipeline.TEXTURED, skin, x, y, 8.0F, 8.0F, size, size, 8, 8, 64, 64, color);
        if (hat) g.blit(GuiPipeline.TEXTURED, skin, x, y, 40.0F, 8.0F, size, size, 8, 8, 64, 64, color);
    }
}
