/*
 * Carries one entity's movement state as three VarInts in a fixed order: entity id, stance ordinal
 * and dive tick count. StreamCodec.composite writes the fields in that order and rebuilds the
 * record through its canonical constructor.
 */
package com.callanor.tacticalmovement.network;

import com.callanor.tacticalmovement.TacticalMovement;
import com.callanor.tacticalmovement.movement.MovementStance;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Postura y contador de dive de una entidad; la postura viaja como su ordinal. */
public record MovementStatePayload(int entityId, MovementStance stance, int diveTicks) implements CustomPacketPayload {
    public static final Type<MovementStatePayload> TYPE = new Type<>(TacticalMovement.id("movement_state"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MovementStatePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, MovementStatePayload::entityId,
            ByteBufCodecs.VAR_INT.map(id -> MovementStance.values()[id], Enum::ordinal), MovementStatePayload::stance,
            ByteBufCodecs.VAR_INT, MovementStatePayload::diveTicks,
            MovementStatePayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
