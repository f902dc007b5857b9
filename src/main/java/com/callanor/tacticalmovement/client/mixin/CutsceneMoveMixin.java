/*
 * Clears the keyboard input after each tick while the game-over cutscene locks input. Held keys
 * then produce neither movement nor key presses.
 */
package com.callanor.tacticalmovement.client.mixin;

import com.callanor.tacticalmovement.client.cutscene.GameOverCutscene;

import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** And no moving either: the sampled inputs are zeroed, so held keys do nothing while input is locked. */
@Mixin(KeyboardInput.class)
public abstract class CutsceneMoveMixin extends ClientInput {

	/**
	 * This runs at TAIL, after vanilla has sampled the keys, so the cleared values are what
	 * callers read after the tick. Extending ClientInput gives direct access to both fields.
	 */
	@Inject(method = "tick", at = @At("TAIL"))
	private void tacticalMovement$noMoving(CallbackInfo ci) {
		if (GameOverCutscene.locksInput()) {
			this.keyPresses = Input.EMPTY;
			this.moveVector = Vec2.ZERO;
		}
	}

}
