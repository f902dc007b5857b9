// Stand-in for Minecraft's TextureResources: a GPU texture made from an image.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.textures.GpuTexture;
import java.util.function.Supplier;

public record TextureResources(GpuTexture texture) {
    public static TextureResources from2dImage(Supplier<String> label, NativeImage image) {
        return new TextureResources(new GpuTexture(label.get()));
    }
}
