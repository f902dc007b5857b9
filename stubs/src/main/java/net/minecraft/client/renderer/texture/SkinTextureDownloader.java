// Stand-in for Minecraft's SkinTextureDownloader: turns downloaded skin images into registered textures.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.ClientAsset;

public class SkinTextureDownloader {
    private final TextureManager textureManager;

    public SkinTextureDownloader(TextureManager textureManager) {
        this.textureManager = textureManager;
    }

    public CompletableFuture<ClientAsset.Texture> downloadAndRegisterSkin(ClientAsset.Texture texture, InputStream in)
            throws IOException {
        return registerTextureInManager(texture, NativeImage.read(in));
    }

    private CompletableFuture<ClientAsset.Texture> registerTextureInManager(ClientAsset.Texture texture, NativeImage image) {
        textureManager.registerProvider(texture.texturePath(),
                new ExternalTextureProvider(TextureResources.from2dImage(() -> texture.texturePath().toString(), image)));
        // The returned future is already complete; Minecraft's downloader registers the texture
        // later on the client thread.
        return CompletableFuture.completedFuture(texture);
    }
}
