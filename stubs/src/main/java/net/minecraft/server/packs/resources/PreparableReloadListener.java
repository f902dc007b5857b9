// Stand-in for Minecraft's PreparableReloadListener: a resource reload step and the state it reads from.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    record SharedState(ResourceManager resourceManager) {
    }
}
