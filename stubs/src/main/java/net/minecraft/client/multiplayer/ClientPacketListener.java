// Stand-in for Minecraft's ClientPacketListener: the client's connection, its player list, sounds and commands sent on.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;

public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();
    /** Set by the host: where a command typed on this client goes. */
    public Consumer<String> commandSink = command -> System.out.println("[command] /" + command);

    public PlayerInfo addPlayer(GameProfile profile) {
        return players.computeIfAbsent(profile.id(), id -> new PlayerInfo(profile));
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return players.get(id);
    }

    public Collection<PlayerInfo> getListedOnlinePlayers() {
        return players.values();
    }

    public void sendCommand(String command) {
        commandSink.accept(command);
    }

    public void handleSoundEvent(ClientboundSoundPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) {
            mc.level.playLocalSound(packet.x(), packet.y(), packet.z(), packet.getSound().value(), packet.source(),
                    packet.volume(), packet.pitch(), false);
        }
    }
}
