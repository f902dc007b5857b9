// Stand-in for Minecraft's EntityRenderDispatcher: finds the renderer for an entity.
package net.minecraft.client.renderer.entity;

public class EntityRenderDispatcher {
}
