// Stand-in for Minecraft's EntityRenderState: per-frame snapshot of an entity for rendering.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
}
