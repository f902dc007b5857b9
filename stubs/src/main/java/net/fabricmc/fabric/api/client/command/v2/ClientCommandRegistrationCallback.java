// Stand-in for Fabric API's client command registration event; fired once when ClientCommands builds its dispatcher.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;

@FunctionalInterface
public interface ClientCommandRegistrationCallback {
    Event<ClientCommandRegistrationCallback> EVENT = new Event<>(list -> (dispatcher, registryAccess) ->
            list.forEach(l -> l.register(dispatcher, registryAccess)));

    /** registryAccess stands for the command build context; the stand-in passes null and the mod never reads it. */
    void register(CommandDispatcher<FabricClientCommandSource> dispatcher, Object registryAccess);
}
