// Stand-in for Fabric API's client command helpers: node builders, plus the client dispatcher the host runs typed commands through.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class ClientCommands {
    private static CommandDispatcher<FabricClientCommandSource> dispatcher;

    private ClientCommands() {}

    public static LiteralArgumentBuilder<FabricClientCommandSource> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<FabricClientCommandSource, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** The client dispatcher; built on first use by firing ClientCommandRegistrationCallback.EVENT. */
    public static CommandDispatcher<FabricClientCommandSource> dispatcher() {
        if (dispatcher == null) {
            dispatcher = new CommandDispatcher<>();
            ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);
        }
        return dispatcher;
    }

    /**
     * Called by the host with a typed command (no leading slash). Returns false when its first word is
     * no client command, so the host sends it to the server; otherwise runs it, printing any syntax error.
     */
    public static boolean execute(String command) {
        int space = command.indexOf(' ');
        if (dispatcher().getRoot().getChild(space < 0 ? command : command.substring(0, space)) == null) return false;
        FabricClientCommandSource source = new FabricClientCommandSource(Minecraft.getInstance());
        try {
            dispatcher().execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendError(Component.literal(e.getMessage()));
        }
        return true;
    }
}
