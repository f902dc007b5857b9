// Stand-in for Minecraft's DeltaTracker: the partial tick of the current frame, set by the host.
package net.minecraft.client;

public class DeltaTracker {
    private float partialTick = 1.0F;

    public float getGameTimeDeltaPartialTick(boolean runsNormally) {
        return partialTick;
    }

    public void setPartialTick(float partialTick) {
        this.partialTick = partialTick;
    }
}
