// Stand-in for blaze3d's NativeImage: an in-memory ARGB image.
package com.mojang.blaze3d.platform;

import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.textures.GpuTexture;
import java.io.IOException;
import java.io.InputStream;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        java.awt.image.BufferedImage b = javax.imageio.ImageIO.read(in);
        if (b == null) {
            throw new IOException("not an image");
        }
        NativeImage img = new NativeImage(b.getWidth(), b.getHeight(), false);
        for (int y = 0; y < img.height; y++) {
            for (int x = 0; x < img.width; x++) {
                img.setPixel(x, y, b.getRGB(x, y));
            }
        }
        return img;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * No bounds or closed check here or in setPixel: a bad x or y reads the wrong pixel or throws
     * ArrayIndexOutOfBoundsException, where the real NativeImage throws IllegalArgumentException.
     */
    public int getPixel(int x, int y) {
        return pixels[x + y * width];
    }

    public void setPixel(int x, int y, int argb) {
        pixels[x + y * width] = argb;
    }

    public boolean isClosed() {
        return pixels == null;
    }

    public void writeToGpuTexture(CommandEncoder encoder, GpuTexture texture) {
    }

    @Override
    public void close() {
        pixels = null;
    }
}
