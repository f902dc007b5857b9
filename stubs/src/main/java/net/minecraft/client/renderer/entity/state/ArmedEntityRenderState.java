// Stand-in for Minecraft's ArmedEntityRenderState: living entity snapshot with held items.
package net.minecraft.client.renderer.entity.state;

public class ArmedEntityRenderState extends LivingEntityRenderState {
}
