/*
 * Builds one bit mask per 64x64 skin and caches it by texture id: one long per row, with bit u set
 * where the texel's top (alpha) byte is nonzero. capture builds a mask from an image the caller
 * already holds, while of reads the texture through the resource manager on first use. Failures
 * are cached as an empty array that of reports as null, so a bad texture is read only once.
 */
package com.callanor.tacticalmovement.client.cutscene.body;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * Per-texel opacity of 64x64 player skins, one bit per texel, cached per
 * texture.
 */
public final class SkinAlpha {
    private static final Map<Identifier, long[]> MASKS = new ConcurrentHashMap<>();
    private static final long[] NONE = new long[0];

    private SkinAlpha() {
    }

    /** Copies and keeps only u/v alpha. The caller may close its own image. */
    public static void capture(Identifier id, NativeImage image) {
        if (id == null || image == null) return;
        long[] mask = mask(image);
        // A closed or non-64x64 image stores the empty marker, replacing any earlier mask.
        MASKS.put(id, mask == null ? NONE : mask);
    }

    public static long[] of(Identifier id) {
        if (id == null) return null;
        long[] mask = MASKS.get(id);
        if (mask == null) {
            mask = NONE;
            try (InputStream in = Minecraft.getInstance().getResourceManager().getResourceOrThrow(id).open();
                 NativeImage image = NativeImage.read(in)) {
                long[] read = mask(image);
                if (read != null) mask = read;
            } catch (Exception ignored) {
            }
            MASKS.put(id, mask);
        }
        return mask.length == 0 ? null : mask;
    }

    public static boolean opaque(long[] mask, int u, int v) {
        // Out-of-range texels count as transparent. Example: u = 3, v = 10 tests bit 3 of
        // mask[10].
        return u >= 0 && u < 64 && v >= 0 && v < 64 && ((mask[v] >>> u) & 1L) != 0;
    }

    private static long[] mask(NativeImage image) {
        if (image.isClosed() || image.getWidth() != 64 || image.getHeight() != 64) return null;
        long[] mask = new long[64];
        for (int y = 0; y < 64; y++) {
            long row = 0;
            for (int x = 0; x < 64; x++) {
                if ((image.getPixel(x, y) >>> 24) != 0) row |= 1L << x;
            }
            mask[y] = row;
        }
        return mask;
    }
}
