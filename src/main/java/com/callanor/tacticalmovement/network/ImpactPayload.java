package com.callanor.tacticalmovement.network;

import com.callanor.tacticalmovement.TacticalMovement;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Block hit at (x, y, z) on face {@code face} of the block (blockX, blockY, blockZ); kind 1 knife, 2 scorch, 3 red scorch, else bullet; (dx, dz) the shot's flat direction. */
public record ImpactPayload(double x, double y, double z, int blockX, int blockY, int blockZ,
                            int face, int kind, float dx, float dz) implements CustomPacketPayload {
    public static final Type<ImpactPayload> TYPE = new Type<>(TacticalMovement.id("impact"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ImpactPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeDouble(p.x); buf.writeDouble(p.y); buf.writeDouble(p.z);
                buf.writeInt(p.blockX); buf.writeInt(p.blockY); buf.writeInt(p.blockZ);
                buf.writeByte(p.face); buf.writeByte(p.kind);
                buf.writeFloat(p.dx); buf.writeFloat(p.dz);
            },
            buf -> new ImpactPayload(buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readInt(), buf.readInt(), buf.readInt(),
                    buf.readByte(), buf.readByte(), buf.readFloat(), buf.readFloat()));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
