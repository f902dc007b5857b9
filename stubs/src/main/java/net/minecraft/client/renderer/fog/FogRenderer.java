// Stand-in for Minecraft's FogRenderer: the frame's fog distances from the render distance.
package net.minecraft.client.renderer.fog;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;

public class FogRenderer {
    public FogData setupFog(Camera camera, int renderDistanceInChunks, DeltaTracker deltaTracker, float darkenWorldAmount,
            ClientLevel level, boolean shouldCreateBossFog) {
        FogData fog = new FogData();
        // Fixed distances from render distance only; colour stays zero, unlike Minecraft.
        fog.environmentalEnd = renderDistanceInChunks * 16.0F;
        fog.environmentalStart = fog.environmentalEnd * 0.9F;
        fog.skyEnd = fog.environmentalEnd;
        fog.cloudEnd = fog.environmentalEnd;
        return fog;
    }
}
