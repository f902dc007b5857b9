/*
 * Carries a latch between two entities as a fixed 8-byte message: the denizen id, then the player
 * id, each a plain 4-byte int. The reader takes the ints in the same order the writer puts them,
 * so swapping either side would swap the two ids.
 */
package com.callanor.tacticalmovement.network;

import com.callanor.tacticalmovement.TacticalMovement;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Enganche del denizen {@code denizenId} al jugador {@code playerId}; ambos ids como int. */
public record LatchPayload(int denizenId, int playerId) implements CustomPacketPayload {
    public static final Type<LatchPayload> TYPE = new Type<>(TacticalMovement.id("denizen_latch"));

    public static final StreamCodec<RegistryFriendlyByteBuf, LatchPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeInt(p.denizenId); buf.writeInt(p.playerId); },
            buf -> new LatchPayload(buf.readInt(), buf.readInt()));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
