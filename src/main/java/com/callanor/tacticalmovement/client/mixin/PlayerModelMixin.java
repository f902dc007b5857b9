/*
 * Rewrites the player's head, arm and leg angles after vanilla posing: it picks one stance path
 * per frame and then stacks pose layers on top. A HEAD hook on setupAnim swaps in a smoothed sword
 * swing before vanilla builds the pose. One TAIL hook chooses between the prone, crouch and
 * standing paths. Another applies idle, locomotion, gun, figure and shake layers in a fixed order,
 * where later writes win. The stance hook sets TacticalAnimations.reapplyEnabled on each of its
 * paths, and only the standing path sets it true. The swing map and the captured local model are
 * static, so all player models share them.
 */
package com.callanor.tacticalmovement.client.mixin;

import com.callanor.tacticalmovement.client.cutscene.GameOverCutscene;
import com.callanor.tacticalmovement.client.animation.CustomPoses;
import com.callanor.tacticalmovement.client.animation.DownedTune;
import com.callanor.tacticalmovement.client.animation.FigureCrouchProne;
import com.callanor.tacticalmovement.client.animation.FigureIdleStance;
import com.callanor.tacticalmovement.client.animation.FigureLocomotion;
import com.callanor.tacticalmovement.client.animation.FigurePoses;
import com.callanor.tacticalmovement.client.animation.GunAnim;
import com.callanor.tacticalmovement.client.animation.MaleCrouchProne;
import com.callanor.tacticalmovement.client.animation.MaleIdleStance;
import com.callanor.tacticalmovement.client.animation.MaleLocomotion;
import com.callanor.tacticalmovement.client.animation.ShakeAnim;
import com.callanor.tacticalmovement.client.animation.SmoothSwing;
import com.callanor.tacticalmovement.client.animation.TacticalAnimations;
import com.callanor.tacticalmovement.client.animation.TacticalModelCapture;
import com.callanor.tacticalmovement.client.animation.TacticalRenderStateAccess;
import com.callanor.tacticalmovement.client.debug.IdleTrace;
import com.callanor.tacticalmovement.client.debug.TacticalCrouchDebug;
import com.callanor.tacticalmovement.client.debug.TacticalPoseDebug;
import com.callanor.tacticalmovement.client.debug.TacticalStandingDebug;
import com.callanor.tacticalmovement.client.npc.FakePlayers;
import com.callanor.tacticalmovement.movement.MovementStance;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies the tactical stance poses (prone, downed, crouch, standing) and the custom
 * pose layers to the player model at the end of setupAnim.
 */
@Mixin(PlayerModel.class)
public abstract class PlayerModelMixin {

    /**
     * Last live swing seen per entity id, reused while the smoothed swing is still
     * running after the vanilla swing has ended. Only used when holding a sword.
     */
    private static final Map<Integer, LivingEntity.SwingDescription> tacticalMovement$lastSwing =
            new HashMap<>();

    @Inject(method = "setupAnim", at = @At("HEAD"))
    private void tacticalMovement$slowSwing(AvatarRenderState state, CallbackInfo ci) {
        TacticalRenderStateAccess tsa = (TacticalRenderStateAccess) state;
        if (!tsa.tacticalMovement$isHoldingSword()) return; // vanilla swing for everything else, untouched

        // Stash a live swing for reuse; a null currentSwing means no swing is running.
        if (state.currentSwing != null) tacticalMovement$lastSwing.put(state.id, state.currentSwing);
        // Replace the swing progress with the smoothed value before the pose is built.
        state.swingAnimation = SmoothSwing.of(state.id, state.swingAnimation);
        // While the smoothed swing is still running, borrow the last swing so the arm keeps swinging.
        if (state.swingAnimation > 0f && state.currentSwing == null) {
            // Map entries stay across frames, so the borrowed swing is the last live one stored
            // for this id. If none was stored, get returns null and currentSwing stays null.
            state.currentSwing = tacticalMovement$lastSwing.get(state.id);
        }
    }

    @Inject(method = "setupAnim", at = @At("TAIL"))
    private void tacticalMovement$applyAnimation(AvatarRenderState state, CallbackInfo ci) {
        PlayerModel self = (PlayerModel) (Object) this;

        // Captured before any early return below, so every pose of the local player updates the
        // shared model reference.
        if (((TacticalRenderStateAccess) state).tacticalMovement$isLocalPlayer()) {
            TacticalModelCapture.localModel = self;
        }

        // Fake players keep the vanilla pose from this hook and turn reapply off.
        if (FakePlayers.is(state)) {
            TacticalAnimations.reapplyEnabled = false;
            return;
        }

        TacticalRenderStateAccess tsa = (TacticalRenderStateAccess) state;
        MovementStance stance = tsa.tacticalMovement$getStance();
        // Remembered before stance is rewritten, so the downed overlay can still be added after
        // the prone pose.
        boolean downed = stance == MovementStance.DOWNED;
        if (downed) stance = MovementStance.PRONE;        // downed uses the prone pose
        // The prone pose runs on the logical stance, or while the prone blend is still
        // fading out after standing up.
        float blend = TacticalPoseDebug.enabled ? 1f : tsa.tacticalMovement$getProneBlend();
        // The movement amount is read once and passed to both the prone and the standing pose
        // builders.
        float move = tsa.tacticalMovement$getProneMove();
        // The 0.001 threshold treats a nearly finished blend as done. For example, a blend of
        // 0.0005 while standing skips the prone path.
        boolean doPronePose = TacticalPoseDebug.enabled
                || stance == MovementStance.PRONE
                || (stance == MovementStance.STANDING && blend > 0.001f);

        // Runs for every stance except diving, so the prone and crouch paths below start from this
        // standing pose. It is skipped while the pose debug is forced on.
        if (stance != MovementStance.DIVING && !TacticalPoseDebug.enabled) {
            TacticalStandingDebug.apply(self, state, tsa.tacticalMovement$isHoldingSword());
        }
        // Snapshot taken after the standing pass; by default the prone pose blends from it.
        TacticalPoseDebug.captureVanilla(self);

        if (doPronePose) {
            TacticalAnimations.reapplyEnabled = false;
            // Head follow is forced while prone, or while a prone blend is still fading with the
            // debug pose off.
            boolean forceHeadFollow = stance == MovementStance.PRONE
                    || (!TacticalPoseDebug.enabled && blend > 0.001f);

            // Transition phase passed to the pose: 1 = going prone, 2 = standing up, 0 = none.
            int holdPhase = 0;
            if (!TacticalPoseDebug.enabled) {
                if (stance == MovementStance.PRONE) holdPhase = 1;
                else if (stance == MovementStance.STANDING && blend > 0.001f) holdPhase = 2;
            }

            // Crouch → prone: lay the fading crouch pose down first and use it as the base
            // the prone pose blends from.
            float crouchBlend = tsa.tacticalMovement$getCrouchBlend();
            // Crouch to prone: the phase is reset to 0, so the prone pose gets no transition phase
            // and blends straight from the crouch snapshot.
            if (stance == MovementStance.PRONE && crouchBlend > 0.001f && !TacticalPoseDebug.enabled) {
                TacticalCrouchDebug.apply(self, crouchBlend, tsa.tacticalMovement$getCrouchMove());
                // Re-captured, so the base is the crouch pose rather than the standing snapshot
                // taken above.
                TacticalPoseDebug.captureVanilla(self);
                holdPhase = 0;
            }
            TacticalPoseDebug.apply(self, move, forceHeadFollow, blend, holdPhase);

            // Fade the crouch shin bend out as the prone blend rises.
            if (stance == MovementStance.PRONE && crouchBlend > 0.001f && !TacticalPoseDebug.enabled) {
                // shinKeep is 1 minus the clamped blend. A blend of 0.25 keeps 75% of the shin bend,
                // and a blend of 1 or more removes it.
                float shinKeep = 1f - Math.clamp(blend, 0f, 1f);
                // Shin parts are checked first, because a model may not have them.
                if (self.rightLeg.hasChild("right_shin")) self.rightLeg.getChild("right_shin").xRot *= shinKeep;
                if (self.leftLeg.hasChild("left_shin")) self.leftLeg.getChild("left_shin").xRot *= shinKeep;
            }

            // Runs after the prone pose, so the camera pitch adds on top of the head angle that
            // the pose set.
            tacticalMovement$trackHeadPitch(state, self, blend);
            // The downed overlay is additive, so it must come after the prone pose it offsets.
            if (downed) tacticalMovement$applyDownedPose(self, blend);
            // Sword swings run after the pose and head passes so those can't overwrite them.
            if (stance == MovementStance.PRONE && tsa.tacticalMovement$isHoldingSword()
                    && state.swingAnimation > 0f) {
                tacticalMovement$applyProneSwordSwing(state, self);
            }
            // Standing reaches this path only while the prone blend is still fading or the debug
            // pose is on.
            if (stance == MovementStance.STANDING && tsa.tacticalMovement$isHoldingSword()
                    && state.swingAnimation > 0f) {
                tacticalMovement$applyStandingSwordSwing(state, self);
            }
            // Returning here keeps the crouch and standing passes below from running over the
            // prone pose.
            return;
        }

        // Crouching, or standing while the crouch blend is still fading out.
        float crouchBlend = tsa.tacticalMovement$getCrouchBlend();
        if (stance == MovementStance.CROUCHING || (stance == MovementStance.STANDING && crouchBlend > 0.001f)) {
            TacticalAnimations.reapplyEnabled = false;
            // Prone → crouch: lay the fading prone pose down first and use it as the base
            // the crouch pose blends from.
            float proneBlend = tsa.tacticalMovement$getProneBlend();
            // Prone to crouch: the fading prone pose is laid down with head follow forced and no
            // phase, then captured as the crouch base.
            if (stance == MovementStance.CROUCHING && proneBlend > 0.001f) {
                TacticalPoseDebug.apply(self, move, true, proneBlend, 0);
                // The head pitch share is the prone blend times what remains of the crouch. For
                // example, a prone blend of 0.8 and a crouch blend of 0.5 give 0.8 × 0.5 = 0.4.
                tacticalMovement$trackHeadPitch(state, self, proneBlend * (1f - Math.clamp(crouchBlend, 0f, 1f)));
                TacticalPoseDebug.captureVanilla(self);
            }
            TacticalCrouchDebug.apply(self, crouchBlend, tsa.tacticalMovement$getCrouchMove());
            if (tsa.tacticalMovement$isHoldingSword() && state.swingAnimation > 0f) {
                // The crouch swing comes after the crouch pose, so the pose cannot overwrite it.
                TacticalCrouchDebug.applySwing(self, state.mainArm, state.swingAnimation);
            }
            return;
        }

        // The standing path is the only one that enables reapply.
        TacticalAnimations.reapplyEnabled = true;
        // swingAnimation here may already hold the smoothed value that the HEAD hook wrote for
        // swords.
        TacticalAnimations.apply(self, stance, tsa.tacticalMovement$isHoldingSword(),
                state.mainArm, state.swingAnimation, state.ageInTicks,
                tsa.tacticalMovement$getProneBlend(), move);
    }

    @Inject(method = "setupAnim", at = @At("TAIL"))
    private void tacticalMovement$customPose(AvatarRenderState state, CallbackInfo ci) {
        // Fake players skip all of these pose layers.
        if (FakePlayers.is(state)) return;
        // Automatic idle, locomotion and crouch/prone layers first, so the later layers win.
        FigureIdleStance.apply(state, (PlayerModel) (Object) this);
        MaleIdleStance.apply(state, (PlayerModel) (Object) this);
        FigureLocomotion.apply(state, (PlayerModel) (Object) this);
        MaleLocomotion.apply(state, (PlayerModel) (Object) this);
        FigureCrouchProne.apply(state, (PlayerModel) (Object) this);
        MaleCrouchProne.apply(state, (PlayerModel) (Object) this);
        // Custom poses keyed by entity id run after the automatic layers, so they override them.
        CustomPoses.applyModel(state.id, (PlayerModel) (Object) this);
        // Gun arm poses apply only when GunAnim reports a gun pose, and the sprint blend is passed
        // along.
        if (GunAnim.posed(state)) {
            GunAnim.applyModel(state, (PlayerModel) (Object) this,
                    ((TacticalRenderStateAccess) state).tacticalMovement$getSprintBlend());
        }
        // The drink and crack layers run whether or not the gun pose applied.
        GunAnim.applyDrink(state, (PlayerModel) (Object) this);
        GunAnim.applyCrack(state, (PlayerModel) (Object) this);
        // Explicit figure poses after the automatic layers above, so they override them.
        FigurePoses.apply(state, (PlayerModel) (Object) this);
        // Shake layer on top of everything above.
        ShakeAnim.apply(state, (PlayerModel) (Object) this);
        // The game-over scene's figures hide and pose their own parts over every layer above.
        GameOverCutscene.applyParts((PlayerModel) (Object) this, state.id);
        // Records the final layered pose, before the debug leg spread below.
        IdleTrace.record(state, (PlayerModel) (Object) this);
        // Debug: show spread legs even at neutral pose so both legs are visible.
        float spreadDeg = FigurePoses.debugSpreadDeg;
        // A negative debugSpreadDeg turns the spread off; 0 or more forces it over every layer
        // above.
        if (spreadDeg >= 0f) {
            PlayerModel pm = (PlayerModel) (Object) this;
            // Degrees to radians: 20 degrees gives about 0.349 rad. The right leg gets the
            // negative roll and the left the positive, so the legs spread apart.
            float r = spreadDeg * ((float) Math.PI / 180f);
            pm.rightLeg.zRot = -r;
            pm.leftLeg.zRot = r;
            // Both legs get a fixed -0.25 rad pitch, and any shins a fixed 0.1 rad bend.
            pm.rightLeg.xRot = -0.25f;
            pm.leftLeg.xRot = -0.25f;
            if (pm.rightLeg.hasChild("right_shin")) pm.rightLeg.getChild("right_shin").xRot = 0.1f;
            if (pm.leftLeg.hasChild("left_shin")) pm.leftLeg.getChild("left_shin").xRot = 0.1f;
        }
    }

    /**
     * Adds the downed offsets on top of the prone pose, scaled by the clamped blend. Blend 0
     * leaves the pose unchanged, and blend 0.5 adds half of each tuned value.
     */
    private void tacticalMovement$applyDownedPose(PlayerModel model, float blend) {
        float b = Math.clamp(blend, 0f, 1f);
        // Additive over the prone pose, scaled by the blend.
        model.rightArm.xRot += DownedTune.rightArm * b;
        // The right arm also rolls by a fixed 0.05 rad at full blend.
        model.rightArm.zRot -= 0.05f * b;
        model.leftArm.xRot += DownedTune.leftArm * b;
        // The right leg term is subtracted, while the arm terms are added.
        model.rightLeg.xRot -= DownedTune.rightLeg * b;
        // A zero shin tune skips the child lookup.
        if (DownedTune.rightShin != 0f
                && model.rightLeg.hasChild("right_shin")) {
            model.rightLeg.getChild("right_shin").xRot += DownedTune.rightShin * b;
        }
    }

    /**
     * For the local player, adds a share of the camera pitch to the head, scaled by the
     * tunable factor and offset and by the blend.
     */
    private void tacticalMovement$trackHeadPitch(AvatarRenderState state, PlayerModel model, float blend) {
        if (!((TacticalRenderStateAccess) state).tacticalMovement$isLocalPlayer()) return;
        // Clamps to 0..1 by hand, then exits early below 0.001 so a finished blend adds nothing.
        float b = blend < 0f ? 0f : (blend > 1f ? 1f : blend);
        if (b < 0.001f) return;
        var mc = Minecraft.getInstance();
        // Without a renderer or a level there is no camera pitch to read.
        if (mc.gameRenderer == null || mc.level == null) return;
        Camera cam = mc.gameRenderer.mainCamera();
        if (cam == null) return;
        float factor = TacticalPoseDebug.headPitchFactor;
        // Camera pitch is in degrees, so the sum is converted to radians. For example, pitch 30,
        // factor 0.5 and offset 0 give 15 degrees, about 0.26 rad at full blend.
        float add = cam.xRot() * factor + TacticalPoseDebug.headPitchOffset;
        model.head.xRot += add * ((float) Math.PI / 180f) * b;
    }

    /**
     * Prone sword swing: rolls the sword arm across the body over the swing, with an
     * optional pitch that peaks mid-swing.
     */
    private void tacticalMovement$applyProneSwordSwing(AvatarRenderState state, PlayerModel model) {
        float swing = Math.clamp(state.swingAnimation, 0f, 1f);
        ModelPart swordArm = model.getArm(state.mainArm);
        // side is +1 for the right arm and -1 for the left, so the roll mirrors across the body.
        int side = state.mainArm == HumanoidArm.RIGHT ? 1 : -1;
        // Goes from +1 at the start of the swing to -1 at its end.
        float tri = 1f - 2f * swing;
        float amp = TacticalPoseDebug.proneSwordSwingAmp;
        // With side 1, the roll is +amp at swing 0, 0 at swing 0.5 and -amp at swing 1.
        swordArm.zRot += side * amp * tri;
        float lift = TacticalPoseDebug.proneSwordSwingLift;
        if (lift != 0f) {
            // sin(swing·π) is 0 at both ends and 1 at swing 0.5, so the lift peaks mid-swing.
            swordArm.xRot -= lift * Mth.sin(swing * (float) Math.PI);
        }
    }

    /**
     * Standing sword swing: rolls the sword arm across the body, adds an optional thrust
     * that peaks mid-swing, then twists the sword arm.
     */
    private void tacticalMovement$applyStandingSwordSwing(AvatarRenderState state, PlayerModel model) {
        float swing = Math.clamp(state.swingAnimation, 0f, 1f);
        ModelPart swordArm = model.getArm(state.mainArm);
        int side = state.mainArm == HumanoidArm.RIGHT ? 1 : -1;
        float tri = 1f - 2f * swing; // +1 at the start of the swing, -1 at its end
        float amp = TacticalPoseDebug.standingSwordSwingAmp;
        swordArm.zRot += side * amp * tri;
        float thrust = TacticalPoseDebug.standingSwordSwingThrust;
        // Same mid-swing peak as the prone lift: the thrust is largest at swing 0.5.
        if (thrust != 0f) swordArm.xRot -= thrust * Mth.sin(swing * (float) Math.PI);
        // The twist is applied last, after the roll and the thrust.
        TacticalAnimations.applySwordTwist(
                model, state.mainArm, swing);
    }
}
