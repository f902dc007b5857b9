// Stand-in for Minecraft's PlayerModelType: wide or slim arms.
package net.minecraft.world.entity.player;

public enum PlayerModelType {
    SLIM, WIDE
}
