// Stand-in for Minecraft's TextureManager: textures registered by identifier.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, ExternalTextureProvider> providers = new HashMap<>();

    public void registerProvider(Identifier id, ExternalTextureProvider provider) {
        providers.put(id, provider);
    }

    /**
     * Unlike Minecraft's manager, this closes nothing and only forgets the id.
     */
    public void release(Identifier id) {
        providers.remove(id);
    }
}
