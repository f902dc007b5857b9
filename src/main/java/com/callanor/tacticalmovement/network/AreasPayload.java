/*
 * Bundles six area values into one custom packet payload, encoded as six raw bytes in a fixed
 * order.
 */
package com.callanor.tacticalmovement.network;

import com.callanor.tacticalmovement.TacticalMovement;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Area values, one byte per area type: snow, fire, water, dust, mist and fog.
 */
public record AreasPayload(byte snow, byte fire, byte water,
                           byte dust, byte mist, byte fog)
        implements CustomPacketPayload {

    public static final Type<AreasPayload> TYPE =
            new Type<>(TacticalMovement.id("areas"));

    /**
     * Each field is one signed byte, so the body is exactly six bytes. The reader's argument order
     * must match the writer's snow, fire, water, dust, mist, fog order, or values land in the
     * wrong fields.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AreasPayload> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                buf.writeByte(p.snow); buf.writeByte(p.fire); buf.writeByte(p.water);
                buf.writeByte(p.dust); buf.writeByte(p.mist); buf.writeByte(p.fog);
            }, buf -> new AreasPayload(
                    buf.readByte(), buf.readByte(), buf.readByte(),
                    buf.readByte(), buf.readByte(), buf.readByte()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
