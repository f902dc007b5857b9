/*
 * Exempts entities that have a bound BodyRig from the renderer's culling check, and leaves every
 * other entity to vanilla.
 */
package com.callanor.tacticalmovement.client.mixin;

import com.callanor.tacticalmovement.client.cutscene.body.BodyRig;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps a {@link BodyRig}-rendered entity on screen: the rig draws the body
 * independently of the entity's bounding box, so vanilla culling is skipped
 * while a rig is bound to the entity.
 */
@Mixin(EntityRenderer.class)
public abstract class BodyRigCullMixin
{
    @Inject(method = "affectedByCulling", at = @At("HEAD"), cancellable = true)
    private void tacticalMovement$rigNotCulled(Entity target, CallbackInfoReturnable<Boolean> cir)
    {
        if (BodyRig.has(target.getId()))
        {
            // A false result means the entity is drawn without the frustum test; without a rig,
            // the original method runs unchanged.
            cir.setReturnValue(false);
        }
    }
}
