// Stand-in for Fabric API's client message events; the stand-in client fires GAME for system messages and CHAT for player chat.
package net.fabricmc.fabric.api.client.message.v1;

import java.time.Instant;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.network.chat.Component;

public final class ClientReceiveMessageEvents {
    public static final Event<Game> GAME = new Event<>(list -> (message, overlay) -> list.forEach(l -> l.onReceiveGameMessage(message, overlay)));
    public static final Event<Chat> CHAT = new Event<>(list -> (message, signed, sender, params, time) ->
            list.forEach(l -> l.onReceiveChatMessage(message, signed, sender, params, time)));

    private ClientReceiveMessageEvents() {}

    @FunctionalInterface
    public interface Game {
        void onReceiveGameMessage(Component message, boolean overlay);
    }

    /** signedMessage and params stand for the signed chat message and its chat type; the mod reads neither. */
    @FunctionalInterface
    public interface Chat {
        void onReceiveChatMessage(Component message, Object signedMessage, GameProfile sender, Object params, Instant receptionTimestamp);
    }
}
