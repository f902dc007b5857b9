/*
 * Lets the knife editor claim commands before the client packet listener sends them. If
 * KnifeEditor.command accepts the text, the send is cancelled.
 */
package com.callanor.tacticalmovement.client.mixin;

import com.callanor.tacticalmovement.client.KnifeEditor;

import net.minecraft.client.multiplayer.ClientPacketListener;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public abstract class KnifeEditChatMixin {

    // Commands handled by the knife editor are not sent on.
    @Inject(method = "sendCommand", at = @At("HEAD"), cancellable = true)
    private void tacticalMovement$knifeCommand(String command, CallbackInfo ci) {
        // command returns true for the commands it handles. Cancelling at HEAD keeps sendCommand
        // from doing anything else with them.
        if (KnifeEditor.command("/" + command)) ci.cancel();
    }
}
