/*
 * While a match's feed is active, the open chat screen shows ChatFeed's open view: the scrollable
 * cards over the input bar's own background, the wheel browsing them and a click finding the text
 * drawn there. Outside a match vanilla chat stays.
 */
package com.callanor.tacticalmovement.client.mixin;

import com.callanor.tacticalmovement.client.ChatFeed;
import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.client.gui.ActiveTextCollector;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChatScreen.class)
public abstract class ChatScreenFeedMixin extends Screen {
    @Unique
    private double tacticalMovement$scrollRemainder;

    protected ChatScreenFeedMixin(Component title) {
        super(title);
    }

    // The input bar's background replaces the vanilla fill behind the typed text.
    @WrapWithCondition(method = "extractRenderState", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;fill(IIIII)V"))
    private boolean tacticalMovement$inputBar(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int color) {
        if (!ChatFeed.active()) return true;
        ChatFeed.inputBar(g, x0, y0, x1, y1);
        return false;
    }

    @Inject(method = "extractRenderState", at = @At("HEAD"))
    private void tacticalMovement$openFeed(GuiGraphicsExtractor g, CallbackInfo ci) {
        if (ChatFeed.active()) ChatFeed.renderOpen(g, font, g.mouseX(), g.mouseY());
    }

    @Inject(method = "mouseScrolled", at = @At("HEAD"), cancellable = true)
    private void tacticalMovement$scrollFeed(double x, double y, double scrollX, double scrollY, CallbackInfoReturnable<Boolean> cir) {
        if (!ChatFeed.active()) return;
        tacticalMovement$scrollRemainder += scrollY;
        int steps = (int) tacticalMovement$scrollRemainder;
        tacticalMovement$scrollRemainder -= steps;
        ChatFeed.scroll(steps);
        cir.setReturnValue(true);
    }

    @Inject(method = "mouseClicked", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/ActiveTextCollector$ClickableStyleFinder;result()Lnet/minecraft/network/chat/Style;"))
    private void tacticalMovement$clickFeed(CallbackInfoReturnable<Boolean> cir, @Local ActiveTextCollector.ClickableStyleFinder finder) {
        if (ChatFeed.active()) ChatFeed.findClicked(finder);
    }
}
