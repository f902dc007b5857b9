/*
 * Takes over Minecraft's continueAttack while the local player's main hand holds a gun, turning a
 * held attack key into a startAttack on every fourth call. It also stops startAttack from swinging
 * a hand that holds a gun. The per-instance counter heldFireTicks resets whenever the key is
 * released or no gun is held, so each fresh press needs four calls before the first shot from this
 * path.
 */
package com.callanor.tacticalmovement.client.mixin;

import com.callanor.tacticalmovement.client.GunItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.SwingAnimation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Held guns fire automatically every fourth tick while the attack button is held, instead of
 * the vanilla continue-attack handling, and skip the hand swing.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftGunSwingMixin {
    @Shadow
    public LocalPlayer player;

    @Shadow
    int missTime;

    /**
     * Counts consecutive continueAttack calls made with the key held and a gun in hand. It runs
     * from 0 to 3 and returns to 0 when it fires.
     */
    @Unique
    private int tacticalMovement$heldFireTicks;

    @Shadow
    abstract boolean startAttack();

    @Inject(method = "continueAttack", at = @At("HEAD"), cancellable = true)
    private void tacticalMovement$gunAutoFire(final boolean attackKeyDown, final CallbackInfo ci) {
        if (this.player == null || !GunItems.isGun(this.player.getMainHandItem())) {
            this.tacticalMovement$heldFireTicks = 0;
            return;
        }

        // missTime is zeroed before firing and again after it, so a miss cooldown cannot block or
        // delay the shots triggered here.
        this.missTime = 0;
        if (attackKeyDown) {
            // Example: starting from a reset counter with the key held, calls one to three only
            // count up, and the fourth fires and resets. Shots therefore land on calls 4, 8, 12
            // and so on.
            if (++this.tacticalMovement$heldFireTicks >= 4) {
                this.tacticalMovement$heldFireTicks = 0;
                this.startAttack();
                this.missTime = 0;
            }
        } else {
            this.tacticalMovement$heldFireTicks = 0;
        }
        // Every branch ends here, so the vanilla continueAttack body never runs while a gun is in
        // the main hand.
        ci.cancel();
    }

    @Redirect(method = "startAttack", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;swing(Lnet/minecraft/world/InteractionHand;Lnet/minecraft/world/item/component/SwingAnimation;Z)Z"))
    private boolean tacticalMovement$skipGunSwing(final LocalPlayer instance, final InteractionHand hand, final SwingAnimation swingAnimation, final boolean swingOnlyMainHand) {
        final ItemStack stack = instance.getItemInHand(hand);
        // The check uses the stack in the hand being swung, not always the main hand. Returning
        // false in place of the swing means no hand swing for gun stacks; other items swing as
        // before.
        if (GunItems.isGun(stack)) {
            return false;
        }
        return instance.swing(hand, swingAnimation, swingOnlyMainHand);
    }
}
