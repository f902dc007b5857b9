/*
 * Turns a garment piece, its fit and a stiffness into per-row cloth limits for a grid stored row
 * by row in flat arrays. fit parses an asset string into a Fit. profile reads each row's pixel
 * distance, picks a glued or a swinging case for it, and writes one drift limit in blocks and one
 * spring to every column of that row.
 */
package com.callanor.tacticalmovement.client.cosmetics.physics;

import java.util.Locale;

/**
 * Maps a garment piece and its fit to per-cell cloth limits: which rows stay
 * glued to the body, how far each row may drift (tight 0.5px to loose 2.5px,
 * plus extra slack along the hem) and what spring each cell gets.
 *
 * <p>Distances are worked out in texture pixels and converted to blocks at
 * the end.</p>
 */
public final class GarmentFit {
    /** Texture pixels to blocks. */
    private static final float BLOCKS_PER_PX = 1f / 16f;

    /** Spring of rows glued to the body. */
    private static final float SPRING_GLUED = 45f;
    /** Most hem pixels that get extra slack. */
    private static final int HEM_MAX_PX = 8;

    private GarmentFit() {
    }

    public enum Fit {TIGHT, REGULAR, LOOSE}

    /**
     * Which part of the garment is being simulated.
     */
    public enum Piece {
        SHIRT_TORSO, SLEEVE, PANTS_WAIST, PANTS_LEG
    }

    /**
     * Trims and lowercases with the root locale, so " LOOSE " gives LOOSE; null and any other text
     * fall back to REGULAR.
     */
    public static Fit fit(String asset) {
        if (asset == null) return Fit.REGULAR;
        return switch (asset.trim().toLowerCase(Locale.ROOT)) {
            case "tight" -> Fit.TIGHT;
            case "loose" -> Fit.LOOSE;
            default -> Fit.REGULAR;
        };
    }

    /**
     * Fills {@code maxDist} and {@code spring} (rows x cols). {@code rowPixels[r]} is the row's distance in
     * texture pixels from the first row of the part.
     */
    public static void profile(Piece piece, Fit fit, float stiffness, int hemPx, float lengthPx, int cols,
                               int rows, float[] rowPixels, float[] maxDist, float[] spring) {
        float stiff = clamp01(stiffness);
        // Rows within this band are glued to the body.
        float sticksPx = sticksPixels(piece);
        boolean withJoint = piece == Piece.SLEEVE || piece == Piece.PANTS_LEG;
        float maxBasePx = fitMaxPixels(fit);
        // Stiffness 0 scales drift by 1.2, 0.5 by 1.0 and 1 by 0.8; springLoose likewise runs from
        // 6 to 14 and is the spring at the far end of the swing.
        float swingScale = 1.2f + (0.8f - 1.2f) * stiff;
        float springLoose = 6f + 8f * stiff;
        // The hem is clamped to 0..8 pixels: lengthPx 16 with hemPx 3 starts the hem at 13, and
        // hemPx 20 starts it at 8.
        float hemStart = Math.max(0f, lengthPx - Math.min(HEM_MAX_PX, Math.max(0, hemPx)));
        // The floor keeps the division below finite when the part is no longer than its glued
        // band.
        float swingPx = Math.max(0.0001f, lengthPx - sticksPx);
        for (int r = 0; r < rows; r++) {
            float d = rowPixels[r];
            float maxPx;
            float k;
            // PANTS_LEG has a zero band, so none of its rows take this branch.
            if (sticksPx > 0 && d <= sticksPx) {
                // Pegado a la piel, muelle rígido - sin colgajos.
                maxPx = 0f;
                k = SPRING_GLUED;
            } else {
                // s runs from 0 at the band edge to 1 at the end of the part. Sleeve, REGULAR,
                // stiffness 0.5, length 12, row d=6: s=5/11≈0.45, maxPx≈0.55, times 1.3 near the
                // joint ≈0.71, spring 45−35·0.45≈29.1, dist≈0.71/16≈0.044 blocks.
                float s = clamp01((d - sticksPx) / swingPx);
                maxPx = s * maxBasePx;
                if (withJoint) {
                    // A little more room around the elbow / knee.
                    float distJoint = Math.abs(d - 6f);
                    if (distJoint < 2f) {
                        // The boost peaks at ×1.3 at 6px and fades linearly to nothing at 4px and
                        // 8px; d=7 gives ×1.15.
                        maxPx *= 1f + 0.3f * (1f - distJoint / 2f);
                    }
                }
                if (hemPx > 0 && d > hemStart) {
                    // Extra slack grows with the distance into the hem.
                    maxPx += 0.6f * (d - hemStart);
                }
                if (piece == Piece.PANTS_LEG) {
                    // Legs always keep at least 0.3px of play.
                    maxPx = Math.max(0.3f, maxPx);
                }
                k = SPRING_GLUED + (springLoose - SPRING_GLUED) * s;
            }
            float dist = maxPx * swingScale * BLOCKS_PER_PX;
            // Both output arrays need at least rows*cols entries, and rowPixels at least rows.
            for (int c = 0; c < cols; c++) {
                maxDist[r * cols + c] = dist;
                spring[r * cols + c] = k;
            }
        }
    }

    /** Pixels at the start of each piece that stay glued to the body. */
    private static float sticksPixels(Piece piece) {
        return switch (piece) {
            case SHIRT_TORSO -> 1f;
            case SLEEVE -> 1f;
            case PANTS_WAIST -> 2f;
            case PANTS_LEG -> 0f;
        };
    }

    private static float fitMaxPixels(Fit fit) {
        return switch (fit) {
            case TIGHT -> 0.5f;
            case REGULAR -> 1.2f;
            case LOOSE -> 2.5f;
        };
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

}
