/*
 * Overrides the pickability check on living entities with a HEAD callback that forces false for
 * some entities and otherwise leaves vanilla's answer alone.
 */
package com.callanor.tacticalmovement.client.mixin;

import com.callanor.tacticalmovement.client.wounds.Corpses;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Shulker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Corpses, entities with ids at or below -1000000 and invisible shulkers are never pickable, so they do not
 * get in the way of the crosshair.
 */
@Mixin(LivingEntity.class)
public abstract class CorpsePickMixin {

    @Inject(method = "isPickable", at = @At("HEAD"), cancellable = true)
    private void tacticalMovement$corpsesNotPickable(CallbackInfoReturnable<Boolean> cir) {
        int id = ((LivingEntity) (Object) this).getId();
        // Invisible shulkers are not pickable.
        LivingEntity self = (LivingEntity) (Object) this;
        // This case is handled first and returns early, so the id checks below never run for these
        // shulkers.
        if (self instanceof Shulker && self.isInvisible()) {
            cir.setReturnValue(false);
            return;
        }
        // Setting a return value cancels vanilla. When neither test matches, nothing is set and
        // vanilla decides.
        if (id <= -1000000 || Corpses.isCorpse(id)) cir.setReturnValue(false);
    }

}
