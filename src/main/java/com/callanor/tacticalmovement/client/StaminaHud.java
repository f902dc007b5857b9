/*
 * Draws a 100×3 stamina bar, attached after the vanilla crosshair element and wrapped by HudSway.
 * It reads stamina and exhaustion from the player through MovementStateAccess and scales stamina
 * by StaminaConfig.max. The lastActive timestamp, kept across frames, drives the delayed fade-out.
 */
package com.callanor.tacticalmovement.client;

import com.callanor.tacticalmovement.TacticalMovement;
import com.callanor.tacticalmovement.movement.MovementStateAccess;
import com.callanor.tacticalmovement.movement.StaminaConfig;

import com.callanor.tacticalmovement.network.StaminaPayload;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;

/**
 * A slim bar above the hotbar showing stamina, visible while it is below full or exhausted,
 * fading out shortly after.
 */
public final class StaminaHud {
    private static final int WIDTH = 100;
    private static final int HEIGHT = 3;
    /** Nanoseconds of the last moment stamina was below full or exhausted. */
    private static long lastActive;

    private StaminaHud() {
    }

    public static void register() {
        HudElementRegistry.attachElementAfter(VanillaHudElements.CROSSHAIR,
                TacticalMovement.id("stamina"), HudSway.wrap(StaminaHud::render));
        // The server's stamina lands on the local player, where the bar reads it.
        ClientPlayNetworking.registerGlobalReceiver(StaminaPayload.TYPE, (payload, context) -> {
            if (context.client().player instanceof MovementStateAccess state) {
                state.tacticalMovement$setStamina(payload.stamina());
                state.tacticalMovement$setExhausted(payload.exhausted());
            }
        });
    }

    private static void render(GuiGraphicsExtractor graphics) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Creative and spectator players never see the bar.
        if (player == null || player.isCreative() || player.isSpectator()) {
            return;
        }
        MovementStateAccess state = (MovementStateAccess) player;
        float max = StaminaConfig.max;
        float fraction = Math.clamp(state.tacticalMovement$getStamina() / max, 0, 1);
        boolean exhausted = state.tacticalMovement$isExhausted();

        long now = System.nanoTime();
        // Anything at or above 0.995 counts as full, so a tiny leftover doesn't keep the bar up.
        if (fraction < 0.995F || exhausted) {
            lastActive = now;
        }
        // Appears the instant the drain starts, holds a little after a full recovery, fades out.
        float idle = (now - lastActive) / 1_000_000_000.0F;
        // Fully opaque for 0.8 s after the last active frame, then linear to zero over 0.5 s; for
        // example, idle 1.05 s gives alpha 0.5.
        float alpha = 1.0F - Math.clamp((idle - 0.8F) / 0.5F, 0, 1);
        if (alpha <= 0.01F) {
            return;
        }
        int alphaByte = ((int) (alpha * 255.0F)) & 0xFF;

        // Red when exhausted, orange below 15%, light blue otherwise.
        int rgb = exhausted ? 0xE04848 : fraction < 0.15F ? 0xFFB347 : 0x9FD8FF;
        int x0 = graphics.guiWidth() / 2 - WIDTH / 2;
        // The bar sits 66 pixels above the bottom of the GUI.
        int y0 = graphics.guiHeight() - 66;
        // A black backdrop one pixel wider on every side, at 5/8 of the bar's alpha.
        graphics.fill(x0 - 1, y0 - 1, x0 + WIDTH + 1, y0 + HEIGHT + 1, (alphaByte * 5 / 8) << 24);
        // For example, fraction 0.37 fills 37 of the 100 pixels.
        int filled = Math.round(fraction * WIDTH);
        if (filled > 0) {
            graphics.fill(x0, y0, x0 + filled, y0 + HEIGHT, (alphaByte << 24) | rgb);
        }
    }
}
