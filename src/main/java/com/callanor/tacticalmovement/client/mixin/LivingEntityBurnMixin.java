/*
 * After any living entity handles a damage event, checks whether it is the local player and
 * whether the source is a fire-type damage. If both hold, it calls PlayerHud.burned, passing true
 * only for lava.
 */
package com.callanor.tacticalmovement.client.mixin;

import com.callanor.tacticalmovement.client.PlayerHud;

import net.minecraft.client.Minecraft;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Tells the HUD when the local player takes fire or lava damage. */
@Mixin(LivingEntity.class)
public abstract class LivingEntityBurnMixin {
    @Inject(method = "handleDamageEvent", at = @At("TAIL"))
    private void tacticalMovement$burned(DamageSource source, CallbackInfo ci) {
        // The mixin applies to every LivingEntity, so the identity check against the client's
        // player filters out everyone else. With no player present, nothing matches.
        if (((Object) this) != Minecraft.getInstance().player) return;
        boolean lava = source.is(DamageTypes.LAVA);
        // Matching lava, the IS_FIRE tag, or any of the listed fire types triggers the call. Only
        // LAVA sets the flag to true.
        if (lava || source.is(DamageTypeTags.IS_FIRE) || source.is(DamageTypes.IN_FIRE)
                || source.is(DamageTypes.ON_FIRE) || source.is(DamageTypes.HOT_FLOOR) || source.is(DamageTypes.CAMPFIRE)) {
            PlayerHud.burned(lava);
        }
    }
}
