// Stand-in for Fabric API's simple reload listener: prepare reads resources, apply installs the result.
package net.fabricmc.fabric.api.resource.v1.reloader;

import net.minecraft.server.packs.resources.PreparableReloadListener;

public abstract class SimpleReloadListener<T> implements PreparableReloadListener {
    protected abstract T prepare(PreparableReloadListener.SharedState state);

    protected abstract void apply(T prepared, PreparableReloadListener.SharedState state);

    public void reload(PreparableReloadListener.SharedState state) {
        apply(prepare(state), state);
    }
}
