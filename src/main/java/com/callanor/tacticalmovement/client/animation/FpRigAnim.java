/*
 * Keeps a smoothed 0..1 sprint weight that update() moves toward 1 while the local player sprints
 * on the ground and toward 0 otherwise.
 */
package com.callanor.tacticalmovement.client.animation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/** Vyhladzena vaha sprintu pre rig. */
public final class FpRigAnim {
    private FpRigAnim() {
    }

    private static float sprint;
    private static long lastNanos;

    public static void update() {
        long now = System.nanoTime();
        if (lastNanos != 0L && now - lastNanos < 2_000_000L) return; // ~500Hz cap
        float dt = lastNanos == 0L ? 0f : Math.clamp((now - lastNanos) / 1_000_000_000f, 0f, 0.1f);
        lastNanos = now;
        LocalPlayer player = Minecraft.getInstance().player;
        // A missing player counts as not running, so the weight eases back to 0.
        boolean running = player != null && player.isSprinting() && player.onGround();
        float target = running ? 1f : 0f;
        // Rate of 7 per second: at 60 fps, each update closes about 12 % of the remaining gap.
        sprint += (target - sprint) * Math.min(1f, dt * 7f);
    }

    /** 0 = bez sprintu, 1 = plny sprint na zemi. */
    public static float sprint() {
        return sprint;
    }
}
