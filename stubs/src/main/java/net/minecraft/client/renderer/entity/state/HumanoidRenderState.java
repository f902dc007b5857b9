// Stand-in for Minecraft's HumanoidRenderState: humanoid snapshot (arm poses, equipment).
package net.minecraft.client.renderer.entity.state;

public class HumanoidRenderState extends ArmedEntityRenderState {
}
