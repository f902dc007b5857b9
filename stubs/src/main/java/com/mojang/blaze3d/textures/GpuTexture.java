// Stand-in for blaze3d's GpuTexture: a GPU texture handle.
package com.mojang.blaze3d.textures;

public class GpuTexture {
    private final String label;

    public GpuTexture(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
