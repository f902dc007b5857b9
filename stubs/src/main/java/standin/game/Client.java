// Stand-in host: the client half of the session. Runs the client entry points, joins the local player to the
// integrated server, hands clientbound payloads to their receivers, ticks the client and prints a frame.
package standin.game;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

final class Client {
    static Minecraft mc;
    static ClientPacketListener connection;
    private static int mouseX, mouseY;

    private Client() {}

    static void start(JsonObject entrypoints) throws Exception {
        mc = new Minecraft();
        if (!entrypoints.has("client")) return;
        for (JsonElement entry : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) Class.forName(entry.getAsString()).getConstructor().newInstance()).onInitializeClient();
        }
    }

    /** The local player joins with the server player's profile and entity id. */
    static void join(ServerPlayer server) {
        ClientLevel level = new ClientLevel();
        connection = new ClientPacketListener();
        connection.addPlayer(server.getGameProfile());
        connection.commandSink = command -> System.out.println("<- server command /" + command);
        LocalPlayer player = new LocalPlayer(level, server.getGameProfile(), connection);
        player.setId(server.getId());
        player.setPos(server.getX(), server.getY(), server.getZ());
        level.addEntity(player);
        mc.level = level;
        mc.player = player;
        ClientPlayNetworking.sink = payload -> {
            System.out.println("<- server " + payload.type().id() + " " + payload);
            ServerPlayNetworking.receive(server, payload);
        };
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, connection, mc);
    }

    static void receive(CustomPacketPayload payload) {
        if (!ClientPlayNetworking.receive(payload)) System.out.println("[host] no client receiver for " + payload.type().id());
    }

    static void tick() {
        mc.tick();
    }

    static void key(String name, boolean down) {
        if (name.matches("\\d+")) com.mojang.blaze3d.platform.InputConstants.setKeyDown(Integer.parseInt(name), down);
        KeyMapping key = KeyMapping.byName(name.startsWith("key.") ? name : "key." + name);
        if (key != null) key.setDown(down);
    }

    /** The client's own lines; false when the line is the server half's. */
    static boolean command(String line) {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        Screen screen = mc.gui.screen();
        switch (words[0]) {
            case "frame" -> frame();
            // Passes null for the signed message, the sender and the chat type; in Fabric only the
            // first two may be null, so a listener that reads the chat type meets a null it would
            // not get in the game.
            case "chat" -> ClientReceiveMessageEvents.CHAT.invoker().onReceiveChatMessage(Component.literal(rest), null, null, null, java.time.Instant.now());
            case "game" -> ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(Component.literal(rest), false);
            case "scroll" -> {
                double amount = Double.parseDouble(rest);
                // An open screen gets the scroll at the position of the last click, drag or
                // unclick line, since the mouse line leaves mouseX and mouseY alone, while
                // Minecraft hands the screen the current cursor position.
                if (screen != null) screen.mouseScrolled(mouseX, mouseY, 0, amount);
                else mc.mouseHandler.onScroll(0L, 0.0, amount);
            }
            case "mouse" -> {
                String[] d = rest.split("\\s+");
                mc.mouseHandler.onMove(0L, Double.parseDouble(d[0]), Double.parseDouble(d[1]));
            }
            case "click", "drag", "unclick" -> {
                String[] at = rest.split("\\s+");
                int x = Integer.parseInt(at[0]), y = Integer.parseInt(at[1]);
                // Each press is button 0, and mouseClicked always gets false for a double click,
                // where Minecraft sets it when two presses come quickly one after the other.
                MouseButtonEvent event = new MouseButtonEvent(x, y, 0);
                if (screen == null) System.out.println("[host] no screen open");
                else if (words[0].equals("click")) screen.mouseClicked(event, false);
                else if (words[0].equals("drag")) screen.mouseDragged(event, x - mouseX, y - mouseY);
                else screen.mouseReleased(event);
                mouseX = x;
                mouseY = y;
            }
            case "spawn" -> {
                // What the game's server sends the client: spawn zombie|husk <x> <y> <z>, or spawn player <name> <x> <y> <z>,
                // another player, listed in the tab, with the offline-mode id of its name.
                String[] a = rest.split("\\s+");
                if (a[0].equals("player")) {
                    var profile = new com.mojang.authlib.GameProfile(java.util.UUID.nameUUIDFromBytes(
                            ("OfflinePlayer:" + a[1]).getBytes(java.nio.charset.StandardCharsets.UTF_8)), a[1]);
                    connection.addPlayer(profile);
                    var other = new net.minecraft.client.player.RemotePlayer(mc.level, profile);
                    other.setPos(Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]));
                    mc.level.addEntity(other);
                    System.out.println("[host] player " + a[1] + " " + profile.id() + " spawned as entity " + other.getId());
                    return true;
                }
                var type = a[0].equals("husk") ? net.minecraft.world.entity.EntityTypes.HUSK : net.minecraft.world.entity.EntityTypes.ZOMBIE;
                net.minecraft.world.entity.Entity zombie = type.create(mc.level, null);
                zombie.setPos(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]));
                mc.level.addEntity(zombie);
                System.out.println("[host] " + type + " spawned as entity " + zombie.getId());
            }
            case "sound" -> {
                // A sound packet from the server: sound <id> <source> <x> <y> <z>, at volume 1 and pitch 1.
                String[] a = rest.split("\\s+");
                connection.handleSoundEvent(new net.minecraft.network.protocol.game.ClientboundSoundPacket(
                        net.minecraft.core.Holder.direct(net.minecraft.sounds.SoundEvent.createVariableRangeEvent(net.minecraft.resources.Identifier.parse(a[0]))),
                        net.minecraft.sounds.SoundSource.valueOf(a[1].toUpperCase()), Double.parseDouble(a[2]), Double.parseDouble(a[3]),
                        Double.parseDouble(a[4]), 1f, 1f, 0L));
            }
            case "remove" -> mc.level.removeEntity(Integer.parseInt(rest), net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
            case "sleep" -> java.util.concurrent.locks.LockSupport.parkNanos(Long.parseLong(rest) * 1_000_000L);
            case "camera" -> mc.options.setCameraType(rest.equals("third") ? net.minecraft.client.CameraType.THIRD_PERSON_BACK
                    : net.minecraft.client.CameraType.FIRST_PERSON);
            case "audit" -> {
                // Loads every mixin target so each mixin applies now; a failing one is refused and logged.
                org.spongepowered.asm.mixin.MixinEnvironment.getCurrentEnvironment().audit();
                System.out.println("[host] audit done");
            }
            case "close" -> {
                if (screen != null) screen.onClose();
            }
            case "disconnect" -> {
                ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, mc);
                // Leaves mc.level and mc.player in place, while Minecraft clears both on
                // disconnect, so later lines still reach the old level and player.
                ClientPlayNetworking.sink = null;
                System.out.println("[host] disconnected");
            }
            default -> {
                if (!line.startsWith("/")) return false;
                String command = line.substring(1);
                if (!ClientCommands.execute(command)) connection.sendCommand(command);
            }
        }
        return true;
    }

    /** One frame: the game renderer's level and hands, then the HUD and the open screen. */
    static void frame() {
        mc.gameRenderer.render(mc.getDeltaTracker(), true);
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(mc.getWindow().getGuiScaledWidth(),
                mc.getWindow().getGuiScaledHeight(), mouseX, mouseY);
        mc.gui.hud.extractRenderState(graphics);
        if (mc.gui.screen() != null) mc.gui.screen().extractRenderState(graphics);
    }
}
