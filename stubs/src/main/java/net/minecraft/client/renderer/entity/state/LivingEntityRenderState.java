// Stand-in for Minecraft's LivingEntityRenderState: per-frame snapshot of a living entity.
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
}
