// Stand-in for Minecraft's ChatScreen: the chat input screen.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    private final String initial;

    public ChatScreen(String initial, boolean fromCommand) {
        super(Component.literal("Chat"));
        this.initial = initial;
    }
}
