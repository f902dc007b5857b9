/*
 * Draws a scope overlay whose strength follows the first-person aim amount, read each frame from
 * GunFirstPerson.scope(). register adds the overlay just before the crosshair. It also wraps the
 * crosshair element so the vanilla one draws only while that amount is below one half. The overlay
 * is a square texture as tall as the screen and centred horizontally, and the bands either side
 * are darkened. The alpha of both the bands and the texture scales with the amount.
 */
package com.callanor.tacticalmovement.client;

import com.callanor.tacticalmovement.TacticalMovement;
import com.callanor.tacticalmovement.client.animation.GunFirstPerson;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.GuiPipeline;
import net.minecraft.resources.Identifier;

/** ADS scope overlay: darkened sides with the scope texture in the middle. */
public final class ScopeHud {
    private ScopeHud() {
    }

    private static final Identifier SCOPE = TacticalMovement.id("textures/gui/scope.png");
    /** Peak darkness of the sides — the scene stays visible behind them. */
    private static final float OUT_ALPHA = 0.82f;

    /**
     * At full scope the side bands reach 0.82 × 255, about 209 alpha.
     */
    public static void register() {
        HudElementRegistry.attachElementBefore(
                VanillaHudElements.CROSSHAIR,
                TacticalMovement.id("scope"),
                ScopeHud::render);
        // Hide vanilla's crosshair while looking through the scope so it
        // doesn't double up on the art.
        HudElementRegistry.replaceElement(
                VanillaHudElements.CROSSHAIR,
                crosshair -> g -> {
                    // The crosshair is hidden once the scope is at least halfway in and returns as
                    // it falls back below that.
                    if (shown() < 0.5f) {
                        crosshair.extractRenderState(g);
                    }
                });
    }

    /** Scope amount in first person, 0 otherwise. */
    private static float shown() {
        var mc = Minecraft.getInstance();
        // In any other camera mode the amount is 0, so no overlay is drawn and the crosshair
        // stays.
        return mc.options.getCameraType().isFirstPerson() ? GunFirstPerson.scope() : 0f;
    }

    private static void render(GuiGraphicsExtractor g) {
        float s = shown();
        if (s <= 0f) return;
        int w = g.guiWidth();
        int h = g.guiHeight();
        int size = h; // the scope PNG is square
        // Example: on a 480 × 270 GUI, x = 105, so the bands cover 0–105 and 375–480.
        int x = (w - size) / 2;
        int y = 0;

        // Darken the screen either side of the square scope texture, then draw the scope.
        int dark = Math.round(255f * OUT_ALPHA * s) << 24;
        // Alpha is in the top byte with zero RGB, so the bands are translucent black.
        g.fill(0, 0, x, h, dark);
        g.fill(x + size, 0, w, h, dark);
        // The whole 512 × 512 texture is stretched to size × size, and its alpha rises with the
        // scope amount.
        g.blit(
                GuiPipeline.TEXTURED, SCOPE, x, y,
                0f, 0f, size, size, 512, 512, 512, 512,
                (Math.round(255f * s) << 24) | 0xFFFFFF);
    }
}
