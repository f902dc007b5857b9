// Stand-in for Minecraft's ZombieRenderState: zombie snapshot.
package net.minecraft.client.renderer.entity.state;

public class ZombieRenderState extends HumanoidRenderState {
}
