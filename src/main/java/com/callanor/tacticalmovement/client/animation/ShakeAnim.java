/*
 * The "shake" emote: start() puts the entity into the FigurePoses "shake" pose, and apply() then
 * bounces and sways the posed model on top of it, scaled by that pose's blend weight. phase() is a
 * shared clock in radians, so the figure physics and every model shake in step.
 */
package com.callanor.tacticalmovement.client.animation;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.util.Mth;

/** Animacia trasenia nad pozou "shake". */
public final class ShakeAnim {
    /** Shake cycles per second. */
    public static float rate = 2.4F;
    /** Vertical bounce of the whole model in model pixels. */
    public static float bounce = 0.8F;
    /** Side sway of the whole model in radians. */
    public static float sway = 0.06F;

    private static final long CLOCK_START = System.nanoTime();

    private ShakeAnim() {
    }

    public static void start(int id) {
        FigurePoses.start(id, "shake", false);
    }

    /** True while the shake pose runs and is not fading out. */
    public static boolean isActive(int id) {
        return FigurePoses.isPosed(id, "shake");
    }

    /** Continuous phase; it wraps only every 1000 cycles. */
    public static float phase(AvatarRenderState state) {
        double t = (System.nanoTime() - CLOCK_START) / 1e9 * rate;
        return (float) ((t % 1000.0) * Math.PI * 2.0);
    }

    public static void apply(AvatarRenderState state, PlayerModel m) {
        float w = FigurePoses.weightOf(state, "shake");
        if (w <= 0.0005f) return;
        float side = FigurePoses.lastFlipped ? -1f : 1f;
        float ph = phase(state);
        m.root().y += bounce * Mth.sin(ph) * w;
        m.root().zRot += sway * Mth.cos(ph) * side * w;
        // The head counters half of the sway so the gaze stays steady.
        m.head.zRot -= sway * 0.5f * Mth.cos(ph) * side * w;
    }
}
