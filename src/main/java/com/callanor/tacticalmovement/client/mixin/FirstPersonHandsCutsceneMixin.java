/*
 * Two HEAD callbacks on the first-person hands submit decide whether the hands are drawn and
 * where. One hides them during the game-over cutscene unless the cutscene asks for them. The other
 * lowers them by the figure pose weight and hides them near full weight. Either callback can
 * cancel the draw.
 */
package com.callanor.tacticalmovement.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.callanor.tacticalmovement.client.animation.FigurePoses;
import com.callanor.tacticalmovement.client.cutscene.GameOverCutscene;

import net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** And no hands either while the game-over cutscene runs, unless {@link GameOverCutscene#showsHands()}. */
@Mixin(FirstPersonHandsAndItemsRenderer.class)
public abstract class FirstPersonHandsCutsceneMixin {

    @Inject(method = "submitHandsWithItems", at = @At("HEAD"), cancellable = true)
    private void tacticalMovement$noHandsInCutscene(CallbackInfo ci) {
        // Outside the cutscene this callback never cancels. Inside it, the hands stay only when
        // showsHands() is true.
        if (GameOverCutscene.isActive() && !GameOverCutscene.showsHands()) ci.cancel();
    }

    /** Lowers the first-person hands by the current figure pose weight, and hides them once the pose is
     *  almost fully applied. */
    @Inject(method = "submitHandsWithItems", at = @At("HEAD"), cancellable = true)
    private void tacticalMovement$handsDownInPose(float partialTicks, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, PlayerRenderState playerRenderState, FirstPersonHandsAndItemsRenderState firstPersonHandsAndItemsRenderState, CallbackInfo ci) {
        // Worked through: w=0.5 moves the hands down by 0.9*0.5=0.45. At w of 0.95 or more nothing
        // is drawn, and at w of 0 or below the pose stack is left alone. The translation goes onto
        // the incoming stack before vanilla draws.
        float w = FigurePoses.firstPersonWeight();
        if (w >= 0.95F) ci.cancel();
        else if (w > 0.0F) poseStack.translate(0.0F, -0.9F * w, 0.0F);
    }
}
