/*
 * Carries the HUD state: an active flag, the player's points and a list of mates, each with a
 * UUID, a name, points and a state byte. Counts and points use VarInt encoding. The reader caps
 * how many mates it keeps at MAX_MATES.
 */
package com.callanor.tacticalmovement.network;

import com.callanor.tacticalmovement.TacticalMovement;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record HudPayload(boolean active, int points, List<Mate> mates) implements CustomPacketPayload {
    public static final Type<HudPayload> TYPE = new Type<>(TacticalMovement.id("hud"));
    /**
     * Cap applied only while decoding; the writer sends every mate in the list.
     */
    public static final int MAX_MATES = 16;

    public record Mate(UUID id, String name, int points, int state) {}

    public static final StreamCodec<RegistryFriendlyByteBuf, HudPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeBoolean(p.active);
                buf.writeVarInt(p.points);
                buf.writeVarInt(p.mates.size());
                for (Mate m : p.mates) {
                    buf.writeUUID(m.id);
                    // Names longer than 64 characters are rejected by writeUtf and by readUtf on
                    // the other side.
                    buf.writeUtf(m.name, 64);
                    buf.writeVarInt(m.points);
                    // State is written as one byte and read back signed, so it round-trips only in
                    // -128 to 127.
                    buf.writeByte(m.state);
                }
            },
            buf -> {
                boolean active = buf.readBoolean();
                int points = buf.readVarInt();
                int count = buf.readVarInt();
                List<Mate> mates = new ArrayList<>();
                // Se leen todos los compañeros, pero solo se guardan los primeros MAX_MATES.
                for (int i = 0; i < count; i++) {
                    Mate m = new Mate(buf.readUUID(), buf.readUtf(64), buf.readVarInt(), buf.readByte());
                    // Mates past the cap are still read so the buffer ends exactly where the
                    // payload does; with count 20, all 20 are decoded and the last 4 are dropped.
                    if (i < MAX_MATES) mates.add(m);
                }
                return new HudPayload(active, points, mates);
            });

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
