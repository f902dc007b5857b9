/*
 * Wraps HUD elements so they draw under one shared per-frame offset: eased parallax from look
 * turning, walk bob from the sword sway phase, a hit shake, and low-health interference. update
 * folds these into static state once per frame, guarded by a 1 ms gap, so several wrapped elements
 * in one frame share a single step. Each wrapped element then either draws once under the offset
 * or, while interference is active and snapping is off, redraws itself in 3 px scissored bands,
 * each shifted horizontally by bandShift. Tears chosen in update are applied inside bandShift.
 */
package com.callanor.tacticalmovement.client;

import com.callanor.tacticalmovement.client.animation.SwordSway;

import java.util.Random;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;

import org.joml.Matrix3x2fStack;

/**
 * Look input plus walk bob plus low-health static, applied as a whole-HUD transform.
 *
 * <p>Look shifts the canvas opposite the yaw/pitch turn. Bob follows the
 * sword sway phase: a horizontal swing with a vertical cycle at twice the
 * rate.
 *
 * <p>The wrapped element should be a backdrop-free HUD layer. A full-screen
 * backdrop fill would slide too and reveal its own edge.
 */
public final class HudSway {
  /** px of canvas shift per degree-per-second of yaw/pitch turning. */
  private static final float LOOK_X = 0.018f, LOOK_Y = 0.014f;
  /** Hard clamp so a fast turn can't throw the HUD off-screen. */
  private static final float MAX_X = 8f, MAX_Y = 6f;
  /** Response (per second): higher = snappier reaction to turning. */
  private static final float FOLLOW = 9f;

  // Bob/sway: kept to small px ranges, larger vertically than horizontally.
  // Only active while view bobbing is on.
  /** Horizontal amplitude (px) at full sway speed. */
  private static final float BOB_X = 2.4f;
  /** Vertical bob amplitude (px) at full sway speed. */
  private static final float BOB_Y = 2.8f;

  /** Interference band height, in px. */
  private static final int BAND = 3;

  /** Max horizontal shear per band at full interference, in px. */
  private static final float WAVE = 1.6f;

  /** Chance per band per frame to glitch hard off its line. */
  private static final float STATIC_CHANCE = 0.16f;

  /** Hard-glitch wander, in px. */
  private static final float STATIC_SIZE = 2.5f;

  /**
   * Reference point so the float seconds in bandShift stay small.
   */
  private static final long EPOCH = System.nanoTime();
  private static float lookX, lookY, x, y, interference;
  /**
   * frame seeds the per-band glitch hash. Tears cover bands from tearFrom up to, but not
   * including, tearTo.
   */
  private static int frame, tearFrom, tearTo;
  private static float tearShift;
  private static long tearUntil;
  private static final Random RANDOM = new Random();

  // Time spent in the band loop, kept observable for measuring its cost.
  private static long bandNanos;
  private static int perfFrames;

  /**
   * NaN means no previous sample, so the first frame produces no look shift.
   */
  private static float lastYaw = Float.NaN, lastPitch;
  private static long lastFrame;

  private HudSway() {}

  /**
   * Wrap a HUD element. Each frame it samples look input and bob, eases toward
   * clamped targets, then draws the element under {@code translate(x, y)}.
   * Interference splits the frame into {@value BAND}-px bands with a drifting
   * sine shear and hashed glitches; low health adds horizontal tearing bursts.
   */
  public static HudElement wrap(HudElement element) {
    return wrap(element, false);
  }

  /** As {@link #wrap(HudElement)}; {@code snap} rounds the offset to whole pixels and skips the band loop. */
  public static HudElement wrap(HudElement element, boolean snap) {
    return g -> {
      // update runs first so the offset is current for this draw.
      update();
      Matrix3x2fStack pose = g.pose();
      int w = g.guiWidth(), h = g.guiHeight();
      // The banded path draws the element once per band; a GUI height of 270 means 90 draws.
      if (interference > 0.02f && !snap) {
        // One scissored draw of the element per band, so this only runs
        // while interference is active.
        long t0 = System.nanoTime();
        for (int y0 = 0; y0 < h; y0 += BAND) {
          int y1 = Math.min(h, y0 + BAND);
          g.enableScissor(0, y0, w, y1);
          pose.pushMatrix();
          // Each band is shifted by the shear sampled at its own centre row.
          pose.translate(x + bandShift(y0 + BAND * 0.5f, y0 / BAND), y);
          element.extractRenderState(g);
          pose.popMatrix();
          g.disableScissor();
        }
        bandNanos += System.nanoTime() - t0;
        return;
      }
      // Single pass: the whole element gets one offset, plus the shear of a
      // band near the bottom while interference is active.
      float sx = x, sy = y;
      if (interference > 0.02f) {
        // The single pass borrows the shear of a band 30 px above the bottom; h = 270 gives row
        // 240, band 80.
        int at = h - BAND * 10;
        sx += bandShift(at, at / BAND);
      }
      pose.pushMatrix();
      pose.translate(snap ? Math.round(sx) : sx, snap ? Math.round(sy) : sy);
      element.extractRenderState(g);
      pose.popMatrix();
    };
  }

  /** X displacement of a screen band: drifting two-sine haze + hashed glitch. */
  private static float bandShift(float y, int band) {
    // Seconds since EPOCH, which make the sines drift over time.
    float t = (System.nanoTime() - EPOCH) / 1e9f;
    // Two interfering sines drift across the screen instead of locking in
    // place.
    float a = interference * WAVE;
    // At full interference the main wave reaches 1.6 px and the second 0.64 px.
    float shift = a * Mth.sin(y * 0.11f - t * 7f) + a * 0.4f * Mth.sin(y * 0.23f + t * 3.1f);

    // Per-band per-frame hash -> occasional hard glitch off the line.
    int hash = band * 73856093 ^ frame * 19349663;
    hash ^= hash >>> 13;
    hash *= 1540483477;
    hash ^= hash >>> 15;
    // Two values in [0, 1), taken from the low and high 16 bits.
    float r1 = (hash & 0xffff) / 65536f;
    float r2 = (hash >>> 16 & 0xffff) / 65536f;
    // At full interference a band glitches with 16% chance, by up to ±3.5 px.
    if (r1 < interference * STATIC_CHANCE) {
      shift += (r2 - 0.5f) * 2f * (1f + STATIC_SIZE * interference);
    }

    // Horizontal tearing burst over a range of bands.
    if (band >= tearFrom && band < tearTo) shift += tearShift;
    return shift;
  }

  /**
   * Reset and return the perf counters: frames sampled under interference and
   * the average per-frame milliseconds the band loop spent.
   */
  public static String takePerf() {
    // Average band-loop milliseconds per sampled frame, or 0 when no frames were sampled.
    String res = String.format("%.3f ms a frame over %d frames",
        perfFrames == 0 ? 0.0 : bandNanos / 1e6 / perfFrames, perfFrames);
    bandNanos = 0;
    perfFrames = 0;
    return res;
  }

  private static void update() {
    long now = System.nanoTime();
    // One integration per frame, however many elements are wrapped.
    if (lastFrame != 0 && now - lastFrame < 1_000_000) return;
    float dt = lastFrame == 0 ? 0 : Math.clamp((now - lastFrame) / 1e9f, 0f, 0.1f);
    lastFrame = now;

    Minecraft mc = Minecraft.getInstance();
    LocalPlayer player = mc.player;
    // With no player or on the very first call, everything resets to rest.
    if (player == null || dt <= 0) {
      lastYaw = Float.NaN;
      interference = lookX = lookY = x = y = 0f;
      return;
    }

    // Partial-tick interpolation keeps the angles smooth between ticks.
    float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
    float yaw = player.getViewYRot(pt), pitch = player.getViewXRot(pt);
    float targetX = 0, targetY = 0;
    // No look shift while a screen is open.
    if (!Float.isNaN(lastYaw) && mc.gui.screen() == null) {
      // Wrapping means crossing ±180° yields a small delta; pitch is never wrapped.
      float dYaw = Mth.wrapDegrees(yaw - lastYaw);
      float dPitch = pitch - lastPitch;
      // A huge single-step jump is a teleport/respawn, not a control input.
      if (Math.abs(dYaw) < 45 && Math.abs(dPitch) < 45) {
        // Turning 5° in a 0.016 s frame is 312.5°/s × 0.018 = 5.6 px, negated, within the ±8
        // clamp.
        targetX = Math.clamp(-dYaw / dt * LOOK_X, -MAX_X, MAX_X);
        targetY = Math.clamp(-dPitch / dt * LOOK_Y, -MAX_Y, MAX_Y);
      }
    }
    lastYaw = yaw;
    lastPitch = pitch;

    // Eased toward the targets, so motion is smooth and there is no snap.
    float k = Math.min(1f, dt * FOLLOW);
    lookX += (targetX - lookX) * k;
    lookY += (targetY - lookY) * k;

    // Bob, synced to the sword sway phase.
    float bobX = 0, bobY = 0;
    if (mc.options.bobView().get()) {
      SwordSway.update();
      float s = SwordSway.speed();
      float phase = SwordSway.phase();
      bobX = Mth.sin(phase) * s * BOB_X;
      // The vertical bob runs at twice the phase rate and only pushes downward, from 0 up to BOB_Y
      // × speed.
      bobY = (0.5f + 0.5f * Mth.cos(phase * 2f)) * s * BOB_Y;
    }

    // Hit shake, added on top of look and bob.
    float shake = PlayerHud.hitShake(now);
    float shakeX = 0, shakeY = 0;
    if (shake > 0.05f) {
      float t = PlayerHud.sinceHitSeconds(now);
      // The horizontal shake is scaled by PlayerHud.hitSide().
      shakeX = PlayerHud.hitSide() * shake * Mth.sin(t * 52f);
      shakeY = shake * 0.6f * Mth.cos(t * 43f);
    }

    // Interference eases toward the low-health level so static fades out instead of cutting
    interference += (PlayerHud.lowHealth() - interference) * Math.min(1f, dt * 2f);
    frame++;
    if (interference > 0.02f) perfFrames++;

    // A new tear can only start once the current one has expired.
    if (now > tearUntil) {
      tearTo = 0;
      tearFrom = 0;
      // The per-frame chance is dt × interference × 1.2, about 1.2 tears per second at full
      // interference.
      if (RANDOM.nextFloat() < dt * interference * 1.2f) {
        int h = mc.getWindow().getGuiScaledHeight();
        tearFrom = RANDOM.nextInt(Math.max(1, h / BAND));
        // A tear spans 2 to 6 bands, shifts 2 to 5 px scaled by interference, and lasts 50 to 120
        // ms.
        tearTo = tearFrom + 2 + RANDOM.nextInt(5);
        tearShift = (RANDOM.nextBoolean() ? 1f : -1f) * (2f + RANDOM.nextFloat() * 3f) * interference;
        tearUntil = now + 50_000_000 + RANDOM.nextInt(70_000_000);
      }
    }

    // The final offset is the sum of look, bob and shake.
    x = lookX + bobX + shakeX;
    y = lookY + bobY + shakeY;
  }
}
