/*
 * Drives a client-side combat HUD from server payloads and local hooks. `register` wires a
 * receiver that feeds `show`, a disconnect hook that calls `clear`, a full-screen edge layer, a
 * bottom-right panel layer, and wrappers that hide vanilla's health, food and armour bars while
 * the panel is up. All state lives in static fields shared by both layers. Each layer calls
 * `update` before drawing, and `update` runs at most once per millisecond, so one frame advances
 * health easing, hit detection, blood and fire only once. Hits found in `update` set `hitAt` and
 * `hitSize`. These feed the vignette, the portrait lurch and the public queries such as `hitShake`
 * and `lowHealth`. Preview mode shows fixed sample data and drops server payloads until it is
 * turned off.
 */
package com.callanor.tacticalmovement.client;

import com.callanor.tacticalmovement.TacticalMovement;
import com.callanor.tacticalmovement.client.animation.LoopClock;
import com.callanor.tacticalmovement.client.animation.TacticalRenderStateAccess;
import com.callanor.tacticalmovement.movement.MovementStance;
import com.callanor.tacticalmovement.network.DownedPayload;
import com.callanor.tacticalmovement.network.HudPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.GuiPipeline;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The in-fight HUD.
 *
 * <p>Bottom-right it draws a live portrait of your own player, your health bar
 * and your points in big type, with a pop-up whenever that number moves, and
 * the squad list stacking above it. Over the screen a blood vignette grows as
 * health drops, pulses with a heartbeat and flares with every hit (scaled by
 * how much you were hit), and flame edges show while you burn. Hits make the
 * portrait bleed: splats and drips that dry and fade over time.
 */
public final class PlayerHud {

  // ── palette ─────────────────────────────────────────────────────────────
  private static final int RED = 0xA80F0F;        // panel accent line
  private static final int DARK = 0x3A0000;       // text shadow
  private static final int WHITE = 0xF2E6E6;
  /**
   * Colour of a points pop-up when the total rises.
   */
  private static final int GAIN = 0x5FD85F;
  /**
   * Colour of a points pop-up when the total falls.
   */
  private static final int SPEND = 0xE23B30;
  /**
   * Each squad row takes the colour at its row index modulo this array's length. `MAX_ROWS` is
   * also 7, so every shown row gets a distinct colour.
   */
  private static final int[] MATE_COLOURS = {
    0x6FA8FF, 0xF2D16B, 0x7FD37F, 0xD98CFF, 0xFF9C5A, 0x6FE3E3, 0xFF7FA8
  };

  // ── layout ──────────────────────────────────────────────────────────────
  private static final int MARGIN = 6;
  /**
   * Splat and drip coordinates are relative to the portrait's top-left corner and are bounded by
   * this width and height.
   */
  private static final int PORTRAIT_W = 38;
  private static final int PORTRAIT_H = 44;
  private static final int BAR_W = 72;
  private static final int BAR_H = 5;
  /**
   * Also used to test whether the panel would overlap the centred vanilla hotbar.
   */
  private static final int PANEL_W = 124;
  /**
   * Rows stack upward with a pitch of `ROW_H + ROW_GAP` = 13 px.
   */
  private static final int ROW_H = 11;
  private static final int ROW_GAP = 2;
  private static final int ROW_W = 112;
  private static final int MAX_ROWS = 7;
  private static final float PORTRAIT_SCALE = 48f;
  private static final float PORTRAIT_MIDDLE = 1.55f; // entity y to sit at portrait centre
  /**
   * Written into the portrait render state's id in place of the player's own.
   */
  private static final int PORTRAIT_ID = -2_000_001;

  // ── timings ─────────────────────────────────────────────────────────────
  private static final float FADE_IN = 0.35f;
  private static final float POPUP_TIME = 1.15f;
  /**
   * Seconds after a hit before the trail chip starts to slide down.
   */
  private static final float TRAIL_HOLD = 0.45f;
  /**
   * Fraction of the bar per second the trail slides; a 0.3 chip closes in about 0.33 s.
   */
  private static final float TRAIL_SPEED = 0.9f;
  /**
   * Duration of the panel's linear hit flash.
   */
  private static final float HIT_FLASH = 0.25f;
  /**
   * Duration of the vignette's quadratic hit flash.
   */
  private static final float HIT_EDGE = 0.7f;
  /**
   * Duration of the shake falloff, and also the window in which a new hit stacks on the previous
   * `hitSize`.
   */
  private static final float HIT_SHAKE = 0.45f;
  /**
   * Health fraction below which the heartbeat starts and `lowHealth` begins to rise.
   */
  private static final float LOW = 0.45f;

  // ── screen-edge assets ──────────────────────────────────────────────────
  private static final Identifier EDGES_1 =
      TacticalMovement.id("textures/gui/hurt_edges_1.png");
  /**
   * Deeper ring texture, used for heavy damage and the heartbeat pulse.
   */
  private static final Identifier EDGES_2 =
      TacticalMovement.id("textures/gui/hurt_edges_2.png");

  // ── burning: four fire-edge frames cycled around the screen edge, plus a
  // breathing heat glow and a lava tint.
  private static final Identifier[] FIRE = {
    TacticalMovement.id("textures/gui/fire_edges_1.png"),
    TacticalMovement.id("textures/gui/fire_edges_2.png"),
    TacticalMovement.id("textures/gui/fire_edges_3.png"),
    TacticalMovement.id("textures/gui/fire_edges_4.png"),
  };
  private static final Identifier FIRE_GLOW = TacticalMovement.id("textures/gui/fire_glow.png");
  /**
   * At 8 fps the four-frame cycle repeats every 0.5 s.
   */
  private static final float FIRE_FPS = 8f;   // frames per second of the flame cycle
  /**
   * Fire visibility falls linearly at 1/`FIRE_FADE` per second, so a full flame takes 1.35 s to
   * vanish.
   */
  private static final float FIRE_FADE = 1.35f;
  private static final float FIRE_HOLD = 2.1f; // keep showing while still burning, this long after a burn
  /**
   * `System.nanoTime` stamp; 0 means no burn recorded, and `animateFire` then treats the burn as
   * 99 s old.
   */
  private static long burnAt;        // stamp of the last actual flame (burned)
  private static boolean burnLava;   // current flame is lava (amber, not fire)
  private static float fireShown;    // eased visibility
  private static float lavaShown;    // eased lava tint

  // ── portrait blood ──────────────────────────────────────────────────────
  private static final Identifier[] PORTRAIT_BLOOD = {
    TacticalMovement.id("textures/gui/portrait_blood_1.png"),
    TacticalMovement.id("textures/gui/portrait_blood_2.png"),
    TacticalMovement.id("textures/gui/portrait_blood_3.png"),
  };

  // ── bleeding: splats and drips that trickle down the portrait ───────────
  private static final List<Splat> SPLATS = new ArrayList<>();
  private static final List<Drip> DRIPS = new ArrayList<>();
  /**
   * When a cap is exceeded the oldest entry is removed first.
   */
  private static final int MAX_SPLATS = 14;
  private static final int MAX_DRIPS = 24;
  /**
   * Previous heartbeat value. Comparing against it finds the rising crossing of 0.6, so each beat
   * rolls for at most one new drip.
   */
  private static float lastBeat;

  // ── state ───────────────────────────────────────────────────────────────
  private static boolean active;
  /**
   * Activation time; every fade-in factor is measured from it.
   */
  private static long activeSince;
  private static int points;
  /**
   * Replaced wholesale on each payload; up to `MAX_ROWS` entries are drawn.
   */
  private static List<HudPayload.Mate> mates = List.of();

  /**
   * Capped at eight; the oldest pop-up is dropped first.
   */
  private static final List<Popup> POPUPS = new ArrayList<>();
  /**
   * Shared random source for pop-up offsets, hit side and blood placement.
   */
  private static final Random JITTER = new Random();

  /**
   * Eased health fraction 0..1. A negative value means not yet sampled, and the next `update`
   * snaps it to the real value.
   */
  private static float shownHealth = -1f;
  private static float trailHealth = -1f;
  /**
   * Raw health points, not a fraction, from the previous step; a drop below it registers a hit.
   */
  private static float lastHealth = -1f;
  /**
   * 0 means no hit yet, and `sinceHit` then reports 99 s, past every hit timing.
   */
  private static long hitAt;
  /**
   * 0 marks the first step, which runs with a dt of zero.
   */
  private static long lastUpdate;
  /**
   * Fraction of max health, clamped to 0..1.
   */
  private static float hitSize;   // decaying max hit magnitude
  private static float hitSide = 1f; // shake direction baked per hit
  /**
   * Eases toward the `downed` flag at a rate of 3 per second.
   */
  private static float downedShown;
  private static boolean downed; // you are on the ground right now

  /** Local preview with made-up data; while on, server updates are ignored. */
  private static boolean preview;

  /**
   * Holds only static state and methods, so no instances are made.
   */
  private PlayerHud() {}

  /** Registers the payload receiver and the HUD elements. */
  public static void register() {
    ClientPlayNetworking.registerGlobalReceiver(
        HudPayload.TYPE,
        (payload, context) -> {
          // Server updates are dropped while previewing so the sample data stays on screen.
          if (!preview) {
            show(payload.active(), payload.points(), payload.mates());
          }
        });
    ClientPlayNetworking.registerGlobalReceiver(
        DownedPayload.TYPE, (payload, context) -> setDowned(payload.level() > 0));
    // Don't leak the HUD across servers.
    ClientPlayConnectionEvents.DISCONNECT.register(
        (handler, client) -> {
          // Preview and downed are reset here because `clear` leaves both untouched.
          preview = false;
          downed = false;
          clear();
        });

    // The blood vignette hugs the screen edges; it only draws while the panel is shown.
    HudElementRegistry.attachElementAfter(
        VanillaHudElements.MISC_OVERLAYS, TacticalMovement.id("hurt_edges"), PlayerHud::renderEdges);

    // Panel after the crosshair, wrapped in the HUD sway.
    HudElementRegistry.attachElementAfter(
        VanillaHudElements.CROSSHAIR,
        TacticalMovement.id("player_panel"),
        HudSway.wrap(PlayerHud::render, true));

    // Only swallow vanilla's bars while the panel owns them; otherwise they
    // show normally.
    for (var vanilla : List.of(
        VanillaHudElements.HEALTH_BAR, VanillaHudElements.FOOD_BAR, VanillaHudElements.ARMOR_BAR)) {
      // Wraps each vanilla bar element so it draws only while the panel is not shown.
      HudElementRegistry.replaceElement(
          vanilla, element -> graphics -> { if (!shown()) element.extractRenderState(graphics); });
    }
  }

  // ── lifecycle ───────────────────────────────────────────────────────────

  private static void show(boolean on, int newPoints, List<HudPayload.Mate> newMates) {
    long now = System.nanoTime();
    // Any off payload wipes fights, pop-ups, blood and fire at once.
    if (!on) {
      clear();
      return;
    }
    // On first activation the health fields go back to -1 so the next `update` snaps to real
    // health. `hitAt` returns to 0 so no stale flash plays, and no pop-up is made for the initial
    // points.
    if (!active) {
      // First show: snap the bars so the HUD does not slide in from zero.
      active = true;
      activeSince = now;
      lastHealth = -1f;
      trailHealth = -1f;
      shownHealth = -1f;
      hitAt = 0;
      POPUPS.clear();
    } else if (newPoints != points) {
      // Example: going from 1250 to 1000 gives "-250" in `SPEND`. Only gains get a "+" prefix
      // because negatives already carry a minus sign. The drop offset is -3..3 px of vertical
      // jitter.
      int delta = newPoints - points;
      POPUPS.add(new Popup((delta > 0 ? "+" : "") + delta, delta > 0 ? GAIN : SPEND,
          now, (JITTER.nextFloat() * 6f) - 3f));
      while (POPUPS.size() > 8) POPUPS.remove(0);
    }
    // Points and mates are taken on every on-payload, including the first.
    points = newPoints;
    mates = newMates;
  }

  /** Turns the local preview on or off. */
  public static void preview(boolean on) {
    preview = on;
    if (on) {
      // The sample mates use states 0, 1 and 2, so one of each row look (normal, downed, KIA)
      // appears.
      show(true, 1250, List.of(
          new HudPayload.Mate(UUID.nameUUIDFromBytes("Rook".getBytes()), "Rook", 2780, 0),
          new HudPayload.Mate(UUID.nameUUIDFromBytes("Wren".getBytes()), "Wren", 940, 1),
          new HudPayload.Mate(UUID.nameUUIDFromBytes("Finch".getBytes()), "Finch", 3310, 2)));
    } else {
      clear();
    }
  }

  /** Changes the points while previewing, to show the pop-ups. */
  public static void previewPoints(int delta) {
    if (!preview) return;
    // The total is clamped at zero; with 100 points and a delta of -250 the preview shows 0 and a
    // pop-up of "-100".
    show(true, Math.max(0, points + delta), mates);
  }

  /** Marks whether you are downed; the HUD eases into its downed look. */
  public static void setDowned(boolean value) {
    // Only the flag is stored; `update` eases `downedShown` toward it.
    downed = value;
  }

  /** Records a burn; it counts as lava when asked to or when standing in lava. */
  public static void burned(boolean lava) {
    // Stamps the burn time. `animateFire` and the burn-hit check in `update` measure from it.
    LocalPlayer p = Minecraft.getInstance().player;
    burnAt = System.nanoTime();
    burnLava = lava || (p != null && p.isInLava());
  }

  /**
   * The health smoothing fields are not reset here; the next first `show` resets them.
   */
  private static void clear() {
    active = false;
    burnAt = 0;
    lavaShown = fireShown = 0f;
    mates = List.of();
    POPUPS.clear();
    SPLATS.clear();
    DRIPS.clear();
  }

  private static boolean shown() {
    // Requiring a local player lets the render paths dereference `mc.player` without a check.
    return active && Minecraft.getInstance().player != null;
  }

  /** True while the panel owns the screen. */
  public static boolean inGame() {
    return shown();
  }

  /**
   * Extra camera shake from a fresh hit, scaled by the hit size and decaying
   * over {@link #HIT_SHAKE}. Zero out of game.
   */
  public static float hitShake(long now) {
    // Example: with `hitSize` 0.1 the scale is 1.5 + 5 × 0.3 = 3 at impact. It reaches its 6.5
    // ceiling once `hitSize` is 1/3 or more, then falls quadratically to zero over 0.45 s.
    return shown() ? hitFade(now, HIT_SHAKE) * (1.5f + 5f * Math.clamp(hitSize * 3f, 0f, 1f)) : 0f;
  }

  /** Seconds since the last hit, for world effects to animate against. */
  public static float sinceHitSeconds(long now) {
    return sinceHit(now);
  }

  /** Direction baked per hit, for world kicks to lean the same way the HUD did. */
  public static float hitSide() {
    return hitSide;
  }

  /** 0..1 danger from low health, or from being downed. */
  public static float lowHealth() {
    // Before the first health sample `shownHealth` is negative and this reports no danger.
    if (!shown() || shownHealth < 0f) return 0f;
    // Danger rises smoothly as health drops below `LOW`. Example: `shownHealth` 0.225 gives 1 −
    // 0.5 = 0.5, and smoothstep of 0.5 is 0.5.
    float danger = smooth(0f, 1f, 1f - Math.clamp(shownHealth / LOW, 0f, 1f));
    // Being downed alone contributes at most 0.8.
    return Math.max(danger, downedShown * 0.8f);
  }

  /** 0..1 open. */
  public static float fadeIn() {
    // Same formula as the fade inside both render methods, but this one does not check whether the
    // HUD is shown.
    return Math.clamp(
        (System.nanoTime() - activeSince) / 1_000_000_000f / FADE_IN, 0f, 1f);
  }

  /**
   * Advances the smoothing, hit tracking, blood and fire, at most once per
   * millisecond. Driven from the HUD render, so both layers share one step.
   */
  private static float update(LocalPlayer player, long now) {
    // Both layers call this each frame. The second call, arriving within 1 ms of the first,
    // returns 0 without stepping, so easing and timers advance once per frame.
    if (now - lastUpdate < 1_000_000L && lastUpdate != 0) return 0f;
    // dt is clamped to 0.1 s so a stall does not make the easing leap; a 250 ms gap counts as 100
    // ms.
    float dt =
        lastUpdate == 0 ? 0f : Math.clamp((now - lastUpdate) / 1_000_000_000f, 0f, 0.1f);
    lastUpdate = now;

    // Clamping max health to at least 1 keeps the division defined.
    float max = Math.max(1f, player.getMaxHealth());
    float health = Math.clamp(player.getHealth() / max, 0f, 1f);
    // The first sample after activation snaps both bars to real health so they do not slide in
    // from zero.
    if (shownHealth < 0f) {
      shownHealth = trailHealth = health;
      lastHealth = player.getHealth();
    }

    // A real drop only (regen ticks up, so it never registers): scale by size.
    float cur = player.getHealth();
    // Only a drop of more than 0.01 raw points counts, so regeneration, which raises health, never
    // triggers a hit.
    if (cur < lastHealth - 0.01f) {
      float dmg = (lastHealth - cur) / max;
      float age = sinceHit(now);
      // Within `HIT_SHAKE` a new hit adds to the decayed old size. Example: `hitSize` 0.2 and a
      // new 0.1 hit 0.15 s later gives 0.2 × (1 − 0.333) + 0.1 ≈ 0.233. Later hits simply replace
      // the size.
      hitSize = Math.clamp(age < HIT_SHAKE ? hitSize * (1f - age / HIT_SHAKE) + dmg : dmg, 0f, 1f);
      hitSide = JITTER.nextBoolean() ? 1f : -1f;
      hitAt = now;
      // A hit that stacks on a fresh burn tick is flame, not steel.
      hitBurn = burnAt != 0 && now - burnAt < 400_000_000L;
      bleed(dmg); // spray proportional to the hit
    }
    // Updated every step so healing raises the baseline for the next drop check.
    lastHealth = cur;
    // Eases toward real health at 14/s when falling and 5/s when rising; at dt 0.016 a drop closes
    // about 22% of the gap per step.
    shownHealth += (health - shownHealth) * Math.min(1f, dt * (health < shownHealth ? 14f : 5f));

    // Trail: drop to the bar, hesitate, slide down only when no fresh hit.
    float sinceHit = sinceHit(now);
    // The trail never sits below the bar: on healing it jumps up with it. After a hit it holds for
    // `TRAIL_HOLD`, then slides down at `TRAIL_SPEED` until it meets the bar.
    if (trailHealth < shownHealth) {
      trailHealth = shownHealth;
    } else if (sinceHit > TRAIL_HOLD) {
      trailHealth = Math.max(shownHealth, trailHealth - TRAIL_SPEED * dt);
    }

    // Ease toward the downed flag.
    downedShown += ((downed ? 1f : 0f) - downedShown) * Math.min(1f, dt * 3f);

    // Blood and fire run after the health easing so they read this step's `shownHealth`.
    animateBlood(dt, now);
    animateFire(player, dt, now);
    return dt;
  }

  /** Whether the last hit was a burn; burns skip the red edge flash. */
  private static boolean hitBurn;

  // ── bleeding ──────────────────────────────────────────────────────────────

  /**
   * Opens fresh wounds for a hit: one to four splats on the portrait, bigger
   * and more of them for bigger hits, most with a drip running down from them.
   */
  private static void bleed(float dmg) {
    // Example: dmg 0.02 gives 1 wound, 0.05 gives 1 + round(0.5) = 2, and 0.25 gives 1 + 3,
    // clamped to 4.
    int wounds = Math.clamp(1 + Math.round(dmg * 10f), 1, 4);
    for (int i = 0; i < wounds; i++) {
      // x lies in 5..32 and y in 6..31, keeping wound centres inside the portrait and clear of its
      // lower part.
      int x = 5 + JITTER.nextInt(PORTRAIT_W - 10);
      int y = 6 + JITTER.nextInt(PORTRAIT_H - 18);
      // Hits over 20% of max health add one to the radius.
      int radius = 1 + JITTER.nextInt(2) + (dmg > 0.2f ? 1 : 0); // 1..3
      addSplat(x, y, radius);
      // Most wounds also start a drip.
      if (JITTER.nextFloat() < 0.75f) addDrip(x - 1 + JITTER.nextInt(3), y + radius);
    }
  }

  /**
   * A blob of coloured cells around (x,y): each cell has a shade step 0..2 by
   * distance from the centre (2 = core). Stored flat as x,y,shade triples so
   * drawing it is a single loop. A few stray flecks ring it, so the wound
   * reads as splashed rather than stamped.
   */
  private static void addSplat(int cx, int cy, int radius) {
    // Cell offsets are relative to the centre, flattened as dx, dy, shade.
    List<Integer> px = new ArrayList<>();
    // Scans a square one cell wider than the radius so ragged cells can reach the rim.
    for (int dy = -radius - 1; dy <= radius + 1; dy++) {
      for (int dx = -radius - 1; dx <= radius + 1; dx++) {
        // Wider than tall, with a ragged edge.
        float d = (float) Math.sqrt(dx * dx + dy * dy * 1.2f)
            + (JITTER.nextFloat() - 0.5f) * 0.9f;
        if (d > radius) continue;
        // Example for radius 2: d below 0.9 is core (2), below 1.6 is flesh (1), up to 2 is rim
        // (0).
        int shade = d < radius * 0.45f ? 2 : (d < radius * 0.8f ? 1 : 0);
        px.add(dx);
        px.add(dy);
        px.add(shade);
      }
    }
    // Flecks: 2..4 stray specks just outside the rim.
    int flecks = 2 + JITTER.nextInt(3);
    for (int i = 0; i < flecks; i++) {
      double a = JITTER.nextDouble() * Math.PI * 2;
      float rr = radius + 1.5f + JITTER.nextFloat() * (radius + 2);
      px.add((int) Math.round(Math.cos(a) * rr));
      px.add((int) Math.round(Math.sin(a) * rr));
      px.add(JITTER.nextInt(2)); // fleck shade 0 or 1
    }
    int[] arr = px.stream().mapToInt(Integer::intValue).toArray();
    // The centre is kept separately from the offsets so `drawBlood` can scale offsets for the
    // splash growth.
    SPLATS.add(new Splat(cx, cy, arr, 9f + JITTER.nextFloat() * 6f)); // lasts 9..15 s
    while (SPLATS.size() > MAX_SPLATS) SPLATS.remove(0);
  }

  /**
   * Starts a thread trickling down from (x,y). Threads are only a few pixels
   * wide (1-2 columns) and can PAUSE partway, so they read as clinging to the
   * paper before finally letting go.
   */
  private static void addDrip(int x, int y) {
    // Starts outside the portrait columns or within 2 px of the bottom are dropped.
    if (x < 0 || x >= PORTRAIT_W || y >= PORTRAIT_H - 2) return;
    // Length is 4 px plus up to 80% of the remaining height; from y 20 that is 4..21.6 px. Any
    // overshoot is clipped by the scissor.
    float max = 4f + JITTER.nextFloat() * (PORTRAIT_H - y - 2) * 0.8f;
    int w = JITTER.nextFloat() < 0.3f ? 2 : 1; // most threads are 1px, some 2
    // Arguments in order: initial speed 9..18 px/s, then max length, then a life of 9..15 s.
    DRIPS.add(new Drip(x, y, w, 9f + JITTER.nextFloat() * 9f, max, 9f + JITTER.nextFloat() * 6f));
    while (DRIPS.size() > MAX_DRIPS) DRIPS.remove(0);
  }

  /**
   * Per-frame: age the stains, trickle drips that pause and resume, and let
   * heartbeats squeeze out a fresh thread. Above half health no new threads
   * start, and near full health everything dries out faster.
   */
  private static void animateBlood(float dt, long now) {
    float hurt = Math.clamp(1f - shownHealth, 0f, 1f);
    // Above 90% health stains age three times as fast, so a 12 s splat is gone in 4 s.
    float wet = hurt < 0.1f ? 3f : 1f; // drying accelerates once you are nearly healed

    // Stains vanish all at once when age passes life; the final 2.5 s fade is done in `drawBlood`.
    for (Splat s : SPLATS) s.age += dt * wet;
    SPLATS.removeIf(s -> s.age > s.life);

    for (Drip d : DRIPS) {
      // Age advances even while the drip is paused or finished, so every thread expires on
      // schedule.
      d.age += dt * wet; // the whole thread goes at once when its life runs out
      if (d.length >= d.max) continue;
      // Pauses count down in real time, not scaled by the drying factor.
      if (d.pause > 0f) {
        d.pause -= dt;
        continue;
      }
      // Speed decays exponentially at 0.9/s with a floor of 1.5 px/s; 12 px/s falls to about 4.9
      // after one second.
      d.length = Math.min(d.max, d.length + d.speed * dt);  // travel DISTANCE, then stop
      d.speed = Math.max(1.5f, d.speed * (float) Math.exp(-dt * 0.9f));
      // Pauses occur at a rate of about 0.8 per second and last 0.2..0.8 s.
      if (JITTER.nextFloat() < dt * 0.8f) d.pause = 0.2f + JITTER.nextFloat() * 0.6f;
    }
    DRIPS.removeIf(d -> d.age > d.life);

    // A heartbeat squeezes a thread out of what is already there (it does not
    // conjure new wounds), so beats extend the existing crimson patterns.
    float beat = heartbeat(now);
    // Rolls once per beat on the rising crossing of 0.6, only below half health with fewer than 12
    // drips. The beat itself needs health under `LOW`. Odds are 0.25 + 0.35 × hurt, so 0.53 at
    // hurt 0.8.
    if (beat > 0.6f && lastBeat <= 0.6f && hurt > 0.5f && DRIPS.size() < 12
        && JITTER.nextFloat() < 0.25f + hurt * 0.35f) {
      if (!SPLATS.isEmpty() && JITTER.nextBoolean()) {
        Splat s = SPLATS.get(JITTER.nextInt(SPLATS.size()));
        // Extends an existing stain by starting a thread just below a random splat's centre.
        addDrip(s.x - 1 + JITTER.nextInt(3), s.y + 1);
      } else {
        // Otherwise a new seep starts near the top, at x 2..35 and y 1..8.
        addDrip(2 + JITTER.nextInt(PORTRAIT_W - 4), 1 + JITTER.nextInt(8)); // fresh seep
      }
    }
    // Stored after the check so the next step compares against this beat.
    lastBeat = beat;
  }

  // ── burning ───────────────────────────────────────────────────────────────

  /**
   * Eases the fire in right after a burn, and keeps it while you still burn
   * for up to {@link #FIRE_HOLD}; eases it out otherwise. Also tracks whether
   * the flame is lava so the tint goes amber.
   */
  private static void animateFire(LocalPlayer player, float dt, long now) {
    // A burn never recorded reads as 99 s ago, well past both fire windows.
    float since = burnAt == 0 ? 99f : (now - burnAt) / 1_000_000_000f;
    // On fire, in lava, or standing on magma without sneaking.
    boolean burning = player.isOnFire() || player.isInLava()
        || (player.onGround()
            && !player.isSteppingCarefully()
            && player.getBlockStateOn().is(Blocks.MAGMA_BLOCK));
    // Full for 0.3 s after any burn. While the player still burns it stays full until `FIRE_HOLD`
    // after the last stamp, otherwise it targets zero.
    float target = (since < 0.3f || (burning && since < FIRE_HOLD)) ? 1f : 0f;
    // Snap up (a burn is an event), ease out (the flame outlives the tick).
    fireShown = target > fireShown
        ? Math.min(target, fireShown + dt * 6f)
        : Math.max(target, fireShown - dt / FIRE_FADE);
    // The lava tint only targets 1 while some flame is visible, so it fades out with the fire.
    float lavaTarget = (burnLava && fireShown > 0f) ? 1f : 0f;
    // The tint eases in at 6/s and out more slowly at 1.5/s.
    lavaShown += (lavaTarget - lavaShown) * Math.min(1f, dt * (lavaTarget > lavaShown ? 6f : 1.5f));
  }

  /**
   * Centre position is relative to the portrait's top-left; `pixels` holds offsets from that
   * centre. `age` grows in `animateBlood`, and the splat is removed once it exceeds `life`.
   */
  private static final class Splat {
    final int x, y;
    final int[] pixels; // x,y,shade triples
    final float life;
    float age;
    Splat(int x, int y, int[] pixels, float life) {
      this.x = x;
      this.y = y;
      this.pixels = pixels;
      this.life = life;
    }
  }

  /**
   * `length` grows toward `max` at `speed` px/s, and `pause` holds the seconds left in the current
   * hold.
   */
  private static final class Drip {
    final int x;
    final int y;
    final int width;
    final float max;
    final float life;
    float length;
    float speed;
    float pause;
    float age;
    Drip(int x, int y, int width, float speed, float max, float life) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.speed = speed;
      this.max = max;
      this.life = life;
    }
  }

  /** Blood is rendered clipped to the portrait rect. */
  private static void drawBlood(
      GuiGraphicsExtractor g, int px0, int py0, int px1, int py1, float fade) {
    // Skips the scissor push and pop when there is nothing to draw.
    if (SPLATS.isEmpty() && DRIPS.isEmpty())
      return;
    // Every draw until the matching `disableScissor` is clipped to the portrait rectangle.
    g.enableScissor(px0, py0, px1, py1);

    for (Drip d : DRIPS) {
      // Opacity fades over the last 2.5 s of life; with life 12 and age 10.5 the factor is 0.6.
      float alpha = fade * Math.clamp((d.life - d.age) / 2.5f, 0f, 1f);
      int len = Math.round(d.length);
      if (alpha <= 0.02f || len <= 0)
        continue;
      // Colours move from wet to dry over the first 6 s of age.
      float dry = Math.clamp(d.age / 6f, 0f, 1f); // threads darken as they dry out
      int x = px0 + d.x;
      int y0 = py0 + d.y;
      int y1 = y0 + len;
      // The thread, a half-length second column for wide ones, then a bead at
      // the front with a wet tip while it still flows.
      g.fill(x, y0, x + 1, y1, argb(alpha * 0.9f, mix(0x8E0B08, 0x4A0303, dry)));
      // Wide threads add a second column only half as long, and only once longer than 2 px.
      if (d.width > 1 && len > 2)
        g.fill(x + 1, y0, x + 2, y0 + len / 2, argb(alpha * 0.8f, mix(0x7A0806, 0x400202, dry)));
      boolean flowing = d.length < d.max; // still has a head it can push further
      // A 2×2 bead sits at the head whether or not the thread is still growing.
      g.fill(x, y1 - 1, x + 2, y1 + 1, argb(alpha, mix(0xA8120C, 0x520404, dry)));
      if (flowing)
        g.fill(x, y1 - 1, x + 1, y1, argb(alpha, 0xE0402E)); // wet tip
    }

    for (Splat s : SPLATS) {
      float alpha = fade * Math.clamp((s.life - s.age) / 2.5f, 0f, 1f);
      if (alpha <= 0.02f)
        continue;
      // Fresh wounds splash out from a smaller blob in the first instant; all
      // of them drift to dark crust as they dry.
      float grow = Math.clamp(s.age / 0.09f, 0.35f, 1f);
      // Splats darken fully over 5 s, a bit faster than drips.
      float dry = Math.clamp(s.age / 5f, 0f, 1f);
      int[] shades = {
        mix(0x7A0806, 0x3A0202, dry), // 0 fleck / rim: dark crimson
        mix(0xA30F0A, 0x520404, dry), // 1 flesh: deep red
        mix(0xD8281A, 0x6A0606, dry), // 2 core: saturated crimson
      };
      // Steps through the flat dx, dy, shade triples; the bound keeps a partial triple from being
      // read.
      for (int i = 0; i + 2 < s.pixels.length; i += 3) {
        int cx = px0 + s.x + Math.round(s.pixels[i] * grow);
        int cy = py0 + s.y + Math.round(s.pixels[i + 1] * grow);
        int c = shades[s.pixels[i + 2]];
        // Rim and fleck cells are a touch more transparent than the body.
        float cellAlpha = alpha * (s.pixels[i + 2] == 0 ? 0.85f : 0.95f);
        g.fill(cx, cy, cx + 1, cy + 1, argb(cellAlpha, c));
      }
    }
    g.disableScissor();
  }

  // ── vignette ────────────────────────────────────────────────────────────

  /** Seconds since the last hit, for decay animations. */
  private static float sinceHit(long now) {
    // A missing hit reads as 99 s, past every hit window.
    return hitAt == 0 ? 99f : (now - hitAt) / 1_000_000_000f;
  }

  private static float hurt() {
    return Math.clamp(1f - shownHealth, 0f, 1f);
  }

  /** How close the heart is to beating right now, 0..1 (two strokes per cycle). */
  private static float heartbeat(long now) {
    // Outside the danger range the heart is silent.
    float h = Math.clamp(shownHealth, 0f, 1f);
    if (h >= LOW) return 0f;
    float urgency = 1f - h / LOW;
    // Example: `shownHealth` 0.225 gives urgency 0.5 and 1.6 beats per second.
    float bps = 1f + 1.2f * urgency; // 1 Hz at the threshold up to 2.2 Hz near death
    // Phase within the current beat, 0..1.
    float t = (float) (((now / 1_000_000_000d) * bps) % 1d);
    // Two Gaussian bumps: a strong one at phase 0.08 and a 0.7-high one at 0.30.
    float lub = (float) Math.exp(-Math.pow((t - 0.08f) / 0.05f, 2));                     // lub
    float dub = 0.7f * (float) Math.exp(-Math.pow((t - 0.30f) / 0.06f, 2));              // dub
    // Scaled by 0.5..1 with urgency; at urgency 0.5 the first stroke peaks at 0.75.
    return Math.clamp((lub + dub) * (0.5f + 0.5f * urgency), 0f, 1f);
  }

  /** Fresh-hit flash: 1 at the moment of impact, 0 once faded. */
  private static float hitFade(long now, float length) {
    // Example: halfway through `length` the flash is 0.25.
    float s = sinceHit(now);
    if (s >= length) return 0f;
    float t = s / length;
    return (1f - t) * (1f - t); // quadratic off the hit
  }

  /**
   * The screen-edge vignette: a warm wash on impact scaled with the hit, a red
   * rim that creeps in as health drops, and a deeper second ring that takes
   * over when badly hurt and pulses with the heartbeat.
   */
  private static void renderEdges(GuiGraphicsExtractor g) {
    // Nothing is drawn or advanced outside a fight.
    if (!shown()) return;
    long now = System.nanoTime();
    // Advances the shared step if `render` has not already done so this millisecond.
    update(Minecraft.getInstance().player, now); // also advances the fire tracking
    float fade = Math.clamp((now - activeSince) / 1_000_000_000f / FADE_IN, 0f, 1f);
    float hurt = hurt();
    float beat = heartbeat(now);
    // Burn hits get no impact flash; the fire layer shows them instead.
    float hit = hitBurn ? 0f : hitFade(now, HIT_EDGE);
    // Grazes still show at 0.4, and hits of 15% of max health or more show at full strength.
    float hitScale = Math.clamp(0.4f + hitSize * 4f, 0f, 1f);

    int w = g.guiWidth();
    int h = g.guiHeight();

    // Hot shell: a warm wash on impact, scaled with the hit so grazes are subtle.
    float shell = hit * hitScale * 0.16f;
    if (shell > 0.005f) g.fill(0, 0, w, h, argb(fade * shell, 0x8A0000));

    // Two rings: the red rim for moderate damage, the deeper one for heavy.
    float sev = Math.max(hurt, downedShown * 0.75f);
    // The red ring fades in between 12% and 45% hurt (health 88% down to 55%), and the heartbeat
    // adds up to 15%.
    float redRing = smooth(0.12f, 0.45f, sev) * (0.85f + 0.15f * beat);
    redRing = Math.max(redRing, hit * hitScale * 0.9f); // real hits flush it brighter
    float darkRing = smooth(0.45f, 0.85f, sev) * (0.8f + 0.2f * beat);
    // Hits push the dark ring only when `hitSize` exceeds 0.1, at full strength from about 0.43.
    darkRing = Math.max(darkRing, hit * Math.clamp(hitSize * 3f - 0.3f, 0f, 1f) * 0.8f);
    blitScreen(g, EDGES_1, w, h, fade * Math.min(1f, redRing));
    blitScreen(g, EDGES_2, w, h, fade * Math.min(1f, darkRing));
    // An extra heartbeat pulse on the dark ring, stronger as severity climbs from 0.55 to 1.
    if (beat > 0.01f) blitScreen(g, EDGES_2, w, h, fade * beat * 0.35f * (0.4f + 0.6f * smooth(0.55f, 1f, sev)));

    // Fire is drawn last so it sits over the blood rings.
    renderFire(g, w, h, now, fade);
  }

  /**
   * The engulfing flames: a breathing heat glow, an amber wash in lava, and
   * the four fire-edge sprites cross-faded on a cycle, multiplied by a flicker
   * so it never loops as one image. Lava adds a third frame on top.
   */
  private static void renderFire(GuiGraphicsExtractor g, int w, int h, long now, float fade) {
    // Skips the five or six full-screen draws while the fire is effectively invisible.
    if (fireShown <= 0.004f) return;
    float t = LoopClock.seconds(now);
    // Two incommensurate oscillators = continuous flicker that never visibly repeats.
    float flicker = 0.88f + 0.12f * Mth.sin(t * 13f) * Mth.sin(t * 7.3f + 1f);
    float a = fade * fireShown * (0.75f + 0.25f * lavaShown) * flicker;

    // Heat glow, breathing slowly.
    float breathe = 0.5f + 0.5f * Mth.sin(t * 2.6f);
    blitScreen(g, FIRE_GLOW, w, h, a * (0.5f + 0.35f * lavaShown) * (0.75f + 0.25f * breathe));
    if (lavaShown > 0.01f) { // lava is molten throughout, not just at the rim
      g.fill(0, 0, w, h, argb(a * lavaShown * (0.10f + 0.04f * breathe), 0xFF5A10));
    }

    // The four-frame flame cycle: continuous intensity, cross-faded steps.
    float frames = t * FIRE_FPS;
    int i = (int) Math.floor(frames) % FIRE.length;
    float f = frames - (float) Math.floor(frames);
    blitScreen(g, FIRE[i], w, h, a);
    blitScreen(g, FIRE[(i + 1) % FIRE.length], w, h, a * f);
    // Lava rides two frames hot so it reads as heavier.
    if (lavaShown > 0.01f) blitScreen(g, FIRE[(i + 2) % FIRE.length], w, h, a * lavaShown * 0.6f);

  }

  /** One 512x512 sprite stretched over the whole screen at the given opacity. */
  private static void blitScreen(
      GuiGraphicsExtractor g, Identifier tex, int w, int h, float a) {
    // Opacity is converted to 0..255 for the tint's alpha byte.
    int alpha = Math.round(Math.clamp(a, 0f, 1f) * 255f);
    if (alpha <= 2) return; // sub-1% is invisible and still costs a draw
    // Stretches the full 512×512 texture over the w×h screen, tinted white so only the alpha
    // changes.
    g.blit(GuiPipeline.TEXTURED, tex, 0, 0, 0f, 0f, w, h, 512, 512, 512, 512,
        (alpha << 24) | 0xFFFFFF);
  }

  // ── panel ───────────────────────────────────────────────────────────────

  private static void render(GuiGraphicsExtractor g) {
    // Nothing is drawn or advanced outside a fight.
    if (!shown()) return;
    Minecraft mc = Minecraft.getInstance();
    LocalPlayer player = mc.player;
    Font font = mc.font;
    long now = System.nanoTime();
    // Shares the throttled step with `renderEdges`, so whichever layer draws first advances the
    // state.
    update(player, now);

    float fade = Math.clamp((now - activeSince) / 1_000_000_000f / FADE_IN, 0f, 1f);
    // Clamped as in `update`; the raw fraction drives the low-health alert and the pips.
    float max = Math.max(1f, player.getMaxHealth());
    float health = Math.clamp(player.getHealth() / max, 0f, 1f);
    float sinceHit = sinceHit(now);
    // A linear flash over `HIT_FLASH`, separate from the vignette's quadratic one.
    float flash = sinceHit < HIT_FLASH ? 1f - sinceHit / HIT_FLASH : 0f;
    float hurt = Math.max(hurt(), downedShown * 0.75f);
    float beat = heartbeat(now);

    int w = g.guiWidth();
    int h = g.guiHeight();
    int right = w - MARGIN;
    int bottom = h - MARGIN;

    // Leave room for the vanilla hotbar so the panel never sits on top of it.
    if (right - PANEL_W < w / 2 + 91 + 4) bottom = h - 24 - 6;

    // ── layout ──
    int pRight = right - 2;
    int pLeft = pRight - PORTRAIT_W;
    int pBot = bottom - 2;
    int pTop = pBot - PORTRAIT_H;
    int rx = pLeft - 5;
    int barTop = pTop - 3;
    int panelX0 = right - PANEL_W;

    // Backdrop: a horizontal gradient strip with a red top line.
    plate(g, panelX0, barTop, right, bottom, fade, 200);
    strip(g, panelX0, barTop, right, barTop + 1, RED, fade * 0.9f);

    // ── portrait frame ──
    // Red-shifts with health, pulses with the heartbeat and flashes on a fresh
    // hit. The live figure only draws once the panel has mostly faded in.
    int frame = mix(mix(0x1A0505, 0x5C0909, hurt), 0x9A1010, beat * 0.6f);
    frame = mix(frame, 0xE03020, flash);
    g.fill(pLeft - 1, pTop - 1, pRight + 1, pBot + 1, argb(fade, frame));
    g.fillGradient(pLeft, pTop, pRight, pBot, argb(fade, mix(0x2E0B0B, 0x4A0808, hurt)), argb(fade, 0x070202));
    // The model is skipped until the fade passes half, about 0.18 s after activation.
    if (fade > 0.5f) portrait(g, mc.getDeltaTracker(), player, pLeft, pTop, pRight, pBot, now, hurt, sinceHit);

    // ── blood: the three staged PNGs light in as health bleeds out, fading with
    // the rest of the panel so they vanish cleanly when you leave a fight. ──
    float[] bleed = {
      smooth(0.12f, 0.28f, hurt),
      smooth(0.38f, 0.55f, hurt),
      smooth(0.62f, 0.80f, hurt),
    };
    for (int i = 0; i < PORTRAIT_BLOOD.length; i++) {
      int a = Math.round(255f * fade * bleed[i]);
      // Source and destination sizes match the portrait, so each texture maps one to one.
      if (a > 2)
        g.blit(GuiPipeline.TEXTURED, PORTRAIT_BLOOD[i], pLeft, pTop, 0f, 0f, PORTRAIT_W,
            PORTRAIT_H, PORTRAIT_W, PORTRAIT_H, (a << 24) | 0xFFFFFF);
    }
    // Fresh bleeding on top of the staged blood: splats + drips, clipped to
    // the frame so nothing leaks past the edge.
    drawBlood(g, pLeft, pTop, pRight, pBot, fade);

    // Veil: a faint crimson wash that throbs with the heartbeat, peaks on a
    // fresh hit, and rides hurt.
    float veil = beat * 0.22f + flash * 0.3f + hurt * 0.08f;
    if (veil > 0.01f) g.fill(pLeft, pTop, pRight, pBot, argb(fade * veil, 0x7A0000));
    // Dark base so the pips read over any sky or wall.
    g.fillGradient(pLeft, pBot - 8, pRight, pBot, argb(0f, 0), argb(fade * 0.75f, 0x050101));

    // Points: big, scaled, with a drop shadow.
    String pointsText = Integer.toString(points);
    // Doubled because the text is drawn at 2× scale.
    int textW = font.width(pointsText) * 2;
    int textTop = pTop + 7;
    var pose = g.pose();
    pose.pushMatrix();
    // Translate comes before scale, so the anchor is in screen pixels while the shadow's 1-unit
    // offset becomes 2 px.
    pose.translate(rx - textW, textTop);
    pose.scale(2f, 2f);
    g.text(font, pointsText, 1, 1, argb(fade * 0.85f, DARK), false);
    g.text(font, pointsText, 0, 0, argb(fade, WHITE), false);
    pose.popMatrix();
    int popX = rx - textW - 5;
    int popY = textTop + 4;

    // Pop-ups drift up and to the left and fade out.
    POPUPS.removeIf(p -> (now - p.at) / 1e9f > POPUP_TIME);
    for (Popup p : POPUPS) {
      float t = (now - p.at) / 1e9f / POPUP_TIME;
      // Ease-out position curve; the pop-up drifts 12 px left and 14 px up over its life.
      float e = 1f - (1f - t) * (1f - t);
      // Fades in over the first 8% of its life and out over the last 45%.
      float a = fade * Math.clamp(t / 0.08f, 0f, 1f) * Math.clamp((1f - t) / 0.45f, 0f, 1f);
      if (a <= 0.02f) continue;
      int tx = Math.round(popX - font.width(p.text) - e * 12f);
      int ty = Math.round(popY + p.drop - e * 14f);
      g.text(font, p.text, tx + 1, ty + 1, argb(a * 0.8f, 0x100000), false);
      g.text(font, p.text, tx, ty, argb(a, p.rgb), false);
    }

    // ── health bar (yours) ──
    int bx1 = rx;
    int bx0 = bx1 - BAR_W;
    int by1 = pBot - 2;
    int by0 = by1 - BAR_H;
    // Fast pulse on the bar's border when health is low.
    float alert = health < 0.35f ? 0.5f + 0.5f * Mth.sin(LoopClock.seconds(now) * 8f) : 0f;
    g.fill(bx0 - 1, by0 - 1, bx1 + 1, by1 + 1, argb(fade, mix(0x0, 0x9A1010, Math.max(alert * 0.8f, beat))));
    g.fill(bx0, by0, bx1, by1, argb(fade, 0x2A0606)); // track

    int trailW = Math.round(BAR_W * trailHealth);
    int hpW = Math.round(BAR_W * shownHealth);
    // The pale chip spans from the current bar to the lagging trail.
    if (trailW > hpW) g.fill(bx0 + hpW, by0, bx0 + trailW, by1, argb(fade, 0xE8CFC0)); // retreating chip
    if (hpW > 0) {
      // A fresh hit blends the bar toward white.
      int a = argb(fade, mix(0xD8301F, 0xFFFFFF, flash));
      int b = argb(fade, mix(0x8A0E0A, 0xFFFFFF, flash * 0.6f));
      g.fillGradient(bx0, by0, bx0 + hpW, by1, a, b);
      g.fill(bx0, by0, bx0 + hpW, by0 + 1, argb(fade * 0.25f, 0xFFFFFF)); // gloss
    }
    // One segment per 2 health points; a max of 20 gives 10 segments with dividers every 7.2 px.
    // Dividers are drawn only for 2..20 segments.
    int pips = Math.round(max / 2f);
    if (pips > 1 && pips <= 20)
      for (int i = 1; i < pips; i++) {
        int x = bx0 + Math.round(BAR_W * i / (float) pips);
        g.fill(x, by0, x + 1, by1, argb(fade * 0.45f, 0x000000));
      }

    // ── squad rows ──
    int rows = Math.min(MAX_ROWS, mates.size());
    for (int i = 0; i < rows; i++) {
      HudPayload.Mate m = mates.get(i);
      // Row 0 ends 3 px above the panel top, and each later row sits one pitch higher.
      int ry1 = barTop - 3 - i * (ROW_H + ROW_GAP);
      int ry0 = ry1 - ROW_H;
      int rowX = right - ROW_W;

      plate(g, rowX, ry0, right, ry1, fade, 168);
      // State 1 is downed and 2 is KIA; any other value draws as a normal row.
      boolean downed = m.state() == 1;
      boolean kia = m.state() == 2;
      // Downed rows pulse at 7 rad/s.
      float flashRow = downed ? 0.5f + 0.5f * Mth.sin(LoopClock.seconds(now) * 7f) : 0f;

      int colour = kia ? 0x6A6060 : MATE_COLOURS[i % MATE_COLOURS.length];

      // Head: real skin when the player is known locally.
      int hx = (pLeft + pRight) / 2 - 4;
      int hy = ry0 + 1;
      g.fill(hx - 1, hy - 1, hx + 9, hy + 9, argb(fade, downed ? mix(0x1A0505, 0xE03020, flashRow) : 0x120404));
      face(g, m, hx, hy, argb(fade, kia ? 0x555555 : downed ? mix(0xFFFFFF, 0xFF5040, flashRow) : 0xFFFFFF));

      String pts = Integer.toString(m.points());
      int ptsW = font.width(pts);
      g.text(font, pts, rx - ptsW + 1, ry0 + 2, argb(fade * 0.8f, DARK), false);
      g.text(font, pts, rx - ptsW, ry0 + 1, argb(fade, colour), false);

      // The name is right-aligned 6 px left of the points and trimmed to fit, down to an empty
      // string when there is no room.
      int nameX1 = rx - ptsW - 6;
      int nameX0 = rowX + 4;
      String name = font.plainSubstrByWidth(m.name(), Math.max(0, nameX1 - nameX0));
      int nameColour = kia ? 0x5A5050 : (downed ? mix(0xB8AFAF, 0xFF4030, flashRow) : 0xB8AFAF);
      g.text(font, name, nameX1 - font.width(name), ry0 + 1, argb(fade, nameColour), false);
    }
  }

  // ── pieces ──────────────────────────────────────────────────────────────

  /** The panel backdrop: a dark horizontal fade. */
  private static void plate(
      GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, float fade, int alpha) {
    // `alpha` is on a 0..255 scale and is turned into a fraction of the fade.
    strip(g, x0, y0, x1, y1, 0x050101, fade * alpha / 255f);
  }

  private static void strip(
      GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int rgb, float fade) {
    // Cheap horizontal fade via a few flat quads, ramping up toward the right.
    int steps = 16;
    for (int i = 0; i < steps; i++) {
      int a = x0 + (x1 - x0) * i / steps;
      int b = x0 + (x1 - x0) * (i + 1) / steps;
      float e = Math.clamp((i + 1) / (steps * 0.45f), 0f, 1f);
      g.fill(a, y0, b, y1, argb(fade * e * e, rgb));
    }
  }

  /** A teammate's head, real skin when we have their profile, an initial block otherwise. */
  private static void face(
      GuiGraphicsExtractor g, HudPayload.Mate m, int x, int y, int colour) {
    Minecraft mc = Minecraft.getInstance();
    // Skin data comes from the connection's player list by the mate's id; without a connection or
    // a matching entry the fallback block is drawn.
    PlayerInfo info = mc.getConnection() == null ? null : mc.getConnection().getPlayerInfo(m.id());
    if (info != null) {
      PlayerFaceExtractor.extractRenderState(
          g, info.getSkin().body().texturePath(), x, y, 8, info.showHat(), false, colour);
      return;
    }
    g.fill(x, y, x + 8, y + 8, 0xFF2A1010);
    // An empty name shows "?".
    String initial = m.name().isEmpty() ? "?" : m.name().substring(0, 1);
    g.text(mc.font, initial, x + 4 - mc.font.width(initial) / 2, y, colour, false);
  }

  /**
   * Your own player model, live, facing the viewer. It sways gently, hunches
   * and breathes harder as you get hurt, lurches on a hit and slumps further
   * when downed. Everything that does not belong in a portrait (items, name,
   * shadow, fire, swing, the mod's stance blends) is stripped from the state.
   */
  private static void portrait(
      GuiGraphicsExtractor g,
      DeltaTracker delta,
      LocalPlayer player,
      int px0,
      int py0,
      int px1,
      int py1,
      long now,
      float hurt,
      float sinceHit) {
    Minecraft mc = Minecraft.getInstance();
    EntityRenderer<LocalPlayer, EntityRenderState> renderer =
        mc.getEntityRenderDispatcher().getRenderer(player);
    // A fresh render state is built every frame from the live player at the current partial tick,
    // so edits here do not carry over to the world render.
    EntityRenderState state =
        renderer.createRenderState(player, delta.getGameTimeDeltaPartialTick(false));

    // Only avatar render states are posed and drawn; for any other state the portrait stays empty.
    if (state instanceof AvatarRenderState avatar) {
      float t = LoopClock.seconds(now);

      // Strip the world-only bits and force a plain standing pose.
      avatar.shadowPieces.clear();
      avatar.outlineColor = 0;
      avatar.nameTag = avatar.scoreText = null;
      avatar.displayFireAnimation = avatar.isInvisible = avatar.isInvisibleToPlayer = avatar.isSpectator = false;
      avatar.deathTime = 0;
      avatar.pose = Pose.STANDING;
      avatar.isCrouching = avatar.isDiscrete = avatar.isPassenger = avatar.isFallFlying = avatar.isVisuallySwimming = false;
      avatar.swimAmount = 0;
      avatar.walkAnimationSpeed = 0f;
      avatar.isAutoSpinAttack = false;
      avatar.bedOrientation = null;

      // Red tint for 0.3 s after a hit.
      avatar.hasRedOverlay = sinceHit < 0.3f; // red hurt tint right after a hit
      // Knockback lurch on impact.
      float kick = sinceHit < 0.6f ? (float) Math.exp(-sinceHit * 9f)
          * Mth.sin(Math.min(sinceHit * 18f, (float) Math.PI) + 0.4f) : 0f;
      // Scaled between 0.5 and 1 by hit size.
      kick *= 0.5f + Math.clamp(hitSize * 3f, 0f, 1f) * 0.5f; // bigger hits lurch harder

      // Gentle idle sway; as health drops the figure wobbles, hunches forward
      // and breathes faster, and a hit kicks it to the baked side.
      float wobble = hurt * hurt * Mth.sin(t * 1.7f + 0.5f) * 4f; // unsteady when hurt
      // Faces the viewer at about 194°, with a ±5° idle sway, a wobble when hurt and a sideways
      // kick in the baked hit direction.
      avatar.bodyRot = 194f + Mth.sin(t * 0.4f) * 5f + wobble + kick * hitSide * 6f;
      avatar.yRot = 4f + Mth.sin(t * 0.55f + 1.0f) * 5f * (1f - hurt * 0.5f) + kick * hitSide * 18f;
      // Breathing speed runs from 1.3 rad/s unhurt to 4.5 rad/s at full hurt.
      float breathe = 1.3f + 3.2f * hurt * hurt; // laboring under a thin bar
      float lean = Mth.sin(t * breathe);
      // Forward tilt grows with hurt (up to 16°) and downed (up to 18°); a hit throws it back by
      // up to 22°.
      avatar.xRot = -2f + Mth.sin(t * 0.3f) * 2f * (1f - hurt) + hurt * 16f + downedShown * 18f
          + lean * hurt * 2.5f - kick * 22f; // the catch-breath, then recoil

      // Normal-size figure with empty hands and no swing.
      avatar.scale = 1f;
      avatar.boundingBoxWidth = 0.6f;
      avatar.boundingBoxHeight = 1.8f;

      avatar.swingAnimation = 0f;
      avatar.currentSwing = null;
      avatar.isUsingItem = false;
      avatar.rightArmPose = avatar.leftArmPose = HumanoidModel.ArmPose.EMPTY;
      avatar.rightHandItemStack = avatar.leftHandItemStack = ItemStack.EMPTY;
      avatar.rightHandItemState.clear();
      avatar.leftHandItemState.clear();
      avatar.id = PORTRAIT_ID;

      // Park the mod's stance animation so the portrait simply stands.
      TacticalRenderStateAccess access = (TacticalRenderStateAccess) avatar;
      access.tacticalMovement$setStance(MovementStance.STANDING);
      access.tacticalMovement$setProneBlend(0f);
      access.tacticalMovement$setProneMove(0f);
      access.tacticalMovement$setCrouchBlend(0f);
      access.tacticalMovement$setCrouchMove(0f);
      access.tacticalMovement$setSprintBlend(0f);
      access.tacticalMovement$setSneakBlend(0f);
      access.tacticalMovement$setHoldingSword(false);
      access.tacticalMovement$setLocalPlayer(false);

      // Framing: the figure sinks as you weaken or go down, bobs with each
      // breath and dips on a hit; the top tips toward you as health drops.
      float slump = hurt * 0.07f + downedShown * 0.08f;
      // The framing anchor also bobs with each breath and dips on a hit.
      float middle = PORTRAIT_MIDDLE + slump - lean * (0.008f + 0.03f * hurt) + kick * 0.03f;
      // Tilts the figure by 4° plus up to 9° for hurt and 8° for downed.
      Quaternionf pitch =
          new Quaternionf().rotateX((4f + hurt * 9f + downedShown * 8f) * Mth.DEG_TO_RAD);
      // The 180° Z turn flips the model upright for the GUI draw before the pitch is applied.
      Quaternionf world =
          new Quaternionf()
              .rotateZ((float) Math.PI)
              .mul(pitch);
      // The panel is drawn under a sway translate; the entity draw takes plain
      // screen coordinates, so add that translation back in.
      int swayX = Math.round(g.pose().m20());
      int swayY = Math.round(g.pose().m21());
      g.entity(
          state,
          PORTRAIT_SCALE,
          new Vector3f(0f, middle, 0f),
          world,
          pitch,
          px0 + swayX,
          py0 + swayY,
          px1 + swayX,
          py1 + swayY);
    }
  }

  // ── helpers ─────────────────────────────────────────────────────────────

  private static float smooth(float edge0, float edge1, float x) {
    // Smoothstep; requires `edge0` below `edge1`. With edges 0.12 and 0.45 and x 0.285, t is 0.5
    // and the result is 0.5.
    float t = Math.clamp((x - edge0) / (edge1 - edge0), 0f, 1f);
    return t * t * (3f - 2f * t);
  }

  /**
   * Alpha is clamped to 0..1 and any high bits of `rgb` are dropped before packing.
   */
  private static int argb(float alpha, int rgb) {
    return (Math.round(255f * Math.clamp(alpha, 0f, 1f)) << 24) | (rgb & 0xFFFFFF);
  }

  /**
   * Per-channel linear blend; mixing 0x000000 with 0x9A1010 at 0.5 gives 0x4D0808.
   */
  private static int mix(int a, int b, float t) {
    t = Math.clamp(t, 0f, 1f);
    int r = Math.round(Mth.lerp(t, (a >> 16) & 0xFF, (b >> 16) & 0xFF));
    int gr = Math.round(Mth.lerp(t, (a >> 8) & 0xFF, (b >> 8) & 0xFF));
    int bl = Math.round(Mth.lerp(t, a & 0xFF, b & 0xFF));
    return (r << 16) | (gr << 8) | bl;
  }

  /**
   * `at` is the `nanoTime` of creation; `drop` is the pop-up's fixed vertical jitter in pixels.
   */
  private record Popup(String text, int rgb, long at, float drop) {}
}
