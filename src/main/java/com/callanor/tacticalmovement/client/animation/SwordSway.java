/*
 * Shared movement source for the first-person sword sway, the hand and camera bob and the HUD bob.
 * update() may be called several times per frame; calls closer than 2 ms are skipped, so every
 * reader in a frame sees the same values. speed() is the local player's smoothed horizontal
 * ground speed, where 1 is about walking pace, and phase() is the gait angle in radians, advanced
 * in proportion to that speed.
 */
package com.callanor.tacticalmovement.client.animation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

/** Rychlost a faza kroku pre kyvanie mecom a kamerou. */
public final class SwordSway {
    /** Horizontal delta movement per tick that counts as speed 1. */
    public static float walkSpeed = 0.1F;
    /** Phase advance in radians per second at speed 1, about 1.3 side-to-side cycles. */
    public static float strideRate = 8.0F;

    private static final float TWO_PI = (float) (Math.PI * 2.0);

    private static float speed;
    private static float phase;
    private static long lastNanos;

    private SwordSway() {
    }

    public static void update() {
        long now = System.nanoTime();
        if (lastNanos != 0L && now - lastNanos < 2_000_000L) return; // ~500Hz cap
        float dt = lastNanos == 0L ? 0f : Math.clamp((now - lastNanos) / 1_000_000_000f, 0f, 0.1f);
        lastNanos = now;
        LocalPlayer player = Minecraft.getInstance().player;
        // In the air or without a player the sway settles to rest.
        float target = 0f;
        if (player != null && player.onGround()) {
            Vec3 v = player.getDeltaMovement();
            target = Math.clamp((float) Math.sqrt(v.x * v.x + v.z * v.z) / walkSpeed, 0f, 1f);
        }
        speed += (target - speed) * Math.min(1f, dt * 8f);
        phase += dt * strideRate * speed;
        // Wrapping by a full turn leaves sin(phase) and sin(2 * phase) unchanged.
        if (phase > TWO_PI) phase -= TWO_PI;
    }

    /** 0 = stoji, 1 = chodza alebo rychlejsie. */
    public static float speed() {
        return speed;
    }

    /** Faza kroku v radianoch, 0..2π. */
    public static float phase() {
        return phase;
    }
}
