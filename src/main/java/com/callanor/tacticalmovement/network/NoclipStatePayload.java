/*
 * Carries the noclip on/off state as a single boolean under its own noclip namespace instead of
 * the TacticalMovement.id helper the other payloads use.
 */
package com.callanor.tacticalmovement.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Estado del noclip: activado o no. */
public record NoclipStatePayload(boolean on) implements CustomPacketPayload {
    /**
     * The channel is named by the noclip namespace and state path, so both ends must register this
     * exact identifier.
     */
    public static final Type<NoclipStatePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("noclip", "state"));

    public static final StreamCodec<RegistryFriendlyByteBuf, NoclipStatePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, NoclipStatePayload::on,
            NoclipStatePayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
