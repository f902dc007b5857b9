/*
 * Produces a female-body weight, either FEMALE_WEIGHT or 0, for a zombie texture. tableWeight
 * answers from the file name and returns NaN when it cannot. guessWeight then scores the decoded
 * pixels with femaleScore and SkinLook.femaleScore and applies GUESS_THRESHOLD. femaleScore and
 * hatRows read the ARGB array in 64-wide texture coordinates scaled by width/64, using the block
 * samplers layered and mean, and compare colours with near.
 */
package com.callanor.tacticalmovement.client.zombie;

import com.callanor.tacticalmovement.client.cosmetics.physics.SkinLook;

import java.util.Set;

/**
 * Zombie look classification: which base zombie textures read as female, by
 * table for known looks and by pixel heuristics for unknown ones.
 */
public final class ZombieLooks {

    /** The zombie looks classified as female. */
    public static final Set<Integer> FEMALE_LOOKS = Set.of(9, 13, 14, 15, 16);

    /** Weight given to a look that reads as female. */
    public static final float FEMALE_WEIGHT = 0.2f;

    /** Known-classified look range: indices 1..KNOWN_LOOKS are classified by
     *  {@link #FEMALE_LOOKS}; anything above is unclassified. */
    public static final int KNOWN_LOOKS = 16;

    /** {@link #guessWeight}'s decision threshold on the female score. */
    public static final float GUESS_THRESHOLD = 0.5f;

    private ZombieLooks() {
    }

    /** Female-body weight for a base zombie texture path: from the table for
     *  numbered looks, 0 for the special kinds, and NaN for anything the table
     *  doesn't classify. */
    public static float tableWeight(String path) {
        // Takes the part after the last slash; a path with no slash is used whole. Examples:
        // zombie_13.png gives 0.2, zombie_3.png gives 0, zombie_20.png and zombie_x.png give NaN,
        // zombie_giant.png gives 0, and husk.png gives NaN.
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (!name.startsWith("zombie_") || !name.endsWith(".png")) {
            return Float.NaN;   // not a base zombie face
        }
        // Strips the zombie_ prefix and the four-character .png suffix.
        String n = name.substring("zombie_".length(), name.length() - 4);
        if (n.equals(ZombieKinds.SCREAMER) || n.equals(ZombieKinds.GIANT)
                || n.equals(ZombieKinds.SOLDIER) || n.equals(ZombieKinds.DENIZEN)) {
            return 0f;
        }
        int look;
        try {
            look = Integer.parseInt(n);
            if (FEMALE_LOOKS.contains(look)) {
                return FEMALE_WEIGHT;
            }
        } catch (NumberFormatException e) {
            return Float.NaN;   // unclassified named faces
        }
        // Indices within the classified range are male by omission; beyond it
        // the look is unclassified.
        return look >= 1 && look <= KNOWN_LOOKS ? 0f : Float.NaN;
    }

    /** Female weight from pixels — for looks the table doesn't know.
     *  Takes the stronger of the zombie cues and the player skin cues
     *  ({@link SkinLook#femaleScore}). */
    public static float guessWeight(int[] argb, int width, int height) {
        // Whichever score is higher decides, and the result is binary: never a fraction of
        // FEMALE_WEIGHT.
        float score = Math.max(femaleScore(argb, width, height),
                SkinLook.femaleScore(argb, width, height));
        return score >= GUESS_THRESHOLD ? FEMALE_WEIGHT : 0f;
    }

    /**
     * How female a zombie skin looks, 0 = male ... 1 = female. Mostly judged
     * from the hair: the top of the head is compared with the back and sides
     * of the head, unless the top matches the face skin. A smaller share comes
     * from a dress cue: lower body, upper leg and upper body in one colour that
     * isn't skin.
     */
    public static float femaleScore(int[] argb, int width, int height) {
        // Unreadable or too-small input scores 0, which guessWeight turns into weight 0.
        if (argb == null || width < 64 || height < 32 || argb.length < width * height) {
            return 0f;
        }
        // Pixel scale: 1 for a 64-wide texture, 2 for a 128-wide one. Each 64-space coordinate
        // reads the top-left pixel of its scaled cell.
        int sx = width / 64;

        // Reference shades in 64-wide texture coordinates: face skin, a second
        // skin sample, and the (hat-layer first) top, back and sides of the head.
        int face = mean(argb, width, sx, 10, 11, 4, 1);
        int armSkin = mean(argb, width, sx, 44, 30, 4, 2);
        int top = layered(argb, width, sx, 10, 2, 4, 4, 42, 2);
        // If the top of the head is skin coloured there is no hair to follow, and the hair score
        // stays 0.
        boolean topIsSkin = near(top, face, 40) || near(top, armSkin, 40);
        int back = layered(argb, width, sx, 25, 13, 6, 3, 57, 13);
        int sideR = layered(argb, width, sx, 0, 12, 3, 4, 32, 12);
        int sideL = layered(argb, width, sx, 21, 12, 3, 4, 53, 12);

        // (1) Hair: the top's colour carrying on down the back and sides.
        float hair = 0f;
        if (!topIsSkin) {
            // The back counts 0.6 and each side 0.2, so full agreement gives 1.0.
            hair += near(back, top, 45) ? 0.6f : 0f;
            hair += near(sideR, top, 45) ? 0.2f : 0f;
            hair += near(sideL, top, 45) ? 0.2f : 0f;
            // Skin showing at the back cuts the hair score to 30%; for example, 1.0 becomes 0.3.
            if (near(back, face, 30)) {                   // back of the head is skin
                hair *= 0.3f;
            }
        }

        // (2) Dress: lower body matching the upper leg and the upper body,
        // without being skin.
        int lower = mean(argb, width, sx, 21, 28, 6, 4);
        int legTop = mean(argb, width, sx, 4, 20, 4, 3);
        int upper = mean(argb, width, sx, 21, 21, 6, 3);
        // All three conditions must hold, so the dress cue is all or nothing.
        float dress = near(lower, legTop, 30) && !near(lower, face, 30) && near(lower, upper, 50)
                ? 1f : 0f;

        // Worked numbers: back plus one side gives hair 0.8 and a score of 0.64, above the 0.5
        // threshold. Back alone gives 0.48, which needs the dress cue (0.68) to pass.
        return Math.min(1f, 0.8f * hair + 0.2f * dress);
    }

    /** Lowest row of the head texture holding any visible pixel: front rows
     *  0..7 count as 0 (8 for the band at u &gt;= 48), rows 8..15 as 1..8;
     *  -1 when nothing is visible, 8 when the texture can't be read. */
    public static float hatRows(int[] argb, int width, int height) {
        if (argb == null || width < 64 || height < 16 || argb.length < width * height) {
            return 8f;
        }
        // Samples rows 0..15 of columns 32..63 and counts a pixel as visible when its alpha
        // exceeds 25.
        int s = width / 64;
        float last = -1f;
        for (int v = 0; v < 16; v++) {
            for (int u = 32; u < 64; u++) {   // hat layer of the head only
                int a = argb[v * s * width + u * s] >>> 24;
                if (a > 25) {
                    // Example: a visible pixel at v = 12 gives row 5. One at v = 3 gives 0 when u
                    // < 48 and 8 when u >= 48.
                    float row = v < 8 ? (u >= 48 ? 8f : 0f) : v - 8f + 1f;
                    last = Math.max(last, row);
                }
            }
        }
        return last;
    }

    /** Mean colour of the hat-layer block at (hu, hv) when at least half of it
     *  is opaque, else the mean of the base block at (su, sv). */
    private static int layered(int[] argb, int width, int sx, int su, int sv,
            int w, int h, int hu, int hv) {
        int n = 0;
        long sr = 0, sg = 0, sb = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Only pixels with alpha above 128 enter the hat average.
                int p = argb[(hv + y) * sx * width + (hu + x) * sx];
                if (p >>> 24 > 128) {
                    sr += p >> 16 & 0xff; sg += p >> 8 & 0xff; sb += p & 0xff; n++;
                }
            }
        }
        // Half or more opaque counts as a hat; a 4x4 block needs 8 opaque pixels.
        if (n * 2 >= w * h) {
            return 0xff000000 | (int) (sr / n << 16) | (int) (sg / n << 8) | (int) (sb / n);
        }
        return mean(argb, width, sx, su, sv, w, h);   // no hat: the base skin block
    }

    /** Mean colour of a block in 64-wide texture coordinates, regardless of alpha. */
    private static int mean(int[] argb, int width, int sx, int u, int v, int w, int h) {
        long r = 0, g = 0, b = 0;
        // n ends as w*h, and every block passed here is non-empty, so the divisor is never 0.
        int n = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = argb[(v + y) * sx * width + (u + x) * sx];
                r += p >> 16 & 0xff; g += p >> 8 & 0xff; b += p & 0xff; n++;
            }
        }
        return 0xff000000 | (int) (r / n << 16) | (int) (g / n << 8) | (int) (b / n);
    }

    private static boolean near(int a, int b, int tol) {
        int dr = (a >> 16 & 0xff) - (b >> 16 & 0xff);
        int dg = (a >> 8 & 0xff) - (b >> 8 & 0xff);
        int db = (a & 0xff) - (b & 0xff);
        // Squared Euclidean distance on RGB, with alpha ignored. Example with tol 30: differences
        // of (20, 20, 10) give 900, exactly 30 squared, and count as near.
        return dr * dr + dg * dg + db * db <= tol * tol;
    }
}
