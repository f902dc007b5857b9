/*
 * Peeks at each inbound frame at the start of PacketDecoder.decode. It logs the frame as text when
 * the bytes contain the mod id, and it restores the buffer's read position so the real decoder
 * reads the whole frame.
 */
package com.callanor.tacticalmovement.client.mixin;

import com.callanor.tacticalmovement.TacticalMovement;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.network.PacketDecoder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Inbound diagnostics: logs small incoming frames that mention "tacticalmovement",
 * without consuming the buffer.
 */
@Mixin(PacketDecoder.class)
public abstract class PacketDecoderDiagMixin {
    @Inject(method = "decode", at = @At("HEAD"))
    private void mzDiagDecode(ChannelHandlerContext ctx, ByteBuf byteBuf, List<Object> output, CallbackInfo callback) {
        final int size = byteBuf.readableBytes();
        // Only frames of 7 to 120 readable bytes are inspected, which bounds both the copy and the
        // log line.
        if (size < 7 || size > 120) {
            return;
        }
        final byte[] bytes = new byte[size];
        // The mark and reset around the read put the reader index back where it was. Without them,
        // decode would find the frame already consumed.
        byteBuf.markReaderIndex();
        byteBuf.readBytes(bytes);
        byteBuf.resetReaderIndex();

        // ISO-8859-1 maps every byte to exactly one char, so ASCII text inside binary data can be
        // matched without decoding errors.
        final String text = new String(bytes, StandardCharsets.ISO_8859_1);
        if (text.contains("tacticalmovement")) {
            TacticalMovement.LOGGER.info("[diag] {} bytes: {}", size, text);
        }
    }
}
