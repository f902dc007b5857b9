/*
 * Changes MouseHandler.onScroll in two ways. The hotbar selection step is wrapped so GameHud can
 * pick a weapon slot first, and a head hook feeds vertical scroll to the knife editor while it is
 * active. The head hook does not cancel, so vanilla scroll handling still runs while the knife is
 * being scaled.
 */
package com.callanor.tacticalmovement.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.callanor.tacticalmovement.client.GameHud;
import com.callanor.tacticalmovement.client.KnifeEditor;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Scroll wheel handling: weapon slot cycling, and knife scaling while the knife editor is active.
 */
@Mixin(MouseHandler.class)
public abstract class MouseScrollWeaponsMixin {
    /**
     * Lets the weapon slot cycling pick the next hotbar slot; when it returns a negative
     * value the vanilla selection is used.
     */
    @WrapOperation(
        method = "onScroll",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/ScrollWheelHandler;getNextScrollWheelSelection(DII)I"
        )
    )
    private int tacticalMovement$weaponsOnly(double wheel, int currentSelected, int max, Operation<Integer> original) {
        // Only the scroll delta and the current slot reach GameHud. The slot count max is used
        // only by the vanilla fallback.
        final int weapon = GameHud.nextWeaponSlot(wheel, currentSelected);
        return weapon >= 0 ? weapon : original.call(wheel, currentSelected, max);
    }

    /**
     * While the knife editor is active, scroll resizes the knife.
     */
    @Inject(method = "onScroll", at = @At("HEAD"))
    private void tacticalMovement$knifeScale(long window, double xoffset, double yoffset, CallbackInfo callback) {
        if (KnifeEditor.active) {
            // Each scroll unit changes the scale by 0.05; for example, a yoffset of -2 passes -0.1
            // to addScale.
            KnifeEditor.addScale(((float) yoffset) * 0.05F);
        }
    }
}
