// Stand-in for Minecraft's AvatarRenderState: player-like snapshot (skin, model parts).
package net.minecraft.client.renderer.entity.state;

public class AvatarRenderState extends HumanoidRenderState {
}
