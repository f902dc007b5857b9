/*
 * Carries the trigger state, pressed or released, as a single byte.
 */
package com.callanor.tacticalmovement.network;

import com.callanor.tacticalmovement.TacticalMovement;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Estado del gatillo (pulsado o no), enviado como un byte 1/0. */
public record TriggerPayload(boolean down) implements CustomPacketPayload {
    public static final Type<TriggerPayload> TYPE = new Type<>(TacticalMovement.id("trigger"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TriggerPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> buf.writeByte(p.down ? 1 : 0),
            buf -> new TriggerPayload(buf.readByte() != 0));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
