// Stand-in for Minecraft's ClickEvent: what clicking a chat component does.
package net.minecraft.network.chat;

public interface ClickEvent {
    record SuggestCommand(String command) implements ClickEvent {
    }
}
