/*
 * While GameOverCutscene is active, replaces the HUD's render-state extraction with the cutscene
 * overlay, drawn into the same GuiGraphicsExtractor. When it is inactive, the handler does nothing
 * and the vanilla HUD runs as usual.
 */
package com.callanor.tacticalmovement.client.mixin;

import com.callanor.tacticalmovement.client.cutscene.GameOverCutscene;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** During the game-over cutscene: hides the HUD and draws the cutscene overlay instead. */
@Mixin(Hud.class)
public abstract class HudCutsceneMixin {
    @Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
    private void tacticalMovement$cutsceneHud(GuiGraphicsExtractor graphics, CallbackInfo ci) {
        if (GameOverCutscene.isActive()) {
            // Draw the cutscene overlay in the HUD pass and hide everything else.
            GameOverCutscene.renderOverlay(graphics, Minecraft.getInstance().getDeltaTracker());
            // Cancelling at HEAD skips the whole vanilla HUD body, so the overlay is the only
            // thing extracted in this pass.
            ci.cancel();
        }
    }
}
