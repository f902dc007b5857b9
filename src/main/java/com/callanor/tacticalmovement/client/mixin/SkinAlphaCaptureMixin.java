/*
 * Passes each downloaded skin image to SkinAlpha, keyed by its texture path, at the moment the
 * downloader registers it as a texture.
 */
package com.callanor.tacticalmovement.client.mixin;

import com.mojang.blaze3d.platform.NativeImage;
import com.callanor.tacticalmovement.client.cutscene.body.SkinAlpha;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.renderer.texture.SkinTextureDownloader;
import net.minecraft.core.ClientAsset;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hands each downloaded skin image to {@link SkinAlpha} when the skin texture downloader
 * registers it as a texture.
 */
@Mixin(SkinTextureDownloader.class)
public abstract class SkinAlphaCaptureMixin {

    @Inject(method = "registerTextureInManager", at = @At("HEAD"))
    private void tacticalMovement$captureAlpha(ClientAsset.Texture texture, NativeImage image,
                                               CallbackInfoReturnable<CompletableFuture<ClientAsset.Texture>> cir) {
        // At HEAD, the image is handed over before any of the registering code runs.
        SkinAlpha.capture(texture.texturePath(), image);
    }
}
