// Stand-in for Minecraft's PauseScreen: the pause menu.
package net.minecraft.client.gui.screens;

public class PauseScreen extends Screen {
}
