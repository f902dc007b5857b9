/*
 * Idle sword inspect in first person. applyArm() runs every frame while the sword is drawn: after
 * idleDelay seconds without moving or swinging it plays a `seconds`-long inspect that lifts and
 * turns the blade, flips it, and brings the off hand in along it. Moving or swinging fades the
 * inspect out; not drawing the sword for 0.25 s resets it.
 */
package com.callanor.tacticalmovement.client.animation;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;

/** Prehliadka mecom pri necinnosti. */
public final class SwordInspect {
    public static float idleDelay = 8.0F;
    public static float seconds = 2.6F;

    private static long lastNanos, idleSince, startNanos = -1L;
    private static float p, live;

    private SwordInspect() {
    }

    private static float smooth(float x) {
        x = Math.clamp(x, 0f, 1f);
        return x * x * (3f - 2f * x);
    }

    /** Rises over a..b and falls over c..d. */
    private static float env(float a, float b, float c, float d) {
        return smooth((p - a) / (b - a)) * (1f - smooth((p - c) / (d - c)));
    }

    private static void update() {
        long now = System.nanoTime();
        float dt = Math.clamp((now - lastNanos) / 1_000_000_000f, 0f, 0.1f);
        if (now - lastNanos > 250_000_000L) {
            idleSince = now;
            startNanos = -1L;
        }
        lastNanos = now;
        LocalPlayer player = Minecraft.getInstance().player;
        boolean quiet = player != null && SwordSway.speed() < 0.05f && player.getSwingAnimation(1f) <= 0f;
        if (!quiet) idleSince = now;
        if (startNanos < 0L && now - idleSince > (long) (idleDelay * 1e9)) {
            startNanos = now;
            live = 1f;
        }
        if (startNanos < 0L) return;
        p = (now - startNanos) / 1_000_000_000f / Math.max(0.1f, seconds);
        if (!quiet) live = Math.max(0f, live - dt * 6f);
        if (p >= 1f || live <= 0f) {
            startNanos = -1L;
            idleSince = now;
        }
    }

    public static void applyArm(PoseStack pose, int side) {
        update();
        if (startNanos < 0L) return;
        float r = env(0f, 0.18f, 0.82f, 1f) * live;
        float flip = smooth((p - 0.45f) / 0.15f);
        pose.translate(side * -0.12f * r, 0.06f * r, -0.05f * r);
        pose.rotateDegrees(Axis.YP, side * 18f * r);
        pose.rotateDegrees(Axis.ZP, side * Mth.lerp(flip, -30f, 25f) * r);
        pose.rotateDegrees(Axis.XP, 8f * r);
    }

    /** 0..1 weight of the off hand; 0 while no inspect runs. */
    public static float offWeight() {
        return startNanos < 0L ? 0f : env(0.22f, 0.36f, 0.70f, 0.84f) * live;
    }

    public static void applyOffArm(PoseStack pose, int side) {
        float w = offWeight();
        int o = -side;
        // The hand slides along the blade while it is up.
        float reach = Mth.sin(Math.clamp((p - 0.36f) / 0.34f, 0f, 1f) * (float) Math.PI);
        pose.translate(o * (-0.46f + 0.18f * w), 0.16f - 0.7f * (1f - w) + 0.05f * reach, 0.10f - 0.12f * reach);
        pose.rotateDegrees(Axis.XP, -12f - 10f * reach);
        pose.rotateDegrees(Axis.YP, o * -12f);
        pose.rotateDegrees(Axis.ZP, o * (42f + 10f * reach));
    }
}
