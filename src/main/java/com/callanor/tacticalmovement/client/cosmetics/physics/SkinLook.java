/*
 * Estimates from a raw ARGB skin texture (64x64 or 64x32) how female the drawn character looks. It
 * returns a score from 0 to 1, and looksFemale turns it into a yes or no at 0.5. femaleScore adds
 * weighted cues: slim arms, a hair color taken from the head top or the lower back of the head,
 * reddish lip pixels and dark lash pixels. The hair cues use a 32x16 merged head, where opaque
 * hat-layer pixels replace the base layer, and compare colors by RGB distance against the median
 * face and hand skin colors. Rectangles are inclusive {x0, x1, y0, y1}, several may be packed in
 * one array, and a pixel counts only when its alpha is at least 200.
 */
package com.callanor.tacticalmovement.client.cosmetics.physics;

import java.util.Arrays;

/** Pure check: does this skin texture (64x64 or legacy 64x32) read as
 *  female? Combines slim arms, hair and facial makeup (lips, lashes). */
public final class SkinLook {

    // sample rects as {x0, x1, y0, y1}: top 8..15,0..7;
    // face skin 8..15,8..12; hands 40..55,29..31;
    // side/back hair panels 0..7,12..15, 16..23,12..15, 24..31,12..15
    private static final int[] TOP     = {8, 15, 0, 7};
    /**
     * Rows 8..12 of the face; its median becomes the face skin color, which also rejects lip
     * candidates that are close to skin.
     */
    private static final int[] FACE_SKIN = {8, 15, 8, 12};
    private static final int[] HANDS   = {40, 55, 29, 31};
    /**
     * Three 8x4 panels, 96 pixels in all; hair() needs at least 24 of them opaque before it scores
     * anything.
     */
    private static final int[] SIDES   = {0, 7, 12, 15, 16, 23, 12, 15,
                                          24, 31, 12, 15};
    // lower back of the merged 32x16 head, rows 12..15
    private static final int[] BACK_LOW = {24, 31, 12, 15};
    /**
     * Two one-pixel columns, x 8 and x 15, rows 11..15: the left and right edges of the face
     * rectangle, 10 pixels in total.
     */
    private static final int[] FRAME   = {8, 8, 11, 15, 15, 15, 11, 15};
    /**
     * Base-layer back of the body; the matching overlay rows sit 16 lower, at rows 36..39.
     */
    private static final int[] BODY_BACK = {32, 39, 20, 23};
    private static final int[] LIPS = {8, 15, 14, 15};
    private static final int[] LASH = {8, 15, 10, 11};
    private static final int[] RIGHT_ARM_FRONT = {44, 47, 20, 31};
    /**
     * Alpha at or above this counts as opaque in every sampling helper; slimArms instead needs
     * alpha exactly 0.
     */
    private static final int ALPHA = 200;
    private static final int NO_COLOR = 0;
    /**
     * A pixel within this RGB distance matches a hair color; SKIN_DIFF is the tighter distance
     * below which a color counts as skin.
     */
    private static final int HAIR_MATCH = 50;
    private static final int SKIN_DIFF = 40;
    private static final int SIDES_MIN_OPAQUE = 24;
    private static final float TOP_COHERENT = 0.5F;
    private static final float BACK_NOT_SKIN = 0.5F;

    private SkinLook() {
    }

    /** Graded female-likeness from 0 to 1: slim arms, hair (top and side
     *  panels, or lower-back hair) and facial makeup (lips, lashes). */
    public static float femaleScore(int[] argb, int width, int height) {
        // Null, empty or undersized input scores 0 instead of throwing.
        if (argb == null || width <= 0 || height <= 0
                || argb.length < width * height) {
            return 0.0F;
        }
        boolean modern = width == 64 && height == 64;
        boolean legacy = width == 64 && height == 32;
        if (!modern && !legacy) {
            return 0.0F;
        }
        // A texture with no opaque pixel at all scores 0.
        if (opaqueCount(argb, width, height, 0, 63, 0, height - 1) == 0) {
            return 0.0F;
        }
        float score = 0.0F;
        // slim arms
        if (slimArms(argb, width, height)
                && opaqueCount(argb, width, height, RIGHT_ARM_FRONT) > 0) {
            // Slim arms give 0.35, hair up to 0.7 (0.45 sides, 0.15 body back, 0.1 face frame),
            // lips 0.1 and lashes 0.05; the sum is clamped to 1.
            score += 0.35F;
        }
        // hair read from the top of the head, when the top is mostly one color
        int[] head = visibleHead(argb, width);
        int faceSkin = median(argb, width, height, FACE_SKIN);
        // A skin entry of 0 means that area had no opaque pixel; nearSkin and hairCount skip such
        // entries.
        int[] skins = {faceSkin, median(argb, width, height, HANDS)};
        float hairScore = 0.0F;
        int top = median(head, 32, 16, TOP);
        // The top must be coherent: at least half its opaque pixels lie within 50 of the median,
        // so 20 of 40 passes and 19 fails. top is 0 only when the top has no opaque pixel, because
        // medianOf sets alpha to 0xFF.
        if (top != NO_COLOR
                && near(head, 32, 16, top, TOP)
                        >= TOP_COHERENT * opaqueCount(head, 32, 16, TOP)) {
            hairScore = hair(argb, width, height, legacy, head, top, skins);
        }
        // hair that does not cover the top: take its color from the lower
        // back of the head instead and keep the better score
        int back = backHair(head, skins);
        // Both hair candidates are scored and the better one is kept, so a back-hair read never
        // lowers a good top-hair score.
        if (back != NO_COLOR) {
            hairScore = Math.max(hairScore,
                    hair(argb, width, height, legacy, head, back, skins));
        }
        score += hairScore;
        // lips: reddish face pixels that differ from the face skin
        int lips = 0;
        for (int y = LIPS[2]; y <= LIPS[3]; ++y) {
            for (int x = LIPS[0]; x <= LIPS[1]; ++x) {
                int c = argb[y * width + x];
                if (alpha(c) >= ALPHA) {
                    int r = c >> 16 & 0xFF;
                    int g = c >> 8 & 0xFF;
                    int b = c & 0xFF;
                    // A pixel is reddish when red is above 90, 25 more than green and 10 more than
                    // blue; with no face skin color, every reddish pixel counts.
                    if (r > 90 && r > g + 25 && r > b + 10
                            && (faceSkin == NO_COLOR
                                    || dist(c, faceSkin) > SKIN_DIFF)) {
                        ++lips;
                    }
                }
            }
        }
        // Four lip pixels give the full 0.1; two give 0.05.
        score += 0.1F * Math.min(1.0F, lips / 4.0F);
        // eyelashes: dark pixels on the eye rows, 2 or more count
        int lashes = 0;
        for (int y = LASH[2]; y <= LASH[3]; ++y) {
            for (int x = LASH[0]; x <= LASH[1]; ++x) {
                int c = argb[y * width + x];
                if (alpha(c) >= ALPHA
                        && (c >> 16 & 0xFF) + (c >> 8 & 0xFF) + (c & 0xFF)
                                < 180) {
                    ++lashes;
                }
            }
        }
        // A single dark pixel adds nothing; 3 add 0.025, and 6 or more add the full 0.05.
        if (lashes >= 2) {
            score += 0.05F * Math.min(1.0F, lashes / 6.0F);
        }
        return Math.min(1.0F, Math.max(0.0F, score));
    }

    public static boolean looksFemale(int[] argb, int width, int height) {
        // For example, slim arms (0.35) plus a side-hair match of 0.3 (0.225) gives 0.575 and
        // passes.
        return femaleScore(argb, width, height) >= 0.5F;
    }

    /** Arm slimness from the UV pixels: slim (3px) arms leave these pixels
     *  of both arm boxes transparent. Only 64x64 skins are checked. */
    public static boolean slimArms(int[] argb, int width, int height) {
        if (argb == null || width != 64 || height != 64) {
            return false;
        }
        // Alpha must be exactly 0 in both 2x4 blocks; any partly transparent pixel makes the arms
        // count as wide.
        return transparent(argb, width, 50, 51, 16, 19)
                && transparent(argb, width, 42, 43, 48, 51);
    }

    // hair score for a candidate hair color: it must differ from the skin
    // colors and cover the side panels; the back of the body and the
    // face frame in the same color add to it
    private static float hair(int[] argb, int width, int height,
            boolean legacy, int[] head, int hair, int[] skins) {
        // A candidate within 40 of either skin color is rejected outright.
        if (nearSkin(hair, skins)) {
            return 0.0F;
        }
        int sidesOpaque = opaqueCount(head, 32, 16, SIDES);
        if (sidesOpaque < SIDES_MIN_OPAQUE) {
            return 0.0F;
        }
        float score = 0.0F;
        // Share of opaque side pixels that match the hair; 0.6 or more gives the full 0.45, so 30
        // of 48 (0.625) gives 0.45 and 0.3 gives 0.225.
        float match = (float) hairCount(head, 32, 16, hair, skins, SIDES)
                / sidesOpaque;
        score += 0.45F * Math.min(1.0F, match / 0.6F);
        // Legacy 64x32 textures have no jacket layer, so the body-back bonus is tried only for
        // 64x64, and only when the side match reaches 0.4.
        if (!legacy && match >= 0.4F) {
            // back of the body: jacket layer over the base layer
            int[] body = new int[64 * 4];
            for (int y = 0; y < 4; ++y) {
                for (int x = 0; x < 8; ++x) {
                    int over = argb[(BODY_BACK[2] + 16 + y) * width
                            + BODY_BACK[0] + x];
                    body[y * 64 + x] = alpha(over) >= ALPHA ? over
                            : argb[(BODY_BACK[2] + y) * width + BODY_BACK[0] + x];
                }
            }
            int backOpaque = opaqueCount(body, 64, 4, 0, 7, 0, 3);
            // Needs at least 8 of the 32 pixels opaque, and 40% of those hair-colored, for +0.15.
            if (backOpaque >= 8
                    && (float) hairCount(body, 64, 4, hair, skins, 0, 7, 0, 3)
                            / backOpaque >= 0.4F) {
                score += 0.15F;
            }
        }
        // hair framing the face on both sides
        int frameOpaque = opaqueCount(head, 32, 16, FRAME);
        // At least 4 of the 10 frame pixels opaque, with half of them hair-colored, add 0.1.
        if (frameOpaque >= 4
                && (float) hairCount(head, 32, 16, hair, skins, FRAME)
                        / frameOpaque >= 0.5F) {
            score += 0.1F;
        }
        return score;
    }

    // median color of the opaque non-skin pixels at the lower back of the
    // head, if at least half of them are such pixels; otherwise 0
    private static int backHair(int[] head, int[] skins) {
        int[] r = new int[8 * 4];
        int[] g = new int[8 * 4];
        int[] b = new int[8 * 4];
        int n = 0;
        for (int y = BACK_LOW[2]; y <= BACK_LOW[3]; ++y) {
            for (int x = BACK_LOW[0]; x <= BACK_LOW[1]; ++x) {
                int c = head[y * 32 + x];
                if (alpha(c) >= ALPHA && !nearSkin(c, skins)) {
                    r[n] = c >> 16 & 0xFF;
                    g[n] = c >> 8 & 0xFF;
                    b[n] = c & 0xFF;
                    ++n;
                }
            }
        }
        // Needs 16 of the 32 pixels opaque and not skin-like; the result is a per-channel median,
        // which need not be a color present in the texture.
        return n >= 8 * 4 * BACK_NOT_SKIN ? medianOf(r, g, b, n) : NO_COLOR;
    }

    /** Head base layer with the opaque hat-layer pixels drawn over it. */
    private static int[] visibleHead(int[] p, int w) {
        int[] out = new int[32 * 16];
        for (int y = 0; y < 16; ++y) {
            for (int x = 0; x < 32; ++x) {
                // The hat layer sits 32 pixels right of the base head; rows 0..15 exist in both
                // layouts.
                int over = p[y * w + x + 32];
                out[y * 32 + x] = alpha(over) >= ALPHA ? over : p[y * w + x];
            }
        }
        return out;
    }

    private static int hairCount(int[] p, int w, int h, int hair,
            int[] skins, int... rects) {
        int n = 0;
        for (int i = 0; i + 3 < rects.length; i += 4) {
            for (int y = rects[i + 2]; y <= rects[i + 3] && y < h; ++y) {
                for (int x = rects[i]; x <= rects[i + 1] && x < w; ++x) {
                    int c = p[y * w + x];
                    if (alpha(c) >= ALPHA) {
                        int d = dist(c, hair);
                        // A pixel counts only if it is within 50 of the hair and strictly closer
                        // to the hair than to every known skin color; a tie with a skin color
                        // rejects it.
                        if (d <= HAIR_MATCH) {
                            boolean nearer = true;
                            for (int skin : skins) {
                                if (skin != NO_COLOR && dist(c, skin) <= d) {
                                    nearer = false;
                                }
                            }
                            if (nearer) {
                                ++n;
                            }
                        }
                    }
                }
            }
        }
        return n;
    }

    private static boolean nearSkin(int c, int[] skins) {
        for (int skin : skins) {
            if (skin != NO_COLOR && dist(c, skin) < SKIN_DIFF) {
                return true;
            }
        }
        return false;
    }

    private static int alpha(int argb) {
        return argb >>> 24 & 0xFF;
    }

    private static int dist(int a, int b) {
        int dr = (a >> 16 & 0xFF) - (b >> 16 & 0xFF);
        int dg = (a >> 8 & 0xFF) - (b >> 8 & 0xFF);
        int db = (a & 0xFF) - (b & 0xFF);
        // Euclidean RGB distance with alpha ignored, truncated to int, so it ranges from 0 to 441.
        return (int) Math.sqrt(dr * dr + dg * dg + db * db);
    }

    private static int opaqueCount(int[] p, int w, int h, int... rects) {
        int n = 0;
        for (int i = 0; i + 3 < rects.length; i += 4) {
            // The loops stop at the image edge, so rectangles that reach past it are clipped.
            for (int y = rects[i + 2]; y <= rects[i + 3] && y < h; ++y) {
                for (int x = rects[i]; x <= rects[i + 1] && x < w; ++x) {
                    if (alpha(p[y * w + x]) >= ALPHA) {
                        ++n;
                    }
                }
            }
        }
        return n;
    }

    private static int near(int[] p, int w, int h, int color, int... rects) {
        int n = 0;
        for (int i = 0; i + 3 < rects.length; i += 4) {
            for (int y = rects[i + 2]; y <= rects[i + 3] && y < h; ++y) {
                for (int x = rects[i]; x <= rects[i + 1] && x < w; ++x) {
                    int c = p[y * w + x];
                    if (alpha(c) >= ALPHA && dist(c, color) <= HAIR_MATCH) {
                        ++n;
                    }
                }
            }
        }
        return n;
    }

    private static int median(int[] p, int w, int h, int... rects) {
        int max = 0;
        for (int i = 0; i + 3 < rects.length; i += 4) {
            // The buffers are sized for every pixel of every rectangle, before clipping or the
            // alpha test.
            max += (rects[i + 1] - rects[i] + 1)
                    * (rects[i + 3] - rects[i + 2] + 1);
        }
        int[] r = new int[max];
        int[] g = new int[max];
        int[] b = new int[max];
        int n = 0;
        for (int i = 0; i + 3 < rects.length; i += 4) {
            for (int y = rects[i + 2]; y <= rects[i + 3] && y < h; ++y) {
                for (int x = rects[i]; x <= rects[i + 1] && x < w; ++x) {
                    int c = p[y * w + x];
                    if (alpha(c) >= ALPHA) {
                        r[n] = c >> 16 & 0xFF;
                        g[n] = c >> 8 & 0xFF;
                        b[n] = c & 0xFF;
                        ++n;
                    }
                }
            }
        }
        return medianOf(r, g, b, n);
    }

    private static int medianOf(int[] r, int[] g, int[] b, int n) {
        if (n == 0) {
            return NO_COLOR;
        }
        Arrays.sort(r, 0, n);
        Arrays.sort(g, 0, n);
        Arrays.sort(b, 0, n);
        // Each channel is sorted on its own, and for even n the upper middle is taken, so reds
        // 10,20,30,40 give 30. Alpha is forced to 0xFF, so a found color is never 0.
        return 0xFF000000 | r[n / 2] << 16 | g[n / 2] << 8 | b[n / 2];
    }

    private static boolean transparent(int[] p, int w, int x0, int x1,
            int y0, int y1) {
        for (int y = y0; y <= y1; ++y) {
            for (int x = x0; x <= x1; ++x) {
                if (alpha(p[y * w + x]) != 0) {
                    return false;
                }
            }
        }
        return true;
    }
}
