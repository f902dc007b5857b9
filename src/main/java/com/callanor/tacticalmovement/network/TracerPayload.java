package com.callanor.tacticalmovement.network;

import com.callanor.tacticalmovement.TacticalMovement;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Tracer from (fx, fy, fz) to (tx, ty, tz) fired by entity {@code shooter}; color is ARGB with the tracer kind in the top byte. */
public record TracerPayload(double fx, double fy, double fz, double tx, double ty, double tz,
                            int shooter, int color) implements CustomPacketPayload {
    public static final Type<TracerPayload> TYPE = new Type<>(TacticalMovement.id("tracer"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TracerPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeDouble(p.fx); buf.writeDouble(p.fy); buf.writeDouble(p.fz);
                buf.writeDouble(p.tx); buf.writeDouble(p.ty); buf.writeDouble(p.tz);
                buf.writeInt(p.shooter); buf.writeInt(p.color);
            },
            buf -> new TracerPayload(buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readInt(), buf.readInt()));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
