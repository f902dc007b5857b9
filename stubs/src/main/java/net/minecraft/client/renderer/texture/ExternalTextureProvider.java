// Stand-in for Minecraft's ExternalTextureProvider: supplies an already made texture to the manager.
package net.minecraft.client.renderer.texture;

public class ExternalTextureProvider {
    private final TextureResources resources;

    public ExternalTextureProvider(TextureResources resources) {
        this.resources = resources;
    }

    public TextureResources resources() {
        return resources;
    }
}
