/*
 * Adds the per-player movement state behind MovementStateAccess to every Player: stance, dive
 * timer, stamina, exhaustion, regen delay, last stamina value sent, and crouch and prone blends.
 * The accessors are plain reads and writes with no clamping or validation, so callers must keep
 * values in range. One injection after updatePlayerPose reapplies the swimming pose while the
 * stance is low-profile, so vanilla's own pose choice cannot stand a prone player back up. Each
 * player starts standing with a full bar.
 */
package com.callanor.tacticalmovement.mixin;

import com.callanor.tacticalmovement.movement.MovementStance;
import com.callanor.tacticalmovement.movement.MovementStateAccess;
import com.callanor.tacticalmovement.movement.StaminaConfig;

import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
public abstract class PlayerMovementStateMixin implements MovementStateAccess {

    /**
     * Until something sets it, every stance hook treats the player as standing.
     */
    @Unique
    private MovementStance tacticalMovement$stance = MovementStance.STANDING;

    /** Remaining dive ticks. */
    @Unique
    private int tacticalMovement$diveTicks;

    /** Prone pose transition blend. */
    @Unique
    private float tacticalMovement$proneBlend;

    @Override
    public MovementStance tacticalMovement$getStance() {
        return tacticalMovement$stance;
    }

    @Override
    public void tacticalMovement$setStance(MovementStance stance) {
        this.tacticalMovement$stance = stance;
    }

    @Override
    public int tacticalMovement$getDiveTicks() {
        return tacticalMovement$diveTicks;
    }

    @Override
    public void tacticalMovement$setDiveTicks(int ticks) {
        this.tacticalMovement$diveTicks = ticks;
    }

    /**
     * Read from StaminaConfig.max once, when the player object is created, so a later change to
     * max does not refill existing players.
     */
    @Unique
    private float tacticalMovement$stamina = StaminaConfig.max;

    @Unique
    private boolean tacticalMovement$exhausted;

    @Unique
    private int tacticalMovement$staminaDelay;

    /**
     * Starts at -1, a value outside the 0 to max stamina range.
     */
    @Unique
    private int tacticalMovement$staminaSent = -1;

    @Unique
    private float tacticalMovement$crouchBlend;

    @Override
    public float tacticalMovement$getStamina() {
        return tacticalMovement$stamina;
    }

    @Override
    public void tacticalMovement$setStamina(float stamina) {
        this.tacticalMovement$stamina = stamina;
    }

    @Override
    public boolean tacticalMovement$isExhausted() {
        return tacticalMovement$exhausted;
    }

    @Override
    public void tacticalMovement$setExhausted(boolean exhausted) {
        this.tacticalMovement$exhausted = exhausted;
    }

    @Override
    public int tacticalMovement$getStaminaDelay() {
        return tacticalMovement$staminaDelay;
    }

    @Override
    public void tacticalMovement$setStaminaDelay(int ticks) {
        this.tacticalMovement$staminaDelay = ticks;
    }

    @Override
    public int tacticalMovement$getStaminaSent() {
        return tacticalMovement$staminaSent;
    }

    @Override
    public void tacticalMovement$setStaminaSent(int sent) {
        this.tacticalMovement$staminaSent = sent;
    }

    @Override
    public float tacticalMovement$getCrouchBlend() {
        return tacticalMovement$crouchBlend;
    }

    @Override
    public void tacticalMovement$setCrouchBlend(float blend) {
        this.tacticalMovement$crouchBlend = blend;
    }

    @Override
    public float tacticalMovement$getProneBlend() {
        return tacticalMovement$proneBlend;
    }

    @Override
    public void tacticalMovement$setProneBlend(float blend) {
        this.tacticalMovement$proneBlend = blend;
    }

    /**
     * After vanilla {@code updatePlayerPose}, force the pose to {@link Pose#SWIMMING} while in a
     * low-profile stance.
     */
    @Inject(method = "updatePlayerPose", at = @At("TAIL"))
    private void tacticalMovement$preserveVisualPose(CallbackInfo ci) {
        // Running at TAIL overrides whatever pose vanilla just chose. Other stances keep vanilla's
        // pose, including crouching, whose box comes from the dimensions hook instead.
        Player self = (Player) (Object) this;
        if (tacticalMovement$stance.isLowProfile()) {
            self.setPose(Pose.SWIMMING);
        }
    }
}
