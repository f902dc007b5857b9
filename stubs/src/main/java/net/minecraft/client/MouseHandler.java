// Stand-in for Minecraft's MouseHandler: accumulated mouse movement turns the player; scrolling steps the hotbar.
package net.minecraft.client;

import net.minecraft.world.entity.player.Inventory;

public class MouseHandler {
    private final Minecraft minecraft;
    private double accumulatedDX;
    private double accumulatedDY;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void onMove(long window, double dx, double dy) {
        accumulatedDX += dx;
        accumulatedDY += dy;
    }

    public void onScroll(long window, double xoffset, double yoffset) {
        if (minecraft.player == null || minecraft.gui.screen() != null) return;
        Inventory inventory = minecraft.player.getInventory();
        inventory.setSelectedSlot(ScrollWheelHandler.getNextScrollWheelSelection(yoffset, inventory.getSelectedSlot(), 9));
    }

    /** Applies the accumulated movement at 0.15 degrees per pixel, then clears it. */
    public void turnPlayer(double dt) {
        double dx = accumulatedDX;
        double dy = accumulatedDY;
        accumulatedDX = 0.0;
        accumulatedDY = 0.0;
        if (minecraft.player == null || dx == 0.0 && dy == 0.0) return;
        // No mouse sensitivity scaling is applied here, unlike Minecraft, which scales the
        // movement by the sensitivity option before turning.
        minecraft.player.setYRot(minecraft.player.getYRot() + (float) dx * 0.15F);
        minecraft.player.setXRot(Math.clamp(minecraft.player.getXRot() + (float) dy * 0.15F, -90.0F, 90.0F));
    }
}
