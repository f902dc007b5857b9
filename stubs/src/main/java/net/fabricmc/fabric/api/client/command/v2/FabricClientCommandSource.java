// Stand-in for Fabric API's client command source: the client a client-side command runs for; feedback is printed to stdout.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

public class FabricClientCommandSource {
    private final Minecraft client;

    public FabricClientCommandSource(Minecraft client) {
        this.client = client;
    }

    public void sendFeedback(Component message) {
        System.out.println("[chat] " + message.getString());
    }

    public void sendError(Component message) {
        System.out.println("[error] " + message.getString());
    }

    public Minecraft getClient() {
        return client;
    }

    public LocalPlayer getPlayer() {
        return client.player;
    }
}
