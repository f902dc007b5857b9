/*
 * Announces a game over at a position and facing, along with a round count.
 */
package com.callanor.tacticalmovement.network;

import com.callanor.tacticalmovement.TacticalMovement;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record GameOverPayload(double x, double y, double z, float yaw, int rounds) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<GameOverPayload> TYPE = new CustomPacketPayload.Type<>(TacticalMovement.id("gameover"));

    /**
     * Layout is 24 bytes of position, 4 bytes of yaw and a VarInt rounds. Java evaluates the
     * constructor arguments left to right, which keeps the reads in the same order as the writes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, GameOverPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeDouble(p.x());
                buf.writeDouble(p.y());
                buf.writeDouble(p.z());
                buf.writeFloat(p.yaw());
                buf.writeVarInt(p.rounds());
            },
            buf -> new GameOverPayload(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readVarInt())
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
