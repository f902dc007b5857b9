/*
 * Advances BusPlatform once per rendered frame. The hook sits at the HEAD of GameRenderer.render,
 * so the update lands before anything in that frame is drawn.
 */
package com.callanor.tacticalmovement.client.mixin;

import com.callanor.tacticalmovement.client.BusPlatform;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Advances the bus view once per frame. Runs at HEAD of render, before the level renders. */
@Mixin(GameRenderer.class)
public abstract class GameRendererBusViewMixin {
    @Inject(method = "render", at = @At("HEAD"))
    private void tacticalMovement$busView(CallbackInfo ci) {
        // The partial tick lets BusPlatform place the view between game ticks for this frame.
        BusPlatform.frame(Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(true));
    }
}
