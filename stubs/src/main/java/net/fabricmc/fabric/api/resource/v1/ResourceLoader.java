// Stand-in for Fabric API's resource loader: reload listeners per pack type, run by the host through reload.
package net.fabricmc.fabric.api.resource.v1;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.resource.v1.reloader.SimpleReloadListener;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;

public final class ResourceLoader {
    private static final Map<PackType, ResourceLoader> LOADERS = new EnumMap<>(PackType.class);

    private final Map<Identifier, SimpleReloadListener<?>> listeners = new LinkedHashMap<>();

    private ResourceLoader() {}

    public static ResourceLoader get(PackType type) {
        return LOADERS.computeIfAbsent(type, t -> new ResourceLoader());
    }

    public void registerReloadListener(Identifier id, SimpleReloadListener<?> listener) {
        if (listeners.putIfAbsent(id, listener) != null) throw new IllegalArgumentException("Reload listener " + id + " is already registered");
    }

    /** Called by the host (at start, and on each resource reload): runs every listener of the type in registration order. */
    public static void reload(PackType type, ResourceManager manager) {
        PreparableReloadListener.SharedState state = new PreparableReloadListener.SharedState(manager);
        for (SimpleReloadListener<?> listener : get(type).listeners.values()) listener.reload(state);
    }
}
