/*
 * Drives the first-person arm animation for crawling, for diving into prone and for pushing up out
 * of prone. update() reads the player's stance and prone blend, rate-limits itself, and moves the
 * shared static state toward new values: crawl weight, dive weight, off-hand visibility, smoothed
 * ground speed and the stroke phase. applyArm() and elbow() only read that state, so they show
 * whatever the last update() produced. Both of them call push(), which clears the push when it
 * finishes, and armStroke(), which overwrites the shared S buffer that they read straight after.
 */
package com.callanor.tacticalmovement.client.animation;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.callanor.tacticalmovement.movement.MovementStance;
import com.callanor.tacticalmovement.movement.MovementStateAccess;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Prvoosobova animacia ruk pri plazeni: v prone sa ruky striedavo tahaju po zemi,
 * pri skoku do prone sa zdvihnu dopredu a pri vstavani sa odrazia od zeme.
 */
public final class FpCrawl {
    /**
     * Length of the stand-up push in seconds; push() uses at least 0.1 even if this is set lower.
     */
    public static float pushTime = 0.6F;
    /**
     * Stroke cycles per second at speed 1, so the fastest rate is 1.2 times this.
     */
    public static float strokeRate = 0.85F;

    /**
     * Zero means no update has run yet, so the first update uses dt = 0.
     */
    private static long lastNanos;

    private FpCrawl() {
    }

    /**
     * Smoothstep: clamps to 0..1, then 3x² − 2x³. For example, 0.25 gives 0.15625 and 0.5 gives
     * 0.5.
     */
    private static float smooth(float x) {
        x = Math.clamp(x, 0f, 1f);
        return x * x * (3f - 2f * x);
    }

    private static float cycle; // faza striedaveho tahania
    private static float speed; // vyhladzena rychlost
    private static float weight; // vaha plazenia (z prone blendu)
    private static float offVis; // viditelnost vedlajsej ruky
    private static float diveW; // vaha skoku do prone
    private static float airTime; // cas vo vzduchu pocas skoku
    private static MovementStance lastStance = MovementStance.STANDING;
    /**
     * Start time of the stand-up push, or -1 when no push is running.
     */
    private static long pushStart = -1;

    public static void update() {
        long now = System.nanoTime();
        // Calls less than 2 ms apart are skipped, so dt stays at or above 0.002 s after the first
        // frame.
        if (lastNanos != 0L && now - lastNanos < 2_000_000L) return; // ~500Hz cap
        // dt is capped at 0.1 s so that a pause or lag spike cannot jump any blend all at once.
        float dt = lastNanos == 0L ? 0f : Math.clamp((now - lastNanos) / 1_000_000_000f, 0f, 0.1f);
        lastNanos = now;
        LocalPlayer player = Minecraft.getInstance().player;
        // Without a player, only weight and offVis are cleared; the dive, speed and phase state is
        // kept.
        if (player == null) {
            weight = 0f;
            offVis = 0f;
            return;
        }
        MovementStateAccess state = (MovementStateAccess) player;
        MovementStance stance = state.tacticalMovement$getStance();
        // On a stance change, leaving prone for standing or crouching starts the push, and going
        // back into prone cancels it.
        if (stance != lastStance) {
            // PRONE -> stoj/crouch spusti odraz; navrat do PRONE ho zrusi.
            if (lastStance == MovementStance.PRONE
                    && (stance == MovementStance.STANDING || stance == MovementStance.CROUCHING)) {
                pushStart = now;
            } else if (stance == MovementStance.PRONE) {
                pushStart = -1;
            }
            lastStance = stance;
        }
        boolean prone = stance == MovementStance.PRONE;
        boolean diving = stance == MovementStance.DIVING;
        // Mimo prone vaha len klesa, aby neskocila nahor.
        float blend = smooth(state.tacticalMovement$getProneBlend());
        // Outside prone, the weight can only fall, by min(weight, blend) minus 6 per second. For
        // example, weight 1, blend 0.8 and dt 0.05 give 0.8 − 0.3 = 0.5.
        weight = prone ? blend : Math.max(0f, Math.min(weight, blend) - dt * 6f);
        // Skok: rychly nabeh, pomalsi dobeh.
        diveW = diving ? Math.min(1f, diveW + dt * 9f) : Math.max(0f, diveW - dt * 3.5f);
        airTime = diving ? airTime + dt : 0f;
        // Vedlajsia ruka ostava viditelna pocas prone/dive a potom postupne zmizne.
        offVis = prone || diving
                ? Math.max(offVis, Math.max(weight, diveW))
                : Math.max(0f, offVis - dt * 5f);
        // Rychlost tahania podla horizontalnej rychlosti na zemi.
        float target = 0f;
        if (prone && player.onGround()) {
            Vec3 v = player.getDeltaMovement();
            // Horizontal delta-movement length divided by 0.06 and clamped to 1.2; for example,
            // 0.03 gives 0.5.
            target = Math.clamp((float) Math.sqrt(v.x * v.x + v.z * v.z) / 0.06f, 0f, 1.2f);
        }
        // Exponential approach at a rate of 6 per second; the min(1, …) stops a large dt from
        // overshooting the target.
        speed += (target - speed) * Math.min(1f, dt * 6f);
        cycle += dt * strokeRate * Math.min(1.2f, speed);
        // Subtracting a whole number keeps the fractional phase that armStroke uses unchanged.
        if (cycle > 1000f) cycle -= 1000f; // drz presnost floatu
    }

    /** -1 = ziadne vstavanie; inak postup odrazu 0..1. */
    private static float push() {
        if (pushStart < 0) return -1f;
        // Progress is elapsed seconds divided by pushTime. Once it reaches 1, pushStart is reset,
        // so later calls return -1.
        float t = (System.nanoTime() - pushStart) / 1_000_000_000f / Math.max(0.1f, pushTime);
        if (t >= 1f) {
            pushStart = -1;
            return -1f;
        }
        return t;
    }

    /**
     * A small threshold hides the off hand before it has fully faded to zero.
     */
    public static boolean showOffHand() {
        return offVis > 0.02f;
    }

    /**
     * Jeden tah ruky v case t (0..1): zdvih dopredu, polozenie na zem a tahanie dozadu.
     * Vystup: {dopredu, vyska, loket}.
     */
    private static void stroke(float t, float[] out) {
        // Phases: lift until t = 0.32, plant until 0.42, then drag back until 1. The forward and
        // elbow values match at every phase boundary, including the wrap from 1 to 0. The drag
        // uses 65 % smoothstep and 35 % linear, so it does not stall at its ends.
        final float reach = 0.32f;
        final float plant = 0.42f;
        final float fwd = 0.30f;
        final float rest = -0.10f;
        if (t < reach) { // ZDVIH
            float a = smooth(t / reach);
            out[0] = Mth.lerp(a, rest, fwd);
            out[1] = Mth.sin(a * (float) Math.PI) * 0.09f + 0.03f * a;
            out[2] = Mth.lerp(a, 1.15f, 0.12f);
        } else if (t < plant) { // POLOZENIE
            float a = smooth((t - reach) / (plant - reach));
            out[0] = fwd + 0.02f * a;
            out[1] = 0.03f * (1f - a) - 0.015f * Mth.sin(a * (float) Math.PI);
            out[2] = 0.12f + 0.12f * a;
        } else { // DOZADU
            float a = (t - plant) / (1f - plant);
            float e = a * a * (3f - 2f * a) * 0.65f + a * 0.35f;
            out[0] = Mth.lerp(e, fwd + 0.02f, rest);
            out[1] = -0.05f * e;
            out[2] = Mth.lerp(e, 0.24f, 1.15f);
        }
    }

    /**
     * Scratch output of stroke(), overwritten on every armStroke call and read straight
     * afterwards; it is not safe to hold across calls.
     */
    private static final float[] S = new float[3]; // {dopredu, vyska, loket}

    private static void armStroke(boolean main) {
        // Hlavna ruka je o polperiodu pred vedlajsou.
        float t = cycle + (main ? 0f : 0.5f);
        // Keeps only the fractional part; for example, cycle 2.8 for the off hand gives 3.3, which
        // becomes 0.3.
        t -= (float) Math.floor(t);
        stroke(t, S);
        // Pri nizkej rychlosti sa tah prelina do pokojovej polohy.
        float go = Math.clamp(speed * 1.5f, 0f, 1f);
        final float MAIN_STROKE_SHARE = 0.85f;
        // The main hand is capped at 85 % of the stroke. k blends from the rest pose {0.10, 0,
        // 0.55} toward the stroke pose.
        float k = go * (main ? MAIN_STROKE_SHARE : 1f);
        S[0] = Mth.lerp(k, 0.10f, S[0]);
        S[1] = Mth.lerp(k, 0f, S[1]);
        S[2] = Mth.lerp(k, 0.55f, S[2]);
    }

    /** Striedavy tah + skok + vstavanie. {@code side} ±1. */
    public static void applyArm(PoseStack pose, int side, boolean main, float attack) {
        float p = push();
        // pw ramps in over the first 30 % of the push and fades the crawl weight out as it rises.
        // Attack also suppresses the main hand.
        float pw = p >= 0f ? smooth(p / 0.3F) : 0f;

        float w = weight * (main ? 1f - attack : 1f) * (1f - pw);
        if (w > 0.001f) {
            armStroke(main);
            // Jemne dychanie.
            float breathe = Mth.sin(LoopClock.seconds(System.nanoTime()) * 1.6f
                    + (main ? 0f : 1.3f)) * 0.006f;
            // Every offset is scaled by w, so the crawl pose fades in and out with weight.
            pose.translate(side * 0.17f * w, (-0.07f + breathe + S[1]) * w, (-0.02f - S[0]) * w);
            // Pitch follows the forward reach; for example, S[0] = 0.30 gives −4 + 22 × 0.2 = 0.4
            // degrees.
            pose.rotateDegrees(Axis.XP, (-4f + 22f * (S[0] - 0.10f)) * w);
            pose.rotateDegrees(Axis.YP, side * -6f * w);
        }

        // DIVE: ruky sa zdvihnu dopredu a jemne sa chveju vo vzduchu.
        if (diveW > 0.001f) {
            float d = smooth(diveW) * (main ? 1f - attack : 1f);
            // The flutter amplitude ramps in over the first 0.25 s of air time.
            float flutter = Mth.sin(airTime * 9f + (main ? 0f : 1.7f)) * 0.012f * Math.min(1f, airTime * 4f);
            pose.translate(side * 0.14f * d, (0.05f + flutter) * d, -0.12f * d);
            pose.rotateDegrees(Axis.XP, 14f * d);
            pose.rotateDegrees(Axis.YP, side * -4f * d);
        }

        // Vedlajsia ruka sa vysuva zdola podla offVis.
        if (!main) {
            // At offVis 0 the off hand is moved 0.7 down, out of view.
            float hide = 1f - offVis;
            pose.translate(0f, -hide * 0.7f, 0f);
        }

        if (p >= 0f) { // VSTAVANIE: ruky sa zapru o zem a odtlacia; hlavna sa potom vracia.
            // The push runs from progress 0.25 to 0.70. The main hand snaps back from 0.65 to 1.0,
            // while the off hand stays planted.
            float push = smooth((p - 0.25f) / 0.45f);
            float snap = main ? smooth((p - 0.65f) / 0.35f) : 0f;
            float on = (1f - snap) * (main ? 1f - attack : 1f);
            // For example, at p = 0.5 the off hand has pw = 1 and push ≈ 0.583, so it moves down
            // by −0.14 − 0.35 ≈ −0.49.
            pose.translate(side * 0.20f * pw * on, (-0.14f * pw - 0.60f * push) * on, 0.04f * pw * on);
            pose.rotateDegrees(Axis.XP, -18f * pw * on);
        }
    }

    /** Upravi ohyb lakta pre plazenie, skok a vstavanie. */
    public static float elbow(float normal, boolean main, float attack) {
        float e = normal;

        // Repeats applyArm's sequence (crawl, then dive, then push), so the elbow bend stays in
        // step with the arm position.
        float p = push();
        float pw = p >= 0f ? smooth(p / 0.3F) : 0f;
        float w = weight * (main ? 1f - attack : 1f) * (1f - pw);
        if (w > 0.001f) {
            armStroke(main);
            e = Mth.lerp(w, e, S[2]);
        }
        if (diveW > 0.001f) e = Mth.lerp(smooth(diveW) * (main ? 1f - attack : 1f), e, 0.06f);
        if (p >= 0f) {
            // During the push, the elbow bends to 1.25 × pw and then straightens to 0.1 as the
            // push progresses.
            float kick = Mth.lerp(smooth((p - 0.25f) / 0.45f), 1.25f * pw, 0.1f);
            float on = main ? (1f - smooth((p - 0.65f) / 0.35f)) * (1f - attack) : 1f;
            e = Mth.lerp(on, e, kick);
        }
        return e;
    }

    /** True, ked je plazenie aktivne. */
    public static boolean crawling() {
        // Uses the same threshold below which applyArm skips the crawl pose.
        return weight > 0.001f;
    }
}
