// Stand-in for Minecraft's AvatarRenderState: player-like snapshot (skin, model parts).
package net.minecraft.client.renderer.entity.state;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.PlayerSkin;

public class AvatarRenderState extends HumanoidRenderState {
    public int id;
    public PlayerSkin skin;
    public boolean isSpectator;
    public Component scoreText;
}
