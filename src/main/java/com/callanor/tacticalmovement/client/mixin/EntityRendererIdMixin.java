/*
 * Records which entity each render state came from. Code that holds only the state can then read
 * the entity id back through WoundFx.ENTITY_ID.
 */
package com.callanor.tacticalmovement.client.mixin;

import com.callanor.tacticalmovement.client.wounds.WoundFx;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Stamps each {@link EntityRenderState} with its entity id under {@link WoundFx#ENTITY_ID}. */
@Mixin(EntityRenderer.class)
public abstract class EntityRendererIdMixin {

    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void tacticalMovement$rememberEntity(Entity entity, EntityRenderState state, float partialTicks, CallbackInfo ci) {
        // The id is written at TAIL, after vanilla has filled the state, and again on every
        // extraction, so it is refreshed each time the state is built.
        state.setData(WoundFx.ENTITY_ID, entity.getId());
    }

}
