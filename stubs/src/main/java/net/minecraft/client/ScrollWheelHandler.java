// Stand-in for Minecraft's ScrollWheelHandler: steps a hotbar selection by one slot per scroll, wrapping round.
package net.minecraft.client;

public class ScrollWheelHandler {
    public static int getNextScrollWheelSelection(double delta, int selected, int max) {
        int step = (int) Math.signum(delta);
        return Math.floorMod(selected - step, max);
    }
}
