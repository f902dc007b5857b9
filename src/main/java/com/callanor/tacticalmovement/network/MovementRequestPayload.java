/*
 * Sends a requested movement action as the VarInt of its enum ordinal and maps it back through
 * MovementAction.values() on arrival. Both sides must declare the enum constants in the same
 * order, since reordering them changes what each number means.
 */
package com.callanor.tacticalmovement.network;

import com.callanor.tacticalmovement.TacticalMovement;
import com.callanor.tacticalmovement.movement.MovementAction;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Petición de una acción de movimiento; la acción viaja como su ordinal. */
public record MovementRequestPayload(MovementAction action) implements CustomPacketPayload {
    public static final Type<MovementRequestPayload> TYPE = new Type<>(TacticalMovement.id("movement_request"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MovementRequestPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT.map(id -> MovementAction.values()[id], Enum::ordinal), MovementRequestPayload::action,
            MovementRequestPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
