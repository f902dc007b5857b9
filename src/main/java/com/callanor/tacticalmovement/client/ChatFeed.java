/*
 * Keeps a capped client-side log of received messages and draws it two ways: an in-game feed of
 * the newest few cards that slide in, linger and fade, or a scrollable, hover-aware stack while
 * the chat screen is open. register routes message events into add, which appends to the shared
 * CARDS list. renderFeed and renderOpen both walk that list newest-first, cache wrapped lines per
 * card and ease each card toward its slot using the delta from frame. renderFeed returns early
 * while a ChatScreen is open, so only one view advances the shared frame clock at a time.
 * renderOpen records every drawn text span in DRAWN, which findClicked replays afterwards.
 */
package com.callanor.tacticalmovement.client;

import com.callanor.tacticalmovement.client.animation.LoopClock;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ActiveTextCollector;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.TextAlignment;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;

/**
 * In-game chat, drawn as a stack of cards.
 *
 * <p><b>In game</b> the newest lines slide in from the left with a coloured
 * edge strip, stay for a while and then drift up and fade out.
 *
 * <p><b>On the chat screen</b> the feed becomes scrollable and hoverable, each
 * card leaning slightly toward the cursor.
 */
public final class ChatFeed {

  // Palette.
  private static final int RED       = 0xA80F0F;
  private static final int BRIGHT    = 0xE8402A;
  private static final int BODY      = 0x1A0D0D;
  private static final int BODY_HOVER = 0x301414;
  private static final int WHITE_HOT = 0xFFD8C8;

  private static final int CORNER = 10;
  /** Vertical gap between stacked cards. */
  private static final int GAP    = 3;
  private static final int PAD_L  = 8;    // left padding (widened for the LED strip)
  private static final int PAD_R  = 10;
  /**
   * Line height in px; a card is line count times this plus 5 px tall.
   */
  private static final int LINE   = 9;
  /**
   * Beyond this many cards, add drops the oldest from the front.
   */
  private static final int MAX_HISTORY = 100;
  /**
   * Upper bound on how many cards the in-game feed shows at once.
   */
  private static final int FEED_MAX = 5;

  // In-game timing (seconds)
  private static final float IN = 0.45F;
  /**
   * Seconds a card stays fully visible in game; it is gone entirely after STAY + OUT = 8 s.
   */
  private static final float STAY = 7f;
  private static final float OUT = 1.0f;

  // Chat-screen hover tuning
  /** Scale gained when hovered. */
  private static final float HOVER_GROW = 0.08F;
  /** Slide toward the right when hovered, in px. */
  private static final float HOVER_SHIFT = 4.0F;

  /**
   * A text line's transform copy and local position, captured while the open screen draws so
   * findClicked can replay it.
   */
  private record Drawn(Matrix3x2f pose, int x, int y, FormattedCharSequence text) {}

  /** One chat line with its wrapped lines, measurements and card state cached. */
  private static final class Card {
    final Component text;
    final long at;   // nanos; 0 means "unset"
    /**
     * NaN means never placed, so the first frame snaps to the target instead of easing in from
     * zero.
     */
    float feedY = Float.NaN;   // in-game slot, eased toward its target
    float openY = Float.NaN;   // chat-screen slot, eased toward its target
    float hover;               // eased 0..1 hover weight
    float followX, followY;    // cursor-follow parallax, px
    private List<FormattedCharSequence> lines = List.of();
    /**
     * Width the cached lines were split for; -1 forces a split on the first lines() call.
     */
    private int linesFor = -1;
    /**
     * Pixel width of the widest wrapped line, valid only after lines() has run.
     */
    int lineW;

    final float phase; // bob phase offset, derived from the timestamp
    /**
     * The phase is milliseconds modulo 6283, divided by 1000, so it lies in 0 to 6.282, roughly
     * one turn in radians; for example 12_345_678 ms gives 5866, so phase 5.866.
     */
    Card(Component text, long at) { this.text = text; this.at = at; this.phase = (at / 1_000_000 % 6283) / 1000.0f; }

    /**
     * Re-splits only when the width changes. The in-game feed and the open screen compute
     * different widths unless the GUI size makes them equal, so switching views usually re-splits.
     */
    List<FormattedCharSequence> lines(Font font, int width) {
      if (width != linesFor) {
        lines = font.split(text, width);
        linesFor = width;
        lineW = 0;
        for (var l : lines) lineW = Math.max(lineW, font.width(l));
      }
      return lines;
    }

    /**
     * Reads the cached lines, so lines() must be called first; before that the list is empty and
     * the height is 5.
     */
    int height() { return lines.size() * LINE + 5; }

    /**
     * The drawn background reaches 14 px past this width, and the band fade eats into that right
     * edge.
     */
    int width() { return lineW + PAD_L + PAD_R; }
  }

  /**
   * Oldest first and newest last; both renderers index from the end.
   */
  private static final List<Card> CARDS = new ArrayList<>();
  private static final List<Drawn> DRAWN = new ArrayList<>();
  /**
   * Shared by both render paths through frame().
   */
  private static long lastFrame;
  /**
   * A gap of more than 200 ms since the last open-screen frame is treated as a fresh opening.
   */
  private static long lastOpenFrame;

  /** Start of the current chat-screen session — re-entering it replays the reveal. */
  private static long openedAt;

  // Cursor-follow parallax, eased per frame so the stack drifts smoothly.
  private static float followX, followY;
  /** Follow slope (px of shift per px of cursor) and its clamp, in px. */
  private static final float FOLLOW = 0.03F, FOLLOW_MAX = 6.0F;

  /** The open screen: how many newest cards are skipped (by scrolling). */
  private static int scroll;

  /** Testing override of the chat-open cursor; -1 disables it. */
  public static int devMouseX = -1;
  /**
   * The override applies only while devMouseX is non-negative.
   */
  public static int devMouseY = -1;

  /** Eased 0..1 value: how open the chat-only surfaces (input bar) are. */
  private static float openShown;
  /**
   * Timestamp of the last openAmount call; 0 before the first call, so that call gets a zero step.
   */
  private static long openShownAt;

  private ChatFeed() {}

  /**
   * Game messages flagged as overlay are skipped. Chat messages are always added. Disconnect
   * clears both the log and the recorded spans.
   */
  public static void register() {
    ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
      if (!overlay) add(message);
    });
    ClientReceiveMessageEvents.CHAT.register((message, signed, sender, type, time) -> add(message));
    // Fresh session, fresh log: server chat must not leak across worlds.
    ClientPlayConnectionEvents.DISCONNECT
        .register((h, c) -> { CARDS.clear(); DRAWN.clear(); });
  }

  private static void add(Component message) {
    // Blank messages never become cards.
    if (message.getString().isBlank()) return;
    // Cards are stamped with System.nanoTime, the clock that since() and the render paths compare
    // against.
    CARDS.add(new Card(message, System.nanoTime()));
    while (CARDS.size() > MAX_HISTORY) CARDS.remove(0);
    // A scrolled view shifts by one so the reading position stays put.
    if (scroll > 0) scroll++;
  }

  /**
   * How open the chat surfaces are, eased toward the chat-screen state.
   */
  public static float openAmount() {
    long now = System.nanoTime();
    // The step is clamped to 0..0.1 s so a stall cannot jump the value.
    float dt = openShownAt == 0 ? 0 : Math.clamp((now - openShownAt) / 1e9f, 0f, 0.1f);
    openShownAt = now;
    boolean open = active() && Minecraft.getInstance().gui.screen() instanceof ChatScreen;
    // Exponential approach at rate 10 per second: a 0.016 s frame closes 16% of the gap, so about
    // ten such frames reach roughly 0.82.
    openShown += ((open ? 1f : 0f) - openShown) * Math.min(1f, dt * 10f);
    return openShown;
  }

  /**
   * Whether the chat surface is allowed, i.e. the player is in game.
   */
  public static boolean active() {
    return PlayerHud.inGame();
  }

  /**
   * Seconds since the previous call, clamped to 0..0.1; returns 0 on the very first call.
   */
  private static float frame(long now) {
    float dt = lastFrame == 0 ? 0 : Math.clamp((now - lastFrame) / 1e9f, 0f, 0.1f);
    lastFrame = now;
    return dt;
  }

  private static float since(long at, long now) {
    // An unset timestamp counts as 99 s old, far past STAY + OUT, so the card reads as long
    // expired in game and as fully arrived on the open screen.
    return at == 0 ? 99f : (now - at) / 1e9f;
  }

  private static float ease(float t) {
    t = Math.clamp(t, 0f, 1f);
    // Smoothstep: ease(0.25) = 0.156, ease(0.5) = 0.5, with a flat start and end.
    return t * t * (3f - 2f * t);
  }

  /** Overshoot curve (arrival settles slightly past rest). */
  private static float backOut(float t) {
    // Starts at 0 and ends at 1, peaking near 1.10 around t ≈ 0.6 (t = 0.6 gives 1.099). Input is
    // not clamped here; callers clamp it.
    float c1 = 1.70158f, c3 = c1 + 1.0f, u = t - 1.0f;
    return 1.0f + c3 * u * u * u + c1 * u * u;
  }

  /**
   * Horizontal band: solid over the first 60%, then fading out to the right
   * in ten steps.
   */
  private static void band(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int rgb, float alpha) {
    // With x0 = 0 and x1 = 100 the solid part ends at 60, and the rest is ten 4 px slices.
    int solid = x0 + (x1 - x0) * 6 / 10;
    g.fill(x0, y0, solid, y1, argb(alpha, rgb));
    int steps = 10;
    for (int i = 0; i < steps; i++) {
      int a = solid + (x1 - solid) * i / steps;
      int b = solid + (x1 - solid) * (i + 1) / steps;
      // Alpha per slice falls quadratically: the first slice is at k = 0.95 (×0.9025), the last at
      // k = 0.05 (×0.0025).
      float k = 1.0f - (i + 0.5f) / steps;
      g.fill(a, y0, b, y1, argb(alpha * k * k, rgb));
    }
  }

  /** Packs a 0..1 alpha with an RGB colour. */
  private static int argb(float alpha, int rgb) {
    // Alpha is clamped and rounded into the top byte, so 0.5 gives 128; any alpha bits in rgb are
    // masked off.
    return Math.round(255 * Math.clamp(alpha, 0f, 1f)) << 24 | rgb & 0xffffff;
  }

  /**
   * Per-channel linear blend of two RGB colours; alpha bits are dropped and t is clamped.
   */
  private static int mix(int a, int b, float t) {
    t = Math.clamp(t, 0f, 1f);
    int r = Math.round(Mth.lerp(t, a >> 16 & 0xff, b >> 16 & 0xff));
    int gr = Math.round(Mth.lerp(t, a >> 8 & 0xff, b >> 8 & 0xff));
    int bl = Math.round(Mth.lerp(t, a & 0xff, b & 0xff));
    return r << 16 | gr << 8 | bl;
  }

  /**
   * Draw one card at {@code x,y}, scaled by {@code scale} and tinted by
   * {@code hover}. {@code clickable} records the drawn text spans so
   * {@link #findClicked} can resolve what is under the cursor.
   */
  private static void draw(GuiGraphicsExtractor g, ActiveTextCollector text, Card c,
                           float x, float y, float scale, float alpha, float hover, float fresh,
                           long now, boolean clickable) {
    // Near-invisible cards are skipped entirely, which also keeps them out of DRAWN and so not
    // clickable.
    if (alpha <= 0.01f) return;
    // A slow drift on two sines with different rates.
    float t = LoopClock.seconds(now);
    // The bob moves at most 0.7 px vertically and 0.4 px horizontally, and the per-card phase
    // keeps cards out of step.
    float bobY = Mth.sin(t * 1.5f + c.phase) * 0.7f;
    float bobX = Mth.sin(t * 1.05f + c.phase * 1.7f) * 0.4f;
    int h = c.height();
    int cw = c.width();

    Matrix3x2fStack pose = g.pose();
    pose.pushMatrix();
    // Translate first, then scale around the card's vertical centre.
    pose.translate(x + bobX + hover * HOVER_SHIFT, y + bobY - hover * 1.5f);
    // Hover adds up to 8% to the caller's scale.
    float s = scale * (1 + HOVER_GROW * hover);
    // Only y is recentred, so horizontally the card scales from its left edge.
    pose.translate(0, h / 2f);
    pose.scale(s, s);
    pose.translate(0, -h / 2f);

    // The shadow offset grows from 2 px at rest to 5 px at full hover.
    int shadow = 2 + Math.round(hover * 3);
    // Drop shadow, a step behind the card (offset grows with hover)
    band(g, shadow + 1, shadow + 1, cw + 15 + shadow, h + shadow + 1, 0x000000, alpha * (0.22f + hover * 0.10f));
    band(g, shadow - 1, shadow, cw + 13 + shadow, h + shadow, 0x000000, alpha * (0.38f + hover * 0.15f));
    band(g, 0, 0, cw + 14, h, mix(BODY, BODY_HOVER, hover), alpha * (0.84f + hover * 0.10f));

    // Light line on top and a dark line at the bottom.
    band(g, 0, 0, cw + 14, 1, 0xFFE8E0, alpha * (0.13f + hover * 0.15f));
    band(g, 0, h - 1, cw + 14, h, 0x000000, alpha * 0.45f);
    // LED strip: solid colour at the leading edge, fading into the card
    int ledRgb = mix(mix(RED, BRIGHT, Math.max(hover, fresh)), WHITE_HOT, fresh * 0.7f);
    // Rounding makes the strip jump from 2 px to 3 px when hover passes 0.5.
    int ledW = 2 + Math.round(hover);
    g.fill(0, 0, ledW, h, argb(alpha, ledRgb));
    // Four 1 px glow columns just inside the strip, at 1, 0.75, 0.5 and 0.25 of the glow alpha.
    for (int i = 0; i < 4; i++) {
      g.fill(ledW + i, 0, ledW + i + 1, h,
          argb(alpha * (0.22f + 0.2f * Math.max(hover, fresh)) * (1 - i / 4f), ledRgb));
    }

    // Text lines, drawn under the card's transform.
    var params = text.defaultParameters().withPose(new Matrix3x2f(pose)).withOpacity(Math.clamp(alpha, 0f, 1f));
    // Uses the cached lines directly, so callers must call lines() with the current width
    // beforehand.
    var lines = c.lines;
    for (int i = 0; i < lines.size(); i++) {
      text.accept(TextAlignment.LEFT, PAD_L, 3 + i * LINE, params, lines.get(i));
      // A second pose copy per span lets findClicked reproduce the exact placement later.
      if (clickable) DRAWN.add(new Drawn(new Matrix3x2f(pose), PAD_L, 3 + i * LINE, lines.get(i)));
    }
    pose.popMatrix();
  }

  // ---- in-game -------------------------------------------------------------

  /**
   * The in-game feed: newest cards stacked bottom-up from {@code above}, each
   * sliding in from the left with a springy settle and fading out (moving up)
   * after its stay.
   */
  static void renderFeed(GuiGraphicsExtractor g, Font font, int w, int above, long now, float fade) {
    // Chat screen open -> the open view draws the cards instead.
    if (Minecraft.getInstance().gui.screen() instanceof ChatScreen) return;
    // Nothing to draw and the frame clock is left untouched.
    if (CARDS.isEmpty()) return;

    float dt = frame(now);
    // For a GUI width of 480: min(250, 160) − 18 = 142 px of text width.
    int width = Math.min(250, w / 3) - PAD_L - PAD_R;
    float bottom = above - 10;
    var text = g.textRenderer(GuiGraphicsExtractor.HoveredTextEffects.NONE);

    // Newest first, stacking upward.
    int i = CARDS.size() - 1;
    // At most FEED_MAX cards, walking from the newest back.
    for (int shown = 0; shown < FEED_MAX && i >= 0; shown++, i--) {
      Card c = CARDS.get(i);
      float s = since(c.at, now);
      // Relies on cards being appended in time order, so the first expired card means all older
      // ones are too.
      if (s > STAY + OUT) break; // newest-first, so everything older is gone too
      c.lines(font, width);
      int h = c.height();
      float target = bottom - h;
      // Stops once the next card's top would sit above y = 20.
      if (target < 20) break; // no room left: hide the remainder

      // Each card eases toward its slot.
      c.feedY = Float.isNaN(c.feedY) ? target : c.feedY + (target - c.feedY) * Math.min(1f, dt * 12f);
      float in = backOut(Math.clamp(s / IN, 0f, 1f));
      float out = ease(Math.clamp((s - STAY) / OUT, 0f, 1f));
      // Alpha combines the caller's fade, a 0.12 s fade-in and the fade-out; at s = 7.5, out =
      // ease(0.5) = 0.5, so alpha is half and the card sits 5 px higher.
      float alpha = fade * Math.clamp(s / 0.12f, 0f, 1f) * (1f - out);
      float fresh = 1f - Math.clamp(s / 0.7f, 0f, 1f); // LED blooms on arrival, then returns to card colour
      // Starts 28 px left; backOut's overshoot to about 1.10 carries x to about 2.8 px past PAD_L
      // before it settles.
      float x = PAD_L + (1f - in) * -28f;              // slide in from the left
      draw(g, text, c, x, c.feedY - out * 10f, 0.9f + 0.1f * in, alpha, 0f, fresh, now, false);

      // The next, older card stacks above this one.
      bottom = target - GAP;
    }
  }

  // ---- chat screen ----------------------------------------------------------

  /**
   * The open screen: newest card at the bottom, stacking upward, scrollable,
   * with a parallax drift toward the cursor and the hovered card raised.
   */
  public static void renderOpen(GuiGraphicsExtractor g, Font font, int mouseX, int mouseY) {
    if (devMouseX >= 0) { mouseX = devMouseX; mouseY = devMouseY; }
    long now = System.nanoTime();
    float dt = frame(now);
    // After a gap in open-screen frames, the reveal replays, scroll and parallax reset, and every
    // card re-snaps and loses its hover.
    if (now - lastOpenFrame > 200_000_000) { openedAt = now; scroll = 0; followY = 0; followX = 0; for (Card c : CARDS) { c.openY = Float.NaN; c.hover = 0; } } // re-entry replays
    lastOpenFrame = now;
    // Cleared on every call, even with no cards, so findClicked never replays stale spans.
    DRAWN.clear();
    if (CARDS.isEmpty()) return;
    int w = g.guiWidth();
    int h = g.guiHeight();
    int width = Math.min(320, w / 2) - PAD_L - PAD_R;

    // Newest at the bottom edge, stacking upward; a scroll skips newer cards.
    scroll = Math.clamp(scroll, 0, CARDS.size() - 1);
    var shown = new ArrayList<Card>();
    float bottom = h - 14 - 8;
    for (int i = CARDS.size() - 1 - scroll; i >= 0; i--) {
      Card c = CARDS.get(i);
      c.lines(font, width);
      float target = bottom - c.height();
      // The first card is always accepted even if it does not fit, so shown holds at least one
      // card below.
      if (target < 12 && !shown.isEmpty()) break;
      // Reflow is eased, so settling after scrolls stays smooth.
      c.openY = Float.isNaN(c.openY) ? target : c.openY + (target - c.openY) * Math.min(1f, dt * 14f);
      shown.add(c);
      bottom = target - GAP;
    }

    // Parallax: offset from the stack's centre toward the cursor, low-passed
    // so the cards follow with a damped lag.
    float stackTop = shown.get(shown.size() - 1).openY;
    float stackBottom = h - 14 - 8;
    // Cursor offset from the text column's centre (10 + width / 2), times 0.03 and clamped to ±6;
    // with mouseX 300 and width 142, 219 × 0.03 = 6.57 clamps to 6.
    float targetX = Math.clamp((mouseX - (10f + width / 2f)) * FOLLOW, -FOLLOW_MAX, FOLLOW_MAX);
    // The vertical clamp is 70% of the horizontal one, ±4.2 px.
    float targetY = Math.clamp((mouseY - (stackTop + stackBottom) / 2f) * FOLLOW, -FOLLOW_MAX * 0.7f, FOLLOW_MAX * 0.7f);
    followX += (targetX - followX) * Math.min(1f, dt * 6f);
    followY += (targetY - followY) * Math.min(1f, dt * 6f);
    // Cards nearer the cursor vertically follow more strongly.
    for (Card c : shown) {
      // near is 1 when the cursor is at the card's vertical centre and 0 at 90 px or more, giving
      // a lean of 0.6 to 1.0.
      float near = 1f - Math.clamp(Math.abs(c.openY + c.height() / 2f - mouseY) / 90f, 0f, 1f);
      float lean = 0.6f + 0.4f * near;
      c.followX = followX * lean;
      c.followY = followY * lean;
    }

    // Cursor over a card -> that one is hovered, everything else steps back.
    Card hovered = null;
    for (Card c : shown) {
      float x0 = PAD_L + c.followX;
      float x1 = x0 + c.width() + 16f;
      float y0 = c.openY + c.followY;
      // If boxes overlap, the later card in shown order, which is higher on screen, wins.
      if (mouseX >= x0 && mouseX < x1 && mouseY >= y0 && mouseY < y0 + c.height()) hovered = c;
    }

    var text = g.textRenderer(GuiGraphicsExtractor.HoveredTextEffects.TOOLTIP_AND_CURSOR);
    // Other cards first in stack order, the hovered card last in a new
    // stratum so it draws above all of them.
    for (int k = 0; k < shown.size(); k++) {
      Card c = shown.get(k);
      // Hover eases both ways, so leaving a card glides it back to rest.
      c.hover += ((c == hovered ? 1 : 0) - c.hover) * Math.min(1f, dt * 14f);
      if (c == hovered) continue;
      // Arrival is staggered bottom-up (k=0 at the bottom edge comes first).
      float in = backOut(Math.clamp((since(openedAt, now) - k * 0.03f) / 0.32f, 0f, 1f));
      // Fully opaque by a third of the arrival; while any card is hovered, the rest drop to 72%.
      float alpha = Math.clamp(in * 3f, 0f, 1f) * (hovered != null ? 0.72f : 1f);
      draw(g, text, c, PAD_L + (1f - in) * -24f + c.followX, c.openY + c.followY, 0.92f + 0.08f * in, alpha, c.hover, 0f, now, true);
    }
    if (hovered != null) {
      // A new stratum so the hovered card draws above its neighbours.
      g.nextStratum();
      int k = shown.indexOf(hovered);
      float in = backOut(Math.clamp((since(openedAt, now) - k * 0.03f) / 0.32f, 0f, 1f));
      draw(g, text, hovered, PAD_L + (1f - in) * -24f + hovered.followX, hovered.openY + hovered.followY, 0.92f + 0.08f * in, 1f, hovered.hover, 0f, now, true);
    }

    // Scrollbar: which part of the history is in view.
    if (shown.size() < CARDS.size()) {
      int top = Math.round(shown.get(shown.size() - 1).openY);
      int base = h - 14 - 8;
      int span = Math.max(1, base - top);
      // Fractions measured from the oldest card at the top; 100 cards with scroll 10 and 8 shown
      // give 0.82 to 0.90.
      float viewFrom = (float) (CARDS.size() - scroll - shown.size()) / CARDS.size();
      float viewTo = (float) (CARDS.size() - scroll) / CARDS.size();
      g.fill(2, top, 3, base, argb(0.35f, RED));
      g.fill(2, top + Math.round(span * viewFrom), 3, top + Math.round(span * viewTo), argb(1f, BRIGHT));
    }
  }

  /** Background of the chat input bar. */
  public static void inputBar(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1) {
    band(g, x0, y0, x1, y1, BODY, 0.85f);
    // The top accent spans half the bar's width and fades out.
    band(g, x0, y0 - 1, x0 + (x1 - x0) / 2, y0, RED, 0.9f); // top accent line, fading out
    g.fill(x0, y0, x0 + 2, y1, argb(1f, RED));
  }

  /** Wheel browse: positive goes to older cards, negative toward the newest; large amounts move two. */
  public static void scroll(int amount) {
    if (amount == 0) return;
    // Wheel amounts of magnitude 7 or more move two cards at once.
    int step = Math.abs(amount) >= 7 ? 2 : 1;
    // Only the lower bound is kept here; renderOpen clamps the upper bound against the card count.
    scroll = Math.max(0, scroll + (amount > 0 ? step : -step));
  }

  /**
   * Feed every drawn text span of the open screen back through the collector
   * so the text under the cursor can be resolved.
   */
  public static void findClicked(ActiveTextCollector finder) {
    // Replays the spans recorded by the most recent renderOpen, each under its saved transform.
    for (var d : DRAWN) {
      finder.accept(TextAlignment.LEFT, d.x(), d.y(),
          new ActiveTextCollector.Parameters(d.pose()), d.text());
    }
  }
}
