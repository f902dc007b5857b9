/*
 * Cancels mouse-driven turning at the start of every turn call while the game-over cutscene
 * reports that input is locked.
 */
package com.callanor.tacticalmovement.client.mixin;

import com.callanor.tacticalmovement.client.cutscene.GameOverCutscene;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** No turning while the game-over cutscene locks input. */
@Mixin(MouseHandler.class)
public abstract class CutsceneMouseMixin {

	@Inject(method = "turnPlayer", at = @At("HEAD"), cancellable = true)
	private void tacticalMovement$noTurning(double dt, CallbackInfo ci) {
		// The lock is checked on each call, so turning resumes as soon as it is released.
		if (GameOverCutscene.locksInput()) ci.cancel();
	}

}
