/*
 * Computes how far a bust or seat surface rises above a point on the front or back face of the
 * torso, in the face's x and row coordinates, and gives its slopes. bump cleans and clamps the
 * inputs, rejects points off the face, and hands off to FigureSurface: the front face uses the
 * bust with x mirrored, and the back face uses the seat. slopeX and slopeRow differentiate bump
 * numerically, and maxBump gives a padded peak estimate from the two sizes.
 */
package com.callanor.tacticalmovement.client.cosmetics.physics;

public final class FigureShape {

    public enum Face { FRONT, BACK }

    private static final float BUST_CX      = 2.0f;
    private static final float BUST_ROW     = 4.9f;
    private static final float BUST_AX      = 2.5f;
    private static final float BUST_AY_UP   = 2.8f;
    private static final float BUST_AY_DOWN = 2.1f;

    private static final float BUST_HEIGHT = 2.6f;
    private static final float SEAT_HEIGHT = 2.5f;
    /**
     * The face spans x in [−4, 4] and rows in [ROW_MIN, ROW_MAX]; bump returns 0 outside that
     * rectangle.
     */
    private static final float FACE_HALF_X = 4.0f;
    private static final float ROW_MIN     = 0.0f;
    private static final float ROW_MAX     = 12.0f;

    private static final float BUST_VALLEY_BLEND = 0.5f;

    private static final float SEAT_VALLEY_BLEND = 0.2f;
    private static final float EDGE_MARGIN = 0.5f;
    private static final float SIDE_MARGIN = 1.0f;
    private static final float TEAR_BLEND  = 1.0f;

    private static final float DOME_P = 3.5f;
    private static final float DOME_Q = 1.5f;

    private static final float LIFT_MIN  = 0.7f;
    private static final float LIFT_MAX  = 1.3f;
    private static final float OFFSET_LIMIT = 6.0f;

    /**
     * Half-step for the central differences in slopeX and slopeRow.
     */
    private static final float SLOPE_H = 0.05f;

    private FigureShape() {}

    /**
     * Sizes are clamped to 0..1 and non-finite coordinates become 0, so a NaN x reads as the face
     * centre; with both sizes 0 the result is 0 without calling FigureSurface. Only the bust
     * arguments reach the front and only the seat ones reach the back, and a negative or
     * non-finite result from FigureSurface is returned as 0.
     */
    public static float bump(
            Face face, float x, float row, float bust, float hips,
            float bustDx, float bustDy, float bustLift,
            float seatDx, float seatDy, float seatLift) {
        float b = saneSize(bust);
        float h = saneSize(hips);
        if (b == 0.0f && h == 0.0f) return 0.0f;
        float vx = sane(x);
        float vy = sane(row);
        if (vx < -FACE_HALF_X || vx > FACE_HALF_X || vy < ROW_MIN || vy > ROW_MAX) return 0.0f;
        float out = face == Face.FRONT
                ? FigureSurface.bust(-vx, vy, b, bustDx, bustDy, bustLift)
                : FigureSurface.seat(vx, vy, h, seatDx, seatDy, seatLift);
        return (Float.isFinite(out) && out > 0.0f) ? out : 0.0f;
    }

    /**
     * Central difference (bump(x+0.05) − bump(x−0.05)) / 0.1. Near a face edge one sample can fall
     * outside and read 0: at x = 3.98 the +0.05 sample lands at 4.03, so the slope there includes
     * the drop to zero.
     */
    public static float slopeX(
            Face face, float x, float row, float bust, float hips,
            float bustDx, float bustDy, float bustLift,
            float seatDx, float seatDy, float seatLift) {
        float hi = bump(face, x + SLOPE_H, row, bust, hips, bustDx, bustDy, bustLift, seatDx, seatDy, seatLift);
        float lo = bump(face, x - SLOPE_H, row, bust, hips, bustDx, bustDy, bustLift, seatDx, seatDy, seatLift);
        return (hi - lo) / (2.0f * SLOPE_H);
    }

    /**
     * Same central difference as slopeX, taken along the row.
     */
    public static float slopeRow(
            Face face, float x, float row, float bust, float hips,
            float bustDx, float bustDy, float bustLift,
            float seatDx, float seatDy, float seatLift) {
        float hi = bump(face, x, row + SLOPE_H, bust, hips, bustDx, bustDy, bustLift, seatDx, seatDy, seatLift);
        float lo = bump(face, x, row - SLOPE_H, bust, hips, bustDx, bustDy, bustLift, seatDx, seatDy, seatLift);
        return (hi - lo) / (2.0f * SLOPE_H);
    }

    /**
     * Bust size × 3.1 or hip size × 2.5, whichever is larger, plus 30%; for bust 1 and hips 0.5
     * that is max(3.1, 1.25) × 1.3 = 4.03. Sizes are cleaned as in bump.
     */
    public static float maxBump(float bust, float hips) {
        float peakBust = saneSize(bust) * FigureSurface.BUST_HEIGHT;
        float peakSeat = saneSize(hips) * SEAT_HEIGHT;
        return Math.max(peakBust, peakSeat) * LIFT_MAX;
    }

    private static float lobe(float px, float py, float ax, float ayUp, float ayDown, float height) {
        if (height == 0.0f) return 0.0f;
        float t = py / 2.0f;
        t = t < -1.0f ? -1.0f : (t > 1.0f ? 1.0f : t);
        float u = (t + 1.0f) * 0.5f;
        float s = u * u * (3.0f - 2.0f * u);
        float ay = ayUp + (ayDown - ayUp) * s;
        float ux = px / ax;
        float uy = py / ay;
        float r2 = ux * ux + uy * uy;
        if (!(r2 < 1.0f)) return 0.0f;
        float f = 1.0f - (float) Math.pow(r2, 1.75);
        return height * f * (float) Math.pow(f, 0.5);
    }

    private static float smoothMax(float a, float b, float w) {
        float hi = Math.max(a, b);
        float d = hi - Math.min(a, b);
        float t = 0.5f + d / (2.0f * w);
        t = t > 1.0f ? 1.0f : t;
        t = t * t * (3.0f - 2.0f * t);
        return hi - d * (1.0f - t);
    }

    private static float edgeGate(float x, float row, Face face) {
        float gTop = edgeFade((row - ROW_MIN) / EDGE_MARGIN);
        float gBottom = edgeFade((ROW_MAX - row) / EDGE_MARGIN);
        float gSide = face == Face.BACK ? edgeFade((FACE_HALF_X - Math.abs(x)) / SIDE_MARGIN) : 1.0f;
        return gTop * gBottom * gSide;
    }

    private static float edgeFade(float t) {
        t = t < 0.0f ? 0.0f : (t > 1.0f ? 1.0f : t);
        return t * t * (3.0f - 2.0f * t);
    }

    private static float sane(float v) {
        return Float.isFinite(v) ? v : 0.0f;
    }

    /**
     * Clamps a size to 0..1 after mapping NaN and infinities to 0, so 1.5 becomes 1 and −0.2
     * becomes 0.
     */
    private static float saneSize(float v) {
        float s = sane(v);
        return s < 0.0f ? 0.0f : (s > 1.0f ? 1.0f : s);
    }

    private static float saneOffset(float v) {
        float s = sane(v);
        return s < -OFFSET_LIMIT ? -OFFSET_LIMIT : (s > OFFSET_LIMIT ? OFFSET_LIMIT : s);
    }

    private static float saneLift(float v) {
        float s = sane(v);
        return s < LIFT_MIN ? LIFT_MIN : (s > LIFT_MAX ? LIFT_MAX : s);
    }
}
