/*
 * Copies tactical movement data onto each avatar's render state, so later render code can pose the
 * model without touching the entity. The nested State mixin adds stance, prone, crouch, sprint and
 * sneak values, plus sword and local-player flags, to AvatarRenderState and exposes them through
 * TacticalRenderStateAccess. The injection at the end of extractRenderState writes every one of
 * these fields on each extraction. Stance and blends come from the entity itself or from
 * AvatarStances, or else default to standing, and NPCs are always reset to standing. Sprint and
 * sneak blends are eased per entity in a static map shared by all renderers, and the local
 * player's head gear is stripped when the world pass shows their own body.
 */
package com.callanor.tacticalmovement.client.mixin;

import com.callanor.tacticalmovement.TacticalItems;
import com.callanor.tacticalmovement.client.animation.AvatarStances;
import com.callanor.tacticalmovement.client.animation.FigurePoses;
import com.callanor.tacticalmovement.client.animation.TacticalRenderStateAccess;
import com.callanor.tacticalmovement.client.debug.DevSkins;
import com.callanor.tacticalmovement.client.npc.FakePlayers;
import com.callanor.tacticalmovement.movement.MovementStance;
import com.callanor.tacticalmovement.movement.MovementStateAccess;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AvatarRenderer.class)
public abstract class AvatarRenderStateMixin {
    /**
     * Values persist on the state object until captureState overwrites them, which it does for
     * every field on every extraction.
     */
    @Mixin(AvatarRenderState.class)
    public static class State implements TacticalRenderStateAccess {
        @Unique
        private MovementStance tacticalMovement$stance = MovementStance.STANDING;

        @Unique
        private boolean tacticalMovement$holdingSword;

        @Unique
        private float tacticalMovement$proneBlend;

        /**
         * Movement amount from 0 to 1: horizontal speed divided by 0.045, capped at 1.
         */
        @Unique
        private float tacticalMovement$proneMove;

        @Unique
        private boolean tacticalMovement$localPlayer;

        @Unique
        private float tacticalMovement$crouchBlend;

        /**
         * Same as the prone move, but reaches full at 0.1 blocks per tick.
         */
        @Unique
        private float tacticalMovement$crouchMove;

        /**
         * Eased toward 1 while sprinting and toward 0 otherwise; the smoothing step in
         * captureState sets it.
         */
        @Unique
        private float tacticalMovement$sprintBlend;

        @Unique
        private float tacticalMovement$sneakBlend;

        @Override
        public MovementStance tacticalMovement$getStance() {
            return this.tacticalMovement$stance;
        }

        @Override
        public void tacticalMovement$setStance(MovementStance stance) {
            this.tacticalMovement$stance = stance;
        }

        @Override
        public boolean tacticalMovement$isHoldingSword() {
            return this.tacticalMovement$holdingSword;
        }

        @Override
        public void tacticalMovement$setHoldingSword(boolean holdingSword) {
            this.tacticalMovement$holdingSword = holdingSword;
        }

        @Override
        public float tacticalMovement$getProneBlend() {
            return this.tacticalMovement$proneBlend;
        }

        @Override
        public void tacticalMovement$setProneBlend(float blend) {
            this.tacticalMovement$proneBlend = blend;
        }

        @Override
        public float tacticalMovement$getProneMove() {
            return this.tacticalMovement$proneMove;
        }

        @Override
        public void tacticalMovement$setProneMove(float move) {
            this.tacticalMovement$proneMove = move;
        }

        @Override
        public float tacticalMovement$getCrouchBlend() {
            return this.tacticalMovement$crouchBlend;
        }

        @Override
        public void tacticalMovement$setCrouchBlend(float blend) {
            this.tacticalMovement$crouchBlend = blend;
        }

        @Override
        public float tacticalMovement$getCrouchMove() {
            return this.tacticalMovement$crouchMove;
        }

        @Override
        public void tacticalMovement$setCrouchMove(float move) {
            this.tacticalMovement$crouchMove = move;
        }

        @Override
        public float tacticalMovement$getSprintBlend() {
            return this.tacticalMovement$sprintBlend;
        }

        @Override
        public void tacticalMovement$setSprintBlend(float blend) {
            this.tacticalMovement$sprintBlend = blend;
        }

        @Override
        public float tacticalMovement$getSneakBlend() {
            return this.tacticalMovement$sneakBlend;
        }

        @Override
        public void tacticalMovement$setSneakBlend(float blend) {
            this.tacticalMovement$sneakBlend = blend;
        }

        @Override
        public boolean tacticalMovement$isLocalPlayer() {
            return this.tacticalMovement$localPlayer;
        }

        @Override
        public void tacticalMovement$setLocalPlayer(boolean isLocalPlayer) {
            this.tacticalMovement$localPlayer = isLocalPlayer;
        }
    }

    // Per-entity smoothing state keyed by entity id:
    // [0] sprint blend, [1] sneak blend, [2] last update time (nanos).
    private static final Map<Integer, double[]> TACTICAL_SMOOTH =
            new HashMap<>();

    /**
     * Runs after vanilla has filled the state, so it can read values such as isCrouching and
     * overwrite the skin and head equipment.
     */
    @Inject(
            method = "extractRenderState",
            at = @At("TAIL")
    )
    private <T extends Avatar & ClientAvatarEntity> void tacticalMovement$captureState(T avatar, AvatarRenderState state, float partialTicks, CallbackInfo ci) {
        // The cast holds because the State mixin makes every AvatarRenderState implement
        // TacticalRenderStateAccess.
        TacticalRenderStateAccess access = (TacticalRenderStateAccess) state;

        boolean isNpc = FakePlayers.isNpc(avatar);
        // Stored on the state so later render hooks, such as the setupRotations mixin, can tell
        // NPCs apart without the entity.
        state.setData(FakePlayers.NPC, isNpc);

        // NPCs never render as holding a melee weapon.
        access.tacticalMovement$setHoldingSword(!isNpc && avatar.getMainHandItem().is(TacticalItems.MELEE));
        // Reference comparison with the client's own player; false for every other avatar.
        access.tacticalMovement$setLocalPlayer(avatar == Minecraft.getInstance().player);
        // Dev-picked skin override for the local player (see DevSkins).
        if (avatar == Minecraft.getInstance().player && DevSkins.override != null) {
            state.skin = DevSkins.override;
        }

        // Horizontal speed in blocks per tick.
        double velocityX = avatar.getDeltaMovement().x;
        double velocityZ = avatar.getDeltaMovement().z;
        // Vertical motion is left out, so falling or jumping alone gives no movement amount. For x
        // 0.03 and z 0.04 the speed is 0.05, which gives a prone move of 1 and a crouch move of
        // 0.5.
        float speed = (float) Math.sqrt(velocityX * velocityX + velocityZ * velocityZ);

        if (isNpc) {
            // NPCs always render standing with every blend zeroed.
            access.tacticalMovement$setStance(MovementStance.STANDING);
            access.tacticalMovement$setProneBlend(0F);
            access.tacticalMovement$setProneMove(0F);
            access.tacticalMovement$setCrouchBlend(0F);
            access.tacticalMovement$setCrouchMove(0F);
        } else if (avatar instanceof MovementStateAccess movement) {
            // Avatars implementing MovementStateAccess supply stance and blends directly; only the
            // move amounts are derived from speed here.
            access.tacticalMovement$setStance(movement.tacticalMovement$getStance());
            access.tacticalMovement$setProneBlend(movement.tacticalMovement$getProneBlend());
            // Movement amount reaches full at 0.045 blocks/tick prone and
            // 0.1 blocks/tick crouched.
            access.tacticalMovement$setProneMove(Math.min(1F, speed / 0.045F));
            access.tacticalMovement$setCrouchBlend(movement.tacticalMovement$getCrouchBlend());
            access.tacticalMovement$setCrouchMove(Math.min(1F, speed / 0.1F));
        } else {
            // Avatars without that interface fall back to an entry looked up by entity id.
            AvatarStances.Entry stance = AvatarStances.get(avatar.getId());
            if (stance != null) {
                // Other avatars use the stance recorded for them in AvatarStances.
                access.tacticalMovement$setStance(stance.stance);
                access.tacticalMovement$setProneBlend(stance.proneBlend);
                access.tacticalMovement$setProneMove(Math.min(1F, speed / 0.045F));
                access.tacticalMovement$setCrouchBlend(stance.crouchBlend);
                access.tacticalMovement$setCrouchMove(Math.min(1F, speed / 0.1F));
            } else {
                // With no entry, the avatar renders as standing with every prone and crouch value
                // zeroed.
                access.tacticalMovement$setStance(MovementStance.STANDING);
                access.tacticalMovement$setProneBlend(0F);
                access.tacticalMovement$setProneMove(0F);
                access.tacticalMovement$setCrouchBlend(0F);
                access.tacticalMovement$setCrouchMove(0F);
            }
        }

        // Sprint/sneak blends eased toward their targets by wall-clock time
        // (step capped at 0.1 s); entries older than 5 s are pruned once the
        // map grows past 64.
        long now = System.nanoTime();
        // Pruning runs only once the map holds more than 64 entries. It then removes every entry
        // not updated in the last 5 seconds, so avatars that stop rendering do not keep entries
        // indefinitely.
        if (TACTICAL_SMOOTH.size() > 64) TACTICAL_SMOOTH.values().removeIf(v -> now - v[2] > 5_000_000_000L);
        // New entries start with zero blends and a zero timestamp.
        double[] sm = TACTICAL_SMOOTH.computeIfAbsent(avatar.getId(), x -> new double[] {0, 0, 0});
        // A zero timestamp marks a first update, which gets no time step, so the blends start from
        // zero without a jump. Later steps are clamped to between 0 and 0.1 seconds, which limits
        // how far a long pause can move the blend in one update.
        float dt = sm[2] == 0 ? 0 : (float) Math.min(0.1, Math.max(0, (now - sm[2]) / 1_000_000_000.0));
        sm[2] = now;
        // Easing rate of 9 per second. At 60 frames per second dt is about 0.0167, so k is about
        // 0.15 and each frame closes 15% of the remaining gap; the 0.1 second cap keeps k at 0.9
        // or less.
        float k = dt * 9f;
        k = Math.min(1f, k);
        sm[0] += ((avatar.isSprinting() ? 1.0 : 0.0) - sm[0]) * k;
        // The sneak target comes from vanilla's isCrouching on the state, not from the tactical
        // stance.
        sm[1] += ((state.isCrouching ? 1.0 : 0.0) - sm[1]) * k;
        access.tacticalMovement$setSprintBlend((float) sm[0]);
        access.tacticalMovement$setSneakBlend((float) sm[1]);

        // Hide the local player's head while the world pass shows their own body.
        boolean hideHead = FigurePoses.extractingWorld
                && avatar == Minecraft.getInstance().player
                && FigurePoses.showsOwnBody();
        // Written every frame, including when false, so the flag never carries over from an
        // earlier extraction.
        state.setData(FigurePoses.HIDE_HEAD, hideHead);
        if (hideHead) {
            // Strip everything worn on the head.
            state.headEquipment = ItemStack.EMPTY;
            // The head equipment, head item and worn head type are all cleared, so nothing worn on
            // the head is submitted for the hidden head.
            state.headItem.clear();
            state.wornHeadType = null;
            // Drop the shadow pieces as well.
            state.shadowPieces.clear();
        }
    }
}
