/*
 * Draws the round count in the bottom-left corner: tally marks up to TALLY_MAX, and a scaled
 * number above that. The receiver, or preview, stores the round, the count before the change, the
 * time of the change and the intro and ended flags. render derives everything else from the
 * seconds since that change: the intro's position and scale, the white-to-red fade of new marks,
 * the end-of-match blink and the final fade. cornerSize repeats the same size maths so other HUD
 * code can learn the card's footprint once it has settled in the corner. stroke draws each mark as
 * a row of small filled rectangles, shadow first.
 */
package com.callanor.tacticalmovement.client;

import com.callanor.tacticalmovement.TacticalMovement;
import com.callanor.tacticalmovement.network.RoundPayload;

import java.util.Random;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;

import org.joml.Matrix3x2fStack;

/**
 * Round counter in the bottom-left — classic 5-bar tally pencil marks.
 *
 * New marks start white and fade to red. After 10 rounds the marks give
 * way to a big number. On round 1 the card starts large at screen centre,
 * holds, then eases down to the corner. When the match ends (the round
 * arrives negated) the count blinks, then fades away.
 */
public final class RoundHud {
    private RoundHud() {
    }

    // Classic tally mark: vertical stroke, leaning diagonal slash for every
    // fifth; pencil red with a dark shadow.
    private static final int MARK_H = 18;
    private static final int MARK_W = 2;
    /**
     * Mark and gap sizes are in unscaled GUI pixels; the intro multiplies them by the current
     * scale.
     */
    private static final int GAP = 5;
    private static final int GROUP_GAP = 9;
    private static final int GROUPS_PER_ROW = 6; // a full row = 30 marks
    private static final int ROW_GAP = 7;
    /**
     * Colours are plain RGB; render ORs the alpha into the top byte.
     */
    private static final int RED = 0xA80F0F;
    private static final int DARK = 0x3A0000;
    private static final int WHITE = 0xF2E6E6;
    /** The intro holds, then moves to the corner. */
    private static final float INTRO_HOLD = 2.5f;
    private static final float INTRO_MOVE = 1.2f;
    private static final float INTRO_SCALE = 4f;
    /** Past this many rounds the marks give way to a number. */
    private static final int TALLY_MAX = 10;
    /** Scale the number text draws at. */
    private static final int NUM_SCALE = 2;
    /** How long the final state blinks before fading out. */
    private static final float BLINK_TIME = 5f;
    /** How long the final count takes to fade out. */
    private static final float FADE_OUT = 1f;
    /** Fade-in time of the card. */
    private static final float RETURN_FADE = 0.5f;
    private static final float WHITE_TIME = 2.5f;
    /**
     * A round of 0 hides the card; after the match ends it holds the positive final count.
     */
    private static int round;
    /** The round count before the last change — marks from here on draw as new. */
    private static int previous;
    /**
     * nanoTime of the last change; 0 marks a final count that was never on screen, which render
     * then keeps hidden.
     */
    private static long changedAt;
    private static boolean intro;
    /**
     * The match is over (round arrives negated): the count blinks, then the
     * whole thing fades away.
     */
    private static boolean ended;

    /** Shared hand-drawn wobble, indexed by mark index. */
    private static final float[] WOBBLE = new float[512];
    static {
        // The fixed seed makes the wobble identical on every frame and every run, so marks don't
        // jitter.
        Random r = new Random(1234);
        for (int i = 0; i < WOBBLE.length; i++) {
            WOBBLE[i] = r.nextFloat();
        }
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(RoundPayload.TYPE, (payload, context) -> {
            int r = payload.round();
            // A negative value carries the final count of a match that has ended, as its negation.
            if (r < 0) {
                // Match ended. Blink only if this count is already on screen;
                // otherwise the card stays hidden.
                if (!ended) {
                    // Example: the card shows 12 and -12 arrives, so the count blinks; if -13
                    // arrives instead, changedAt becomes 0 and nothing is drawn. Further end
                    // payloads are ignored, so the blink timer does not restart.
                    boolean shown = round == -r;

                    ended = true;
                    round = -r;
                    // The baseline equals the count, so no mark draws as new during the blink.
                    previous = round;
                    intro = false;
                    changedAt = shown ? System.nanoTime() : 0L;
                }
                return;
            }
            // Re-sending the current round while the match is running is ignored, so the fade and
            // the intro do not restart.
            if (r == round && !ended) {
                return;
            }
            // New round (or a restart after the match ended): marks past
            // the previous count draw as new.
            previous = (r >= round) ? round : 0;
            // When the count rises, the old count becomes the baseline and only the added marks
            // are new: going from 3 to 4 makes only mark index 3 new. A lower count, or any round
            // after a match end, uses baseline 0.
            round = r;
            ended = false;
            changedAt = System.nanoTime();
            // The intro plays only when the round arrives as 1.
            intro = (r == 1);
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // Setting the round to 0 is enough to hide the card; the remaining fields are
            // rewritten by the next payload.
            round = 0;
            ended = false;
        });

        HudElementRegistry.attachElementAfter(
                VanillaHudElements.CROSSHAIR,
                TacticalMovement.id("round"),
                HudSway.wrap(RoundHud::render)
        );
    }

    private static void render(GuiGraphicsExtractor g) {
        if (round <= 0) return;
        float since = (System.nanoTime() - changedAt) / 1e9f;
        // End-of-match: the card blinks on/off, then the whole set fades out.
        // A count that was never shown stays hidden.
        if (ended) {
            // An ended card disappears for good once the blink and fade have run their 6 s, or at
            // once if it was never shown.
            if (changedAt == 0L || since >= BLINK_TIME + FADE_OUT) {
                return;
            }
            // During the blink the card is skipped whenever (int)(since × 4) is odd, so it turns
            // off and on every 0.25 s.
            if (since < BLINK_TIME && ((int) (since * 4f) % 2) == 1) {
                return;
            }
        }
        // Ceiling division into groups of five, then into rows of six groups: 7 rounds gives 2
        // groups in 1 row, and 31 gives 7 groups in 2 rows.
        int groups = (round + 4) / 5;
        int rows = (groups + GROUPS_PER_ROW - 1) / GROUPS_PER_ROW;
        int cols = Math.min(groups, GROUPS_PER_ROW);
        // A group is four gaps plus one mark, 22 px, because its verticals sit at offsets 0, 5, 10
        // and 15.
        int groupW = 4 * GAP + MARK_W;
        float width = cols * groupW + (cols - 1) * GROUP_GAP;
        // Fewer than five marks: the box is only as wide as the strokes
        if (groups == 1 && round < 5) {
            // Example: round 3 gives 2 × 5 + 2 = 12 px, exactly the three strokes.
            width = (round - 1) * GAP + MARK_W;
        }
        float height = rows * MARK_H + (rows - 1) * ROW_GAP;
        boolean number = round > TALLY_MAX;
        // The number draws NUM_SCALE× larger
        Font font = Minecraft.getInstance().font;
        String digits = Integer.toString(round);
        if (number) {
            width = font.width(digits) * NUM_SCALE;
            // The text height is taken as 7 px, multiplied by NUM_SCALE.
            height = 7 * NUM_SCALE;
        }
        float cornerX = 10f;
        // The card's bottom edge sits 10 px above the bottom of the screen.
        float cornerY = g.guiHeight() - 10 - height;
        // Round 1 intro: the card starts large at screen centre, holds, then eases to the corner.
        float scale = 1f;
        float ox = cornerX, oy = cornerY;
        boolean introPhase = intro && since < INTRO_HOLD + INTRO_MOVE;
        if (introPhase) {
            // The intro card is centred at INTRO_SCALE and lifted 20 px above the middle.
            float bigX = g.guiWidth() / 2f - width * INTRO_SCALE / 2f;
            float bigY = g.guiHeight() / 2f - height * INTRO_SCALE / 2f - 20f;
            // move stays 0 for the 2.5 s hold and then eases from 0 to 1 over 1.2 s, taking scale
            // from 4 to 1 and the origin from the centre to the corner.
            float move = since <= INTRO_HOLD ? 0f : ease((since - INTRO_HOLD) / INTRO_MOVE);
            scale = Mth.lerp(move, INTRO_SCALE, 1f);
            ox = Mth.lerp(move, bigX, cornerX);
            oy = Mth.lerp(move, bigY, cornerY);
        }
        // New marks start white and fade to red after a short hold; during the
        // intro they stay white.
        float age = since - (intro ? INTRO_HOLD + INTRO_MOVE : 0f);
        // With the intro flag set, age is counted from the end of the intro, so round-1 marks
        // start fading only after they reach the corner. fresh (1 is white, 0 is red) stays 1
        // until age 1.25 and falls to 0 at 2.5; age 1.875 gives 0.5.
        float fresh = ended ? 0f : (introPhase ? 1f : Math.clamp(1f - (age - 1.25f) / 1.25f, 0f, 1f));
        // Fade in at the start; after a match ends, fade out once the blink is over.
        int alpha = introPhase ? (since < 0.4f ? Math.round(255f * since / 0.4f) : 255)
                : (ended ? Math.round(255f * Math.clamp(1f - (since - BLINK_TIME) / FADE_OUT, 0f, 1f))
                : (intro ? 255 : Math.round(255f * Math.clamp(since / RETURN_FADE, 0f, 1f))));
        // Hide the card while the chat feed is open.
        alpha = Math.round(alpha * (1f - ChatFeed.openAmount()));

        // The alpha fades in over 0.4 s in the intro and over 0.5 s for a normal change, and stays
        // 255 once an intro has finished. After a match end it clamps to 255 during the blink and
        // then falls to 0 over FADE_OUT. Cards at alpha 2 or below are not drawn at all.
        if (alpha <= 2) {
            return;
        }
        if (number) {
            // The number turns from white to red only when the count has gone up; otherwise it is
            // red straight away.
            int rgb = (previous < round) ? mix(RED, WHITE, fresh) : RED;

            Matrix3x2fStack pose = g.pose();
            pose.pushMatrix();
            pose.translate(ox, oy);
            // The intro scale and NUM_SCALE are combined into one scale, so the text offsets below
            // are in scaled units: the shadow's offset of 1 becomes 2 × scale pixels.
            pose.scale(scale * NUM_SCALE, scale * NUM_SCALE);
            // Dark shadow offset one pixel, then the colour over it
            g.text(font, digits, NUM_SCALE / 2, NUM_SCALE / 2, (0xB0 * alpha / 255 << 24) | DARK, false);
            g.text(font, digits, 0, 0, (alpha << 24) | rgb, false);
            pose.popMatrix();
            return;
        }
        for (int gi = 0; gi < groups; gi++) {
            int row = gi / GROUPS_PER_ROW;
            int col = gi % GROUPS_PER_ROW;
            float top = row * (MARK_H + ROW_GAP);
            float gx = col * (groupW + GROUP_GAP);

            // Marks in this group: 5 for a full group, the remainder for the last one; for round
            // 7, group 1 holds 2.
            int inGroup = Math.min(5, round - gi * 5);
            // Only the first four marks of a group are verticals; a fifth becomes the slash.
            for (int m = 0; m < Math.min(4, inGroup); m++) {
                int index = gi * 5 + m;
                boolean isNew = index >= previous && index < round;
                float w = WOBBLE[index % WOBBLE.length];
                float x = gx + m * GAP;
                // Wobble on every vertical — marks look pencilled instead of
                // perfect ruled lines
                float lean = (w - 0.5f) * 3f;
                // Each vertical leans by up to ±1.5 px, and its two ends move in by up to 2 px
                // using two different wobble entries, index and index + 7.
                stroke(g, ox, oy, scale, x, top + w * 2f, x + lean, top + MARK_H - WOBBLE[(index + 7) % WOBBLE.length] * 2f, isNew ? mix(RED, WHITE, fresh) : RED, alpha);
            }
            if (inGroup == 5) {
                int index = gi * 5 + 4;
                boolean isNew = index >= previous && index < round;

                // The slash runs from below-left of the first stroke to above-right of the last,
                // so it crosses all four.
                stroke(g, ox, oy, scale, gx - 3, top + MARK_H - 3, gx + groupW + 2, top + 3, isNew ? mix(RED, WHITE, fresh) : RED, alpha);
            }
        }
    }

    /** Debug: render the tally for {@code count} rounds right away. */
    public static void preview(int count) {
        // Mirrors the receiver's new-round path without a payload; zero or a negative count hides
        // the card.
        if (count <= 0) {
            round = 0;
            ended = false;
            return;
        }
        previous = count >= round ? round : 0;
        round = count;
        ended = false;
        changedAt = System.nanoTime();
        intro = count == 1;
    }

    /**
     * Pixel size of the round card in the corner, or null while hidden,
     * ended or in the intro.
     */
    public static int[] cornerSize() {
        // Returns null whenever the card is not sitting in the corner, so callers only reserve
        // space for the settled card.
        if (round <= 0 || ended) return null;
        float since = (System.nanoTime() - changedAt) / 1e9f;
        if (intro && since < INTRO_HOLD + INTRO_MOVE) return null;
        if (round > TALLY_MAX) {
            return new int[]{Minecraft.getInstance().font.width(Integer.toString(round)) * NUM_SCALE, 7 * NUM_SCALE};
        }
        int groups = (round + 4) / 5;
        int rows = (groups + GROUPS_PER_ROW - 1) / GROUPS_PER_ROW;

        int cols = Math.min(groups, GROUPS_PER_ROW);

        int groupW = 4 * GAP + MARK_W;
        // This is the same width rule render uses, so the reported size matches what is drawn.
        int width = (groups == 1 && round < 5) ? (round - 1) * GAP + MARK_W : cols * groupW + (cols - 1) * GROUP_GAP;

        return new int[]{width, rows * MARK_H + (rows - 1) * ROW_GAP};
    }

    private static float ease(float t) {
        t = Math.clamp(t, 0f, 1f);
        // Smoothstep: 0.25 gives 0.15625, 0.5 gives 0.5, and the slope is zero at both ends.
        return t * t * (3f - 2f * t);
    }

    /** One pencilled stroke — dark paint shadow, then colour — scaled about the card corner. */
    private static void stroke(GuiGraphicsExtractor g, float ox, float oy, float scale,
                               float x0, float y0, float x1, float y1, int rgb, int alpha) {
        // Map the stroke endpoints to screen space, then raster a chunky line
        // from small rectangles.
        float sx0 = ox + x0 * scale, sy0 = oy + y0 * scale;
        float sx1 = ox + x1 * scale, sy1 = oy + y1 * scale;
        // The stroke thickness follows the card scale: at the intro scale of 4, each rectangle is
        // 8 × 4 px.
        int w = Math.max(1, Math.round(MARK_W * scale));
        int h = Math.max(1, Math.round(scale));
        // There is one rectangle per 0.75 × h pixels of the longer axis, never less than 1 px, so
        // the rectangles overlap into a solid line. A 16 px vertical at scale 1 takes 16 steps,
        // which is 17 rectangles.
        int steps = Math.max(1, Math.round(Math.max(Math.abs(sx1 - sx0), Math.abs(sy1 - sy0)) / Math.max(1f, h * 0.75f)));
        // The shadow pass widens each rectangle by edge pixels on every side, so a dark outline
        // shows around the colour.
        int edge = Math.max(1, Math.round(scale * 0.75f));
        for (int pass = 0; pass < 2; pass++) {
            // The shadow's alpha is 0xB0 scaled by the card alpha, so it fades together with the
            // colour.
            int c = (pass == 0) ? ((0xB0 * alpha / 255 << 24) | DARK) : ((alpha << 24) | rgb);
            int o = (pass == 0) ? edge : 0;
            for (int i = 0; i <= steps; i++) {
                float t = (float) i / steps;
                int x = Math.round(Mth.lerp(t, sx0, sx1));
                int y = Math.round(Mth.lerp(t, sy0, sy1));
                g.fill(x - o, y - o, x + w + o, y + h + o, c);
            }
        }
    }

    private static int mix(int a, int b, float t) {
        t = Math.clamp(t, 0f, 1f);
        // Linear blend of each 8-bit channel: t = 0 gives a and t = 1 gives b. The result has no
        // alpha byte.
        int r = Math.round(Mth.lerp(t, (a >> 16) & 0xFF, (b >> 16) & 0xFF));
        int gr = Math.round(Mth.lerp(t, (a >> 8) & 0xFF, (b >> 8) & 0xFF));
        int bl = Math.round(Mth.lerp(t, a & 0xFF, b & 0xFF));

        return (r << 16) | (gr << 8) | bl;
    }
}
