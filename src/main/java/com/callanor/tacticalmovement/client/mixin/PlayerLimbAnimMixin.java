/*
 * Adds extra rotation to the split forearm and shin child parts of PlayerModel after vanilla
 * setupAnim, driven by stance, blend and motion values read through TacticalRenderStateAccess. It
 * first syncs forearm sleeve visibility with the vanilla sleeves. It then skips fake players,
 * models without the child parts and figure states, and applies a crawl, get-up or standing-walk
 * layer, with sword and gun variants for walking. Most layers add to the rotations vanilla left,
 * so this hook must run at the tail of setupAnim.
 */
package com.callanor.tacticalmovement.client.mixin;

import com.callanor.tacticalmovement.client.animation.FigureLocomotion;
import com.callanor.tacticalmovement.client.animation.GunAnim;
import com.callanor.tacticalmovement.client.animation.TacticalRenderStateAccess;
import com.callanor.tacticalmovement.client.cosmetics.FigurePose;
import com.callanor.tacticalmovement.client.debug.TacticalPoseDebug;
import com.callanor.tacticalmovement.client.npc.FakePlayers;
import com.callanor.tacticalmovement.movement.MovementStance;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs after the vanilla PlayerModel.setupAnim and bends the forearm and shin parts
 * according to the tactical stance: crawl motion while prone, a get-up bend while
 * leaving prone, and knee/elbow motion while standing.
 */
@Mixin(value = PlayerModel.class, priority = 1500)
public abstract class PlayerLimbAnimMixin {
    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;)V", at = @At("TAIL"))
    private void tacticalMovement$limbs(AvatarRenderState state, CallbackInfo ci) {
        final PlayerModel model = (PlayerModel) (Object) this;
        // Each lookup yields null when the limb has no child of that name, and the checks below
        // rely on that.
        final ModelPart foreR = child(model.rightArm, "right_forearm");
        final ModelPart foreL = child(model.leftArm, "left_forearm");
        final ModelPart shinR = child(model.rightLeg, "right_shin");
        final ModelPart shinL = child(model.leftLeg, "left_shin");

        // Sleeve visibility is synced before any early return, so it follows the vanilla sleeve
        // toggles for fake players and figures too.
        if (foreR != null && foreR.hasChild("right_forearm_sleeve")) {
            foreR.getChild("right_forearm_sleeve").visible = model.rightSleeve.visible;
        }
        if (foreL != null && foreL.hasChild("left_forearm_sleeve")) {
            foreL.getChild("left_forearm_sleeve").visible = model.leftSleeve.visible;
        }

        // States without the tactical accessors, and fake player states, keep only the vanilla
        // pose.
        if (!(state instanceof TacticalRenderStateAccess t) || FakePlayers.is(state)) {
            return;
        }
        // Models without the split limb parts are left as they are.
        if (foreR == null || foreL == null || shinR == null || shinL == null) {
            return;
        }

        // Figure render states get their own pose.
        if (state.id == FigurePose.ID) {
            FigurePose.apply(model, foreR, foreL, shinR, shinL);
            return;
        }

        final MovementStance stance = t.tacticalMovement$getStance();
        // The blend is clamped to 0..1 here so the square taken below stays in range.
        final float proneBlend = Math.clamp(t.tacticalMovement$getProneBlend(), 0.0F, 1.0F);

        // Crawl: forearms and shins move with the crawl clock, scaled by prone movement.
        if (stance == MovementStance.PRONE && proneBlend > 0.001F) {
            final boolean holdingSword = t.tacticalMovement$isHoldingSword();
            final float crawl = Math.clamp(t.tacticalMovement$getProneMove(), 0.0F, 1.0F);
            final float wiggle = TacticalPoseDebug.clock() * TacticalPoseDebug.moveSpeed;
            // stroke swings between -crawl and +crawl, so a prone player who is not moving (crawl 0)
            // gets no crawl beat, only the small idle term.
            final float stroke = Mth.sin(wiggle) * crawl;
            final float idle = Mth.sin(state.ageInTicks * 0.09F) * 0.04F;
            // Squaring eases the bend in: at a prone blend of 0.5, only a quarter of the bend
            // applies.
            final float bend = proneBlend * proneBlend;
            // The main arm bends less while a sword is held.
            final float swordKeep = holdingSword ? 0.45F : 1.0F;
            // Example: with stroke 1, idle 0, right main arm and a sword held, the right arm gets
            // (0.75 + 0.5) × 0.45 = 0.5625 and the left gets 0.25.
            final float armBeatR = (0.75F + 0.50F * stroke + idle) * (state.mainArm == HumanoidArm.RIGHT ? swordKeep : 1.0F);
            final float armBeatL = (0.75F - 0.50F * stroke + idle) * (state.mainArm == HumanoidArm.LEFT ? swordKeep : 1.0F);
            foreR.xRot -= bend * armBeatR;
            foreL.xRot -= bend * armBeatL;
            // Each shin lifts only on its own half of the crawl cycle, the right on positive stroke
            // and the left on negative, over a 0.12 base bend.
            shinR.xRot += bend * (0.12F + 0.90F * Math.max(0.0F, stroke));
            shinL.xRot += bend * (0.12F + 0.90F * Math.max(0.0F, -stroke));
            // Returning here keeps the get-up and walk layers below from also running while
            // crawling.
            return;
        }

        // Getting up from prone: bend elbows and knees while the prone blend fades out.
        if ((stance == MovementStance.STANDING || stance == MovementStance.CROUCHING)
                && proneBlend > 0.001F && proneBlend < 0.999F) {
            final float upright = 1.0F - proneBlend;
            // elbow peaks at upright 0.3, where the sine argument is pi/2. It is back to zero at
            // upright 0.6 and stays there, because the clamp then holds the argument at pi.
            final float elbow = Mth.sin(Math.clamp(upright / 0.6F, 0.0F, 1.0F) * Mth.PI);
            foreR.xRot -= elbow;
            foreL.xRot -= elbow;
            // The knee bend peaks at 1.1 halfway out of prone (upright 0.5), and the left shin
            // gets 35% of it.
            final float knee = Mth.sin(upright * Mth.PI) * 1.1F;
            shinR.xRot += knee;
            shinL.xRot += knee * 0.35F;
            // At a prone blend of 0.33 or less, control falls through. The standing weight of 1
            // minus three times the blend is then just above zero, so the walk layer fades in over
            // the end of the get-up.
            if (proneBlend > 0.33F) {
                return;
            }
        }

        // 0..1 weight of the standing motion, fading out as crouch or prone blends in.
        final float upright = 1.0F - Math.clamp(Math.max(
                t.tacticalMovement$getCrouchBlend(),
                t.tacticalMovement$getProneBlend()) * 3.0F,
                0.0F,
                1.0F);

        // Only a standing player on foot gets the walk layer; riding, elytra flight and swimming
        // keep the vanilla limbs.
        if (stance != MovementStance.STANDING
                || upright <= 0.0F
                || state.isPassenger
                || state.isFallFlying
                || state.swimAmount > 0.01F) {
            return;
        }

        // 0.6662 is the same phase factor vanilla humanoid limb swing uses, which keeps knee and
        // elbow motion in step with the leg swing.
        final float pos = state.walkAnimationPos * 0.6662F;
        final float amount = Math.clamp(state.walkAnimationSpeed, 0.0F, 1.0F);
        final float sprint = t.tacticalMovement$getSprintBlend();
        final float s = Mth.sin(pos);
        final float c = Mth.cos(pos);
        final float breathe = Mth.sin(state.ageInTicks * 0.09F) * 0.030F;

        // Knee bend follows the walk swing, stronger while sprinting.
        final float shinK = FigureLocomotion.kneeScale(state, sprint);
        // Example: with amount 1 and sprint 1, knee is 1.8 times the kneeScale factor; walking
        // without sprint gives half that.
        final float knee = (0.90F * amount + 0.90F * sprint * amount) * shinK;
        // The 0.06 base keeps a slight bend when still. Each shin adds the knee term only on its
        // forward half of the swing, the right on positive sine and the left on negative.
        final float kR = upright * (0.06F + Math.max(0.0F, s) * knee);
        final float kL = upright * (0.06F + Math.max(0.0F, -s) * knee);
        shinR.xRot += kR;
        shinL.xRot += kL;

        // Elbows: relaxed bend plus walk flex, blending to a running carry while sprinting.
        final float relax = 0.18F + breathe;
        final float flexR = Math.max(0.0F, -c) * 0.45F * amount;
        final float flexL = Math.max(0.0F, c) * 0.45F * amount;
        // With sprint 0 the carry is the relaxed walk value. With sprint 1 it is a 1.15 bend
        // swinging by 0.25 in opposite phase on each arm.
        float carryR = Mth.lerp(sprint, relax + flexR, 1.15F + 0.25F * c);
        float carryL = Mth.lerp(sprint, relax + flexL, 1.15F - 0.25F * c);

        // Sword arm: keep a ready bend that straightens during the swing.
        if (t.tacticalMovement$isHoldingSword()) {
            // slash rises from 0 to 1 at mid-swing and falls back to 0, so ready moves from 0.55
            // down to 0.1 and back.
            final float slash = Mth.sin(Math.clamp(state.swingAnimation, 0.0F, 1.0F) * Mth.PI);
            final float ready = Mth.lerp(slash, 0.55F, 0.1F);
            if (state.mainArm == HumanoidArm.RIGHT) {
                // The max keeps the arm bent at least as far as ready. At mid-swing the product is
                // 0 and the result is 0.1; at rest the result is at least 0.55.
                carryR = Math.max(Mth.lerp(sprint, carryR, ready) * (1.0F - slash), ready);
            } else {
                carryL = Math.max(Mth.lerp(sprint, carryL, ready) * (1.0F - slash), ready);
            }
        }

        // Gun pose: fixed forearm angles.
        if (GunAnim.posed(state)) {
            // These are absolute angles that overwrite the rotation from vanilla and the layers
            // above on both forearms. The shin bend already added still applies.
            foreR.xRot = -0.12F;
            foreR.zRot = 0.0F;
            foreR.yRot = 0.0F;
            foreL.xRot = -0.25F;
            foreL.zRot = 0.0F;
            foreL.yRot = 0.0F;
            return;
        }
        // Subtracting from xRot bends the forearm by the chosen carry, weighted by the standing
        // factor.
        foreR.xRot -= upright * carryR;
        foreL.xRot -= upright * carryL;
    }

    /**
     * Returns null instead of failing when the part lacks the child, so callers can detect models
     * without split limbs.
     */
    private static ModelPart child(final ModelPart parent, final String name) {
        return parent.hasChild(name) ? parent.getChild(name) : null;
    }
}
