/*
 * Takes over parts of the first-person hands renderer. submitPlayerHand is bracketed so that
 * FirstPersonFigureArm.state holds the avatar render state only while that call runs. Two HEAD
 * callbacks on submitArmWithItem can replace the vanilla arm-and-item draw. One handles gun crack,
 * drink and gun poses. The other handles melee items and builds a full sword pose by stacking
 * sway, crawl, crouch, inspect and slash transforms on one pose level. Both draw arms through the
 * shadowed submitPlayerArm and cancel vanilla once they have drawn.
 */
package com.callanor.tacticalmovement.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.callanor.tacticalmovement.TacticalItems;
import com.callanor.tacticalmovement.client.animation.FpCrawl;
import com.callanor.tacticalmovement.client.animation.FpRigAnim;
import com.callanor.tacticalmovement.client.animation.FpStanceAnim;
import com.callanor.tacticalmovement.client.animation.GunAnim;
import com.callanor.tacticalmovement.client.animation.GunFirstPerson;
import com.callanor.tacticalmovement.client.animation.SmoothSwing;
import com.callanor.tacticalmovement.client.animation.SwordInspect;
import com.callanor.tacticalmovement.client.animation.SwordSway;
import com.callanor.tacticalmovement.client.cutscene.body.FirstPersonFigureArm;
import com.callanor.tacticalmovement.client.cutscene.body.PlayerRig;
import com.callanor.tacticalmovement.client.debug.TacticalPoseDebug;
import com.callanor.tacticalmovement.movement.MovementStance;
import com.callanor.tacticalmovement.movement.MovementStateAccess;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Routes the first-person arm: exposes the avatar state to {@link FirstPersonFigureArm} while the player
 * hand is submitted, and draws guns and melee weapons with their own first-person poses.
 */
@Mixin(FirstPersonHandsAndItemsRenderer.class)
public abstract class FirstPersonHandsRendererMixin {

    /**
     * This shadow is the vanilla single-arm draw. Every arm drawn in this mixin goes through it
     * with attack fixed at 0, so the custom pose alone sets where the arm sits.
     */
    @Shadow
    protected abstract void submitPlayerArm(PoseStack poseStack, SubmitNodeCollector submitNodeCollector, int light, float inverseArmHeight, float attack, InteractionHand interactionHand, HumanoidArm humanoidArm, PlayerRenderState playerRenderState);

    @Inject(method = "submitPlayerHand", at = @At("HEAD"))
    private void tacticalMovement$figureArmState(PoseStack poseStack, SubmitNodeCollector submitNodeCollector, int light, HumanoidArm humanoidArm, PlayerRenderState playerRenderState, CallbackInfo ci) {
        // The state is published as a static so code reached inside submitPlayerHand can read it
        // without it being passed down.
        FirstPersonFigureArm.state = playerRenderState.avatarRenderState;
    }

    @Inject(method = "submitPlayerHand", at = @At("RETURN"))
    private void tacticalMovement$figureArmStateEnd(PoseStack poseStack, SubmitNodeCollector submitNodeCollector, int light, HumanoidArm humanoidArm, PlayerRenderState playerRenderState, CallbackInfo ci) {
        // The state is cleared on return so it does not outlive the hand draw.
        FirstPersonFigureArm.state = null;
    }

    /**
     * This is the gun handler. Cases are tried in order: crack, then drink, then the plain gun
     * pose. Each arm draw is passed as a lambda, so GunFirstPerson can place the pose stack and
     * then call back into submitPlayerArm with whichever arm it picks.
     */
    @Inject(method = "submitArmWithItem", at = @At("HEAD"), cancellable = true)
    private void tacticalMovement$gun(PlayerRenderState playerRenderState, FirstPersonHandsAndItemsRenderState firstPersonHandsAndItemsRenderState, float partialTicks, float xRot, InteractionHand interactionHand, float attack, ItemStack itemStack, float inverseArmHeight, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, int lightCoords, CallbackInfo ci) {
        // A non-negative crack value for the local player's id counts as a running crack
        // animation. The pose is drawn once, on the main-hand call, but vanilla is cancelled for
        // both hands, so the off-hand item is hidden while it runs.
        if (Minecraft.getInstance().player != null && GunAnim.crack(Minecraft.getInstance().player.getId()) >= 0.0F) {
            if (interactionHand == InteractionHand.MAIN_HAND)
                GunFirstPerson.renderCrack(playerRenderState, poseStack, submitNodeCollector, lightCoords, (ps, arm) -> submitPlayerArm(ps, submitNodeCollector, lightCoords, inverseArmHeight, 0.0F, interactionHand, arm, playerRenderState));
            ci.cancel();
            return;
        }
        // Drinking follows the same shape. The held stack is passed on so the drink pose can draw
        // it.
        if (Minecraft.getInstance().player != null && GunAnim.drink(Minecraft.getInstance().player.getId()) >= 0.0F) {
            if (interactionHand == InteractionHand.MAIN_HAND)
                GunFirstPerson.renderDrink(playerRenderState, itemStack, poseStack, submitNodeCollector, lightCoords, (ps, arm) -> submitPlayerArm(ps, submitNodeCollector, lightCoords, inverseArmHeight, 0.0F, interactionHand, arm, playerRenderState));
            ci.cancel();
            return;
        }
        // Otherwise only a main-hand call made while not scoping is offered to
        // GunFirstPerson.render. Vanilla is cancelled only when that returns true, so items it
        // declines fall through to vanilla.
        if (interactionHand == InteractionHand.MAIN_HAND && !firstPersonHandsAndItemsRenderState.isScoping
                && GunFirstPerson.render(playerRenderState, itemStack, poseStack, submitNodeCollector, lightCoords, (ps, arm) -> submitPlayerArm(ps, submitNodeCollector, lightCoords, inverseArmHeight, 0.0F, interactionHand, arm, playerRenderState)))
            ci.cancel();
    }

    /**
     * This is the melee handler. For a melee item in the main hand, it stacks every motion layer
     * on one pushed pose, draws the arm and the item itself, and then cancels vanilla.
     */
    @Inject(method = "submitArmWithItem", at = @At("HEAD"), cancellable = true)
    private void tacticalMovement$tacticalSword(PlayerRenderState playerRenderState, FirstPersonHandsAndItemsRenderState firstPersonHandsAndItemsRenderState, float partialTicks, float xRot, InteractionHand interactionHand, float attack, ItemStack itemStack, float inverseArmHeight, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, int lightCoords, CallbackInfo ci) {
        // Resets the first-person elbow bend to its rest value on every call.
        PlayerRig.fpElbow = 0.22F;
        // Any other hand or item, scoping, a missing avatar state or no local player returns
        // before the pose stack is touched. Vanilla then draws, with fpElbow already reset.
        if (interactionHand != InteractionHand.MAIN_HAND || !itemStack.is(TacticalItems.MELEE)
                || firstPersonHandsAndItemsRenderState.isScoping || playerRenderState.avatarRenderState == null
                || Minecraft.getInstance().player == null) return;
        HumanoidArm mainArm = Minecraft.getInstance().player.getMainArm();
        // side is +1 for a right main arm and -1 for a left one. It mirrors every sideways offset,
        // yaw and roll below.
        int side = mainArm == HumanoidArm.RIGHT ? 1 : -1;
        // Smoothed swing progress.
        float p = SmoothSwing.of(-2147483641, Math.clamp(attack, 0.0F, 1.0F));
        // envelope: 0 at the ends of the swing, 1 across the middle, eased with smoothstep
        float t = Math.clamp(Mth.sin(p * (float) Math.PI) * 3f, 0f, 1f);
        // Worked through: p=0.05 gives t=3*sin(0.157)≈0.47 and env≈0.45. From p≈0.11 to p≈0.89,
        // sin(p*π) stays at or above 1/3, so t clamps to 1 and env is 1.
        float env = t * t * (3 - 2 * t);
        // mirrored and enveloped: leans one way in the first half of the swing and back through zero in the second
        float u = (1f - 2f * p) * env;
        // push peaks at 1 mid-swing, where u is 0. u is +0.5 at p=0.25 and -0.5 at p=0.75, so the
        // sideways slash terms cross over while the forward reach peaks in the middle.
        float push = Mth.sin(p * (float) Math.PI);
        // Movement sway, faded out during the slash.
        SwordSway.update();
        FpRigAnim.update();
        // The (1-env) factor hands motion over to the slash. At env=1 both sprint and walk are 0,
        // so the swing plays without sway.
        float sprint = FpRigAnim.sprint() * (1f - env);
        float walk = SwordSway.speed() * (1f - env);
        // The cast requires the local player to implement MovementStateAccess.
        MovementStance fpStance = ((MovementStateAccess) Minecraft.getInstance().player).tacticalMovement$getStance();
        // The update runs before applyArm, elbow and showOffHand read crawl state below.
        FpCrawl.update();
        // walking sway only while standing
        if (fpStance == MovementStance.PRONE) walk = 0f;
        else if (fpStance == MovementStance.STANDING)
            walk *= 0.45f * (1f - sprint);
        else walk = 0f;
        // With sprint 0 and a sway speed of 1, standing gives walk=0.45. Roll and reach use sine
        // and cosine of the same gait phase, so the roll peaks where the reach crosses zero.
        float walkRoll = side * TacticalPoseDebug.fpWalkRoll * Mth.sin(SwordSway.phase()) * walk;
        // forward/back reach of the walk cycle
        float walkReach = -TacticalPoseDebug.fpWalkReach * Mth.cos(SwordSway.phase()) * walk;
        // All main-arm and sword transforms share this one level, which is popped after the item
        // is submitted.
        poseStack.pushPose();
        // The crawl offset goes on first, so every later transform is applied inside it.
        FpCrawl.applyArm(poseStack, side, true, env);
        float ph = SwordSway.phase();
        // sprinting sways, dips and rolls the whole arm
        if (sprint > 0.001F) {
            float sway = Mth.sin(ph);
            // The dip uses |cos|, so it bottoms out twice per sway cycle. At sprint 1 the arm
            // drops up to 0.025 on top of the fixed 0.04.
            float dip = Math.abs(Mth.cos(ph)) * 0.025F * sprint;
            poseStack.translate(side * 0.02F * sprint - sway * 0.07F * sprint, -0.04F * sprint - dip, 0.0F);
            poseStack.rotateDegrees(Axis.YP, -sway * 11.0F * sprint);
            poseStack.rotateDegrees(Axis.ZP, side * Mth.cos(ph) * 4.0F * sprint);
        }
        // The gait and a slow idle wobble bend the elbow.
        PlayerRig.fpElbow = 0.22F + Mth.sin(ph) * 0.08F * walk + Mth.sin(Minecraft.getInstance().player.tickCount * 0.09F) * 0.02F;
        // At walk 0.45 the gait term adds up to ±0.036 and the idle term ±0.02 to the 0.22 rest.
        // FpCrawl then adjusts the result using the envelope.
        PlayerRig.fpElbow = FpCrawl.elbow(PlayerRig.fpElbow, true, env);
        // The crouch and inspect transforms sit between the sprint layer and the slash yaw, so the
        // slash turns the arm as already posed.
        FpStanceAnim.applyCrouchSwordArm(poseStack, side);
        SwordInspect.applyArm(poseStack, side);
        poseStack.rotateDegrees(Axis.YP, -side * TacticalPoseDebug.fpSlashYaw * u);
        // fpArm* are tunable offsets on top of the base arm position; the slash offsets ride on top.
        poseStack.translate(side * (-0.46f + TacticalPoseDebug.fpArmX + TacticalPoseDebug.fpSlashX * u), 0.16f + TacticalPoseDebug.fpArmY + TacticalPoseDebug.fpSlashLift * env, 0.10f + TacticalPoseDebug.fpArmZ + TacticalPoseDebug.fpSlashForward * push + walkReach);
        poseStack.rotateDegrees(Axis.XP, -12.0f + TacticalPoseDebug.fpArmXR);
        poseStack.rotateDegrees(Axis.YP, side * (-12.0f + TacticalPoseDebug.fpArmYR));
        // walkRoll is added outside the side factor because it already carries side.
        poseStack.rotateDegrees(Axis.ZP, side * (42.0f + TacticalPoseDebug.fpArmZR) + walkRoll);
        // The arm is drawn first. translateToHand then moves the stack to the posed hand, so the
        // sword follows the arm built above.
        submitPlayerArm(poseStack, submitNodeCollector, lightCoords, inverseArmHeight, 0.0F, InteractionHand.MAIN_HAND, mainArm, playerRenderState);
        AvatarRenderer<?> avatarRenderer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(playerRenderState.avatarRenderState);
        // The cast assumes the avatar renderer's model is a PlayerModel, which is needed to reach
        // translateToHand.
        PlayerModel playerModel = avatarRenderer.getModel();
        playerModel.translateToHand(playerRenderState.avatarRenderState, mainArm, poseStack);
        // Item transform relative to the hand, then the tunable sword offsets.
        poseStack.rotateDegrees(Axis.XP, -90.0F);
        poseStack.rotateDegrees(Axis.YP, 180.0F);
        // This is the fixed item-to-hand offset, with only its x term mirrored by side.
        poseStack.translate(side / 16.0f, 0.125f, -0.625f);
        poseStack.translate(side * TacticalPoseDebug.fpSwordX, TacticalPoseDebug.fpSwordY, TacticalPoseDebug.fpSwordZ);
        poseStack.rotateDegrees(Axis.YP, side * TacticalPoseDebug.fpSwordYaw);
        poseStack.rotateDegrees(Axis.XP, TacticalPoseDebug.fpSwordPitch);
        // the slash roll rides the envelope too
        poseStack.rotateDegrees(Axis.ZP, side * (TacticalPoseDebug.fpSwordRoll + TacticalPoseDebug.fpSlashRoll * u));
        // slide along the diagonal of the item plane
        poseStack.translate(TacticalPoseDebug.fpSwordSlide * 0.7071f, TacticalPoseDebug.fpSwordSlide * 0.7071f, 0);
        // The item is drawn from the main-hand render state vanilla prepared, with no overlay.
        firstPersonHandsAndItemsRenderState.mainHandRenderState.submit(poseStack, submitNodeCollector, lightCoords, OverlayTexture.NO_OVERLAY, 0);
        poseStack.popPose();
        // empty off hand while crawling, unless the inspect already moves it
        if (FpCrawl.showOffHand() && SwordInspect.offWeight() <= 0.001F && Minecraft.getInstance().player.getOffhandItem().isEmpty()) {
            int o = -side; // the off hand's own side
            // The crawl off arm reuses the base arm offsets mirrored by o, without slash, walk or
            // sprint terms, and with env 0.
            poseStack.pushPose();
            FpCrawl.applyArm(poseStack, o, false, 0F);
            poseStack.translate(o * (-0.46f + TacticalPoseDebug.fpArmX), 0.16f + TacticalPoseDebug.fpArmY, 0.10f + TacticalPoseDebug.fpArmZ);
            poseStack.rotateDegrees(Axis.XP, -12.0f + TacticalPoseDebug.fpArmXR);
            poseStack.rotateDegrees(Axis.YP, o * (-12.0f + TacticalPoseDebug.fpArmYR));
            poseStack.rotateDegrees(Axis.ZP, o * (42.0f + TacticalPoseDebug.fpArmZR));
            // fpElbow is set for this draw only and restored to rest right after it.
            PlayerRig.fpElbow = FpCrawl.elbow(0.22F, false, 0F);
            submitPlayerArm(poseStack, submitNodeCollector, lightCoords, inverseArmHeight, 0.0F, InteractionHand.OFF_HAND, mainArm.getOpposite(), playerRenderState);
            poseStack.popPose();
            PlayerRig.fpElbow = 0.22F;
        }
        // The off-hand part of the sword inspect, eased in by offWeight().
        if (SwordInspect.offWeight() > 0.001F) {
            // The off arm is drawn whenever offWeight is above 0.001, the same threshold that
            // skips the crawl off hand above, so at most one off arm is drawn.
            poseStack.pushPose();
            SwordInspect.applyOffArm(poseStack, side);
            submitPlayerArm(poseStack, submitNodeCollector, lightCoords, inverseArmHeight, 0.0F, InteractionHand.OFF_HAND, mainArm.getOpposite(), playerRenderState);
            poseStack.popPose();
        }
        // The arm, the item and any off arm have all been drawn here, so vanilla's draw for this
        // hand is skipped.
        ci.cancel();
    }

}
