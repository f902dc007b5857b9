// Stand-in for Minecraft's PlayerRenderState: the local player snapshot used for first-person hands.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public class PlayerRenderState {
    public AvatarRenderState avatarRenderState;
}
