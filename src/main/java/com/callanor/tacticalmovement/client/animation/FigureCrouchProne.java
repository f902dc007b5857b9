/*
 * Adds stance-driven leg, hip and arm offsets to a player model that is already posed and has
 * separate shin parts. apply reads the stance and clamped blend weights from the render state's
 * tactical accessor. It then layers prone, crouch and sneak passes in that order, each scaled by
 * its own eased weight, by adding to the existing rotations and positions. The public floats are
 * the tuning amounts these passes multiply by their weights. Static scratch quaternions and
 * vectors carry results between the geometry helpers, so a helper's output in V must be read
 * before the next helper call overwrites it.
 */
package com.callanor.tacticalmovement.client.animation;

import com.callanor.tacticalmovement.client.cosmetics.FigurePose;
import com.callanor.tacticalmovement.client.cosmetics.physics.FigureKind;
import com.callanor.tacticalmovement.client.debug.TacticalCrouchDebug;
import com.callanor.tacticalmovement.client.debug.TacticalPoseDebug;
import com.callanor.tacticalmovement.movement.MovementStance;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class FigureCrouchProne {
    /**
     * Sneak tuning: thigh yaw toward the centre, backward body pitch and arm roll toward the body,
     * in radians at full weight.
     */
    public static float sneakKneeIn = 0.16F;
    public static float sneakHipBack = 0.1F;
    public static float sneakArmIn = 0.1F;

    /**
     * Crouch tuning: crouchKneeDrop is in model units and is scaled down toward crouchWalkDrop of
     * itself while moving; the others are radians or fractions.
     */
    public static float crouchKneeDrop = 2.2F;
    public static float crouchWalkDrop = 0.25F;
    public static float crouchKneeIn = 0.12F;
    public static float crouchFootOut = 0.8F;
    public static float crouchTilt = 0.05F;
    public static float crouchSway = 0.05F;
    public static float crouchArmIn = 0.18F;

    /**
     * Prone tuning: proneCrawlKeep is the fraction of the still-leg pose kept at full crawl
     * movement; the rest are radians.
     */
    public static float proneKneeOut = 0.4F;
    public static float proneKneeRoll = 1.0F;
    public static float proneKneeBend = 0.95F;
    public static float proneLegIn = 0.06F;
    public static float proneFootLift = 0.22F;
    public static float proneHipRoll = 0.1F;
    public static float proneCrawlRoll = 0.07F;
    public static float proneCrawlKeep = 0.2F;

    /**
     * Length of one leg segment in model units, used both for the shin tip in footY and as the
     * thigh and shin length in the crouch knee solve.
     */
    private static final float LEG = 6.0F;

    private static final Quaternionf Q = new Quaternionf();
    private static final Quaternionf Q2 = new Quaternionf();
    private static final Vector3f V = new Vector3f();
    private static final Vector3f E = new Vector3f();

    private FigureCrouchProne() {
    }

    public static void apply(AvatarRenderState state, PlayerModel model) {
        if (!(state instanceof TacticalRenderStateAccess t)) {
            return;
        }
        // Every pass reads the shin children, so models without both of them are left untouched.
        if ((state.id != FigurePose.ID && FigureKind.of(state).female()) && (!TacticalPoseDebug.enabled && !CustomPoses.isActive(state.id))
                && model.rightLeg.hasChild("right_shin") && model.leftLeg.hasChild("left_shin")) {
            if (!state.isPassenger && !state.isFallFlying && !state.isAutoSpinAttack && !(state.deathTime > 0.0F)) {
                MovementStance stance = t.tacticalMovement$getStance();
                if (stance != MovementStance.DOWNED && stance != MovementStance.DIVING) {
                    float pb = Math.clamp(t.tacticalMovement$getProneBlend(), 0.0F, 1.0F);
                    float cb = Math.clamp(t.tacticalMovement$getCrouchBlend(), 0.0F, 1.0F);
                    boolean armsFree = !GunAnim.posed(state);

                    // Prone weight is squared and fades out as the crouch blend rises while
                    // crouching; for example pb 0.8 with cb 0.5 gives 0.64 × 0.5 = 0.32.
                    float pw = pb * pb * (stance == MovementStance.CROUCHING ? 1.0F - cb : 1.0F);
                    if (pw > 0.001F) {
                        prone(state, model, pw, Math.clamp(t.tacticalMovement$getProneMove(), 0.0F, 1.0F));
                    }

                    if (cb > 0.001F && stance != MovementStance.PRONE && !state.isVisuallySwimming) {
                        // Smoothstep easing: cb 0.25 gives 0.0625 × 2.5 ≈ 0.156, and cb 0.5 gives
                        // 0.5.
                        float s = cb * cb * (3.0F - 2.0F * cb);
                        crouch(state, model, s, Math.clamp(t.tacticalMovement$getCrouchMove(), 0.0F, 1.0F), armsFree);
                    }

                    float sn = Math.clamp(t.tacticalMovement$getSneakBlend(), 0.0F, 1.0F);
                    // Sneak runs only when neither prone nor crouch contributes, so the three
                    // passes never stack with sneak.
                    if (stance == MovementStance.STANDING && sn > 0.001F && pb < 0.001F && cb < 0.001F
                            && !state.isVisuallySwimming && !state.isInWater) {
                        float s = sn * sn * (3.0F - 2.0F * sn);
                        sneak(state, model, s, armsFree);
                    }
                }
            }
        }
    }

    private static void sneak(AvatarRenderState state, PlayerModel m, float w, boolean armsFree) {
        ModelPart shinR = m.rightLeg.getChild("right_shin");
        ModelPart shinL = m.leftLeg.getChild("left_shin");

        // Model-space y grows downward, so the larger value is the lower foot, which is taken as
        // ground contact.
        float groundBefore = Math.max(footY(m.rightLeg, shinR), footY(m.leftLeg, shinL));

        float bx0 = m.body.xRot;
        // Measures the torso's bottom point before and after the backward pitch and moves both leg
        // pivots by the difference, so the legs stay attached to the tilted hip.
        hipPoint(m.body);
        float hy0 = V.y;
        float hz0 = V.z;
        m.body.xRot = bx0 + sneakHipBack * w;
        hipPoint(m.body);
        float dy = V.y - hy0;
        float dz = V.z - hz0;
        m.rightLeg.y += dy;
        m.leftLeg.y += dy;
        m.rightLeg.z += dz;
        m.leftLeg.z += dz;

        m.rightLeg.yRot -= sneakKneeIn * w;
        m.leftLeg.yRot += sneakKneeIn * w;

        if (armsFree && state.swingAnimation <= 0.0F && !state.isUsingItem) {
            if (state.rightArmPose == HumanoidModel.ArmPose.EMPTY) m.rightArm.zRot -= sneakArmIn * w;
            if (state.leftArmPose == HumanoidModel.ArmPose.EMPTY) m.leftArm.zRot += sneakArmIn * w;
        }

        // A positive drop means the foot rose, and lowering the whole figure by that amount puts
        // it back on the ground; shifts of 2 units or more are ignored.
        float drop = groundBefore - Math.max(footY(m.rightLeg, shinR), footY(m.leftLeg, shinL));
        if (drop != 0.0F && Math.abs(drop) < 2.0F) {
            lower(m, drop);
        }
    }

    private static void crouch(AvatarRenderState state, PlayerModel m, float w, float move, boolean armsFree) {
        ModelPart shinR = m.rightLeg.getChild("right_shin");
        ModelPart shinL = m.leftLeg.getChild("left_shin");

        boolean rightMain = state.mainArm != HumanoidArm.LEFT;
        ModelPart lowLeg = rightMain ? m.rightLeg : m.leftLeg;
        ModelPart lowShin = rightMain ? shinR : shinL;
        // The offhand side sign drives the standing tilt; with a right main arm it is -1, giving
        // tilt -0.05 and body roll +0.05 at full weight.
        int lowSide = rightMain ? -1 : 1;

        // Knee drop shrinks with movement; at w 1 it is 2.2 units standing still and 2.2 × 0.25 =
        // 0.55 at full movement.
        float drop = crouchKneeDrop * w * (1.0F - (1.0F - crouchWalkDrop) * move);
        if (drop > 0.01F) {
            // Lower the knee of the main-side leg by `drop` while keeping the foot height unchanged.
            float a0 = -lowLeg.xRot;
            float k0 = lowShin.xRot;
            // Vertical foot distance in LEG units, as the sum of the thigh and shin cosines; the
            // solve keeps this sum while raising the thigh cosine by drop / LEG.
            float foot = Mth.cos(a0) + Mth.cos(a0 - k0);
            // Example: a0 0.5 and k0 1.0 give foot ≈ 1.755; drop 0.6 gives cos a ≈ 0.978, so a ≈
            // 0.21, b ≈ -0.68 and bend ≈ 0.89. Clamping keeps acos in its domain.
            float a = (float) Math.acos(Math.clamp(Mth.cos(a0) + drop / LEG, -1.0F, 1.0F));
            float b = -(float) Math.acos(Math.clamp(foot - Mth.cos(a), -1.0F, 1.0F));
            float bend = a - b;
            // Skip NaN results.
            if (bend == bend && a == a) {
                lowLeg.xRot = -a;
                lowShin.xRot = bend;
            }
        }

        float in = crouchKneeIn * w;
        m.rightLeg.yRot -= in;
        m.leftLeg.yRot += in;
        // Shins turn the same way as their thighs by crouchFootOut of that angle, so 0.12 on the
        // thigh gives 0.096 on the shin at full weight.
        shinR.yRot -= in * crouchFootOut;
        shinL.yRot += in * crouchFootOut;

        // Wall-clock sway scaled by movement; when standing still only the static offhand tilt
        // remains.
        float stroke = (float) Math.sin(System.nanoTime() / 1e9D * TacticalCrouchDebug.walkSpeed) * move;
        float tilt = (crouchTilt * lowSide * (1.0F - move) + crouchSway * stroke) * w;
        float a = -tilt;
        float ca = Mth.cos(a);
        float sa = Mth.sin(a);
        // Rotating the leg pivots about the body pivot by the same angle added to body.zRot keeps
        // the hips attached to the rolled torso.
        hipFollow(m.rightLeg, m.body, ca, sa);
        hipFollow(m.leftLeg, m.body, ca, sa);
        m.body.zRot += a;

        if (armsFree && state.swingAnimation <= 0.0F && !state.isUsingItem) {
            if (state.rightArmPose == HumanoidModel.ArmPose.EMPTY) m.rightArm.zRot -= crouchArmIn * w;
            if (state.leftArmPose == HumanoidModel.ArmPose.EMPTY) m.leftArm.zRot += crouchArmIn * w;
        }
    }

    private static void prone(AvatarRenderState state, PlayerModel m, float w, float move) {
        ModelPart shinR = m.rightLeg.getChild("right_shin");
        ModelPart shinL = m.leftLeg.getChild("left_shin");

        // At full movement only proneCrawlKeep (20%) of the still pose remains, giving 0.2w.
        float still = w * (1.0F - (1.0F - proneCrawlKeep) * move);
        if (still > 0.001F) {
            m.rightLeg.yRot -= proneKneeOut * still;
            rollLeg(m.rightLeg, proneKneeRoll * still);
            shinR.xRot += proneKneeBend * still;
            m.leftLeg.yRot -= proneLegIn * still;
            shinL.xRot += proneFootLift * still;
        }

        float clk = TacticalPoseDebug.clock() * TacticalPoseDebug.moveSpeed;
        // Example at rest with w 1: roll 0.1, so the right leg rises by 1.9 × sin 0.1 + 0.4 ≈ 0.59
        // and the left sinks by about 0.19.
        float roll = (proneHipRoll * (1.0F - move) + proneCrawlRoll * Mth.sin(clk) * move) * w;
        m.body.zRot += roll;
        m.rightLeg.y -= 1.9F * Mth.sin(roll) + 0.4F * still;
        m.leftLeg.y += 1.9F * Mth.sin(roll);
    }

    private static void rollLeg(ModelPart p, float roll) {
        // Post-multiplying by a Y rotation turns the leg about its own long axis rather than the
        // world axis; the old angles are kept if the Euler extraction gives NaN.
        Q.rotationZYX(p.zRot, p.yRot, p.xRot);
        Q2.rotationY(roll);
        Q.mul(Q2);
        Q.getEulerAnglesZYX(E);
        if (E.x == E.x && E.y == E.y && E.z == E.z) {
            p.xRot = E.x;
            p.yRot = E.y;
            p.zRot = E.z;
        }
    }

    /**
     * Leaves in V the point 12 units along the body's local Y axis from its pivot, which serves as
     * the hip reference.
     */
    private static void hipPoint(ModelPart body) {
        Q.rotationZYX(body.zRot, body.yRot, body.xRot);
        V.set(0.0F, 12.0F, 0.0F);
        Q.transform(V);
        V.add(body.x, body.y, body.z);
    }

    /**
     * Shin tip at LEG along the shin, offset by the shin pivot and then rotated by the thigh; only
     * the y part is returned, relative to the thigh's pivot height.
     */
    private static float footY(ModelPart leg, ModelPart shin) {
        Q.rotationZYX(shin.zRot, shin.yRot, shin.xRot);
        V.set(0.0F, LEG, 0.0F);
        Q.transform(V);
        V.add(shin.x, shin.y, shin.z);
        Q.rotationZYX(leg.zRot, leg.yRot, leg.xRot);
        Q.transform(V);
        return leg.y + V.y;
    }

    /**
     * Moves every main part by the same amount so the pose keeps its shape while the figure shifts
     * vertically.
     */
    private static void lower(PlayerModel m, float d) {
        m.body.y += d;
        m.head.y += d;
        m.rightArm.y += d;
        m.leftArm.y += d;
        m.rightLeg.y += d;
        m.leftLeg.y += d;
    }

    /**
     * Standard 2D rotation of the leg pivot offset in the x-y plane about the body pivot, using
     * the given cosine and sine.
     */
    private static void hipFollow(ModelPart leg, ModelPart body, float ca, float sa) {
        float rx = leg.x - body.x;
        float ry = leg.y - body.y;
        leg.x = body.x + rx * ca - ry * sa;
        leg.y = body.y + rx * sa + ry * ca;
    }
}
