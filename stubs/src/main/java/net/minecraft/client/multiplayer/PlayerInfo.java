// Stand-in for Minecraft's PlayerInfo: a tab-list entry.
package net.minecraft.client.multiplayer;

public class PlayerInfo {
}
