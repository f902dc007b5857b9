// Stand-in for Minecraft's ChatScreen: the chat input screen.
package net.minecraft.client.gui.screens;

public class ChatScreen extends Screen {
}
