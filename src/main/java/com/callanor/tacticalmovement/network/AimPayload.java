/*
 * Carries a single aiming flag as a custom packet payload, with a codec that turns it into one
 * byte and back.
 */
package com.callanor.tacticalmovement.network;

import com.callanor.tacticalmovement.TacticalMovement;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Whether the player is aiming, sent as a single byte. */
public record AimPayload(boolean aiming) implements CustomPacketPayload {

    public static final Type<AimPayload> TYPE =
            new Type<>(TacticalMovement.id("aim"));

    /**
     * Writes 1 for true and 0 for false, and the reader treats any nonzero byte as true, so a
     * stray 2 still decodes as aiming.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AimPayload> STREAM_CODEC =
            StreamCodec.of((buf, p) -> buf.writeByte(p.aiming ? 1 : 0),
                    buf -> new AimPayload(buf.readByte() != 0));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
