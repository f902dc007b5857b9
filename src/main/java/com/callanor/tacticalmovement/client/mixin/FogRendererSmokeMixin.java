/*
 * Layers smoke fog over the game's fog. After FogRenderer.setupFog finishes, the handler passes
 * the FogData it returned, along with the camera and level, to SmokeFog.intoGameFog. The mixin
 * priority of 950 sits below the Mixin default of 1000.
 */
package com.callanor.tacticalmovement.client.mixin;

import com.callanor.tacticalmovement.client.SmokeFog;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.FogRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Overlays the smoke fog onto the fog returned by setupFog. */
@Mixin(value = FogRenderer.class, priority = 950)
public abstract class FogRendererSmokeMixin {
    @Inject(method = "setupFog", at = @At("RETURN"))
    private void tacticalMovement$smokeFog(Camera camera, int renderDistanceInChunks, DeltaTracker deltaTracker,
                                           float darkenWorldAmount, ClientLevel level, boolean shouldCreateBossFog,
                                           CallbackInfoReturnable<FogData> cir) {
        // Because the injection point is RETURN, the FogData handed over already holds the vanilla
        // fog for this frame.
        SmokeFog.intoGameFog(cir.getReturnValue(), camera, level);
    }
}
