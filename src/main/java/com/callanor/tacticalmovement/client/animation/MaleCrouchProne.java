/*
 * Bends the lower body of male player models that have split shin parts into prone, crouch and
 * sneak poses, layered on the pose the model already holds. apply reads stance and blend weights
 * from the render state, eases them, and runs prone, then crouch, then sneak, each under its own
 * conditions. The crouch and sneak routines first record each foot's position, then move hips and
 * torso, then call plant, which reruns two-bone leg IK so the feet land back on (or forward of)
 * the recorded spots. All helpers share static scratch quaternions, vectors and IK outputs, so
 * each result is read before the next helper call and calls must not overlap across threads.
 */
package com.callanor.tacticalmovement.client.animation;

import com.callanor.tacticalmovement.client.cosmetics.FigurePose;
import com.callanor.tacticalmovement.client.cosmetics.physics.FigureKind;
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

/** Lower-body crawl, kneel and sneak rig for male player figures. */
public final class MaleCrouchProne {
    /**
     * Public mutable tuning values, each scaled by its stance weight before use; this row covers
     * sneak pelvis drop, foot advance, leg spread, torso straightening, shoulder shift and idle
     * arm offsets.
     */
    public static float sneakDrop = 1.1F, sneakFootFwd = 0.9F, sneakWide = 0.07F, sneakStraight = 0.07F, sneakShoulderFwd = 0.6F, sneakShoulderDown = 0.25F, sneakArmOut = 0.08F, sneakArmFwd = 0.12F;
    /**
     * Crouch sink and knee drop, each paired with the fraction kept while moving, plus knee and
     * foot splay.
     */
    public static float crouchSink = 1.0F, crouchWalkSink = 0.5F, crouchKneeOut = 0.16F, crouchFootOut = 0.09F, crouchKneeDrop = 2.4F, crouchWalkDrop = 0.25F;
    public static float crouchArmRest = 0.85F, crouchRestUp = 0.3F, crouchRestBack = 2.0F, crouchRestOut = 0.5F, crouchForeDown = 0.15F, crouchOffIn = 0.12F;
    public static float proneLegsApart = 0.10F, proneKneeOut = 0.12F, proneKneeRoll = 1.25F, proneKneeBend = 0.50F, proneCrawlKeep = 0.2F, proneShoulderRoll = 0.07F;
    /**
     * Length of thigh and of shin alike, so a leg reaches at most 12; solve caps reach at 11.99 to
     * keep acos defined.
     */
    private static final float LEG = 6.0F;
    private static final Quaternionf Q = new Quaternionf(), Q2 = new Quaternionf();
    private static final Vector3f V = new Vector3f(), E = new Vector3f();
    private static final float[] FOOT_R = new float[2], FOOT_L = new float[2];
    /**
     * Hip angle and knee bend written by solve and read right after by plant.
     */
    private static float ikA, ikK;
    private MaleCrouchProne() { }

    public static void apply(AvatarRenderState state, PlayerModel model) {
        if (!(state instanceof TacticalRenderStateAccess t)) return;
        if (state.id == FigurePose.ID || !FigureKind.of(state).male()) return;
        if (TacticalPoseDebug.enabled || CustomPoses.isActive(state.id)) return;
        // Each stance routine calls getChild for these shins, so a model without the split-leg rig
        // is left untouched.
        if (!model.rightLeg.hasChild("right_shin") || !model.leftLeg.hasChild("left_shin")) return;
        if (state.isPassenger || state.isFallFlying || state.isAutoSpinAttack || state.deathTime > 0.0F) return;
        MovementStance stance = t.tacticalMovement$getStance();
        if (stance == MovementStance.DOWNED || stance == MovementStance.DIVING) return;
        float pb = Mth.clamp(t.tacticalMovement$getProneBlend(), 0.0F, 1.0F);
        float cb = Mth.clamp(t.tacticalMovement$getCrouchBlend(), 0.0F, 1.0F);
        boolean armsFree = !GunAnim.posed(state);
        // Prone weight eases in quadratically and yields to the crouch blend while crouching: pb =
        // 0.5 standing gives 0.25, and with cb = 0.4 while crouching, 0.25 × 0.6 = 0.15.
        float pw = pb * pb * (stance == MovementStance.CROUCHING ? 1.0F - cb : 1.0F);
        if (pw > 0.001F) {
            prone(state, model, pw, Mth.clamp(t.tacticalMovement$getProneMove(), 0.0F, 1.0F), armsFree);
        }
        // Smoothstep 3c² − 2c³: cb = 0.5 gives 0.5, cb = 0.25 gives about 0.156.
        if (cb > 0.001F && stance != MovementStance.PRONE && !state.isVisuallySwimming) {
            float w = cb * cb * (3.0F - 2.0F * cb);
            crouch(state, model, w, Mth.clamp(t.tacticalMovement$getCrouchMove(), 0.0F, 1.0F), armsFree);
        }
        float sn = Mth.clamp(t.tacticalMovement$getSneakBlend(), 0.0F, 1.0F);
        // Sneak runs only when neither prone nor crouch blend is active, so the three never stack.
        if (stance == MovementStance.STANDING && sn > 0.001F && pb < 0.001F && cb < 0.001F
            && !state.isVisuallySwimming && !state.isInWater) {
            sneak(state, model, sn * sn * (3.0F - 2.0F * sn), armsFree);
        }
    }

    private static void sneak(AvatarRenderState state, PlayerModel m, float w, boolean armsFree) {
        ModelPart shinR = m.rightLeg.getChild("right_shin"), shinL = m.leftLeg.getChild("left_shin");
        foot(m.rightLeg, shinR, FOOT_R); foot(m.leftLeg, shinL, FOOT_L);
        float ry0 = m.rightLeg.y, rz0 = m.rightLeg.z, rzr0 = m.rightLeg.zRot;
        float ly0 = m.leftLeg.y, lz0 = m.leftLeg.z, lzr0 = m.leftLeg.zRot;
        // hipPoint leaves its result in the shared V, so the values are copied before the second
        // call overwrites them.
        hipPoint(m.body); float hy = V.y, hz = V.z;
        m.body.xRot -= sneakStraight * w;
        hipPoint(m.body);
        // keep the hip point fixed while the torso straightens
        float dy = hy - V.y, dz = hz - V.z;
        shift(m.body, dy, dz); shift(m.head, dy, dz);
        shift(m.rightArm, dy, dz); shift(m.leftArm, dy, dz);
        // Shoulders move toward −z and +y; model y points down, so +y lowers them.
        m.rightArm.z -= sneakShoulderFwd * w; m.leftArm.z -= sneakShoulderFwd * w;
        m.rightArm.y += sneakShoulderDown * w; m.leftArm.y += sneakShoulderDown * w;
        lower(m, sneakDrop * w);
        m.rightLeg.zRot += sneakWide * w;
        m.leftLeg.zRot -= sneakWide * w;
        float fwd = sneakFootFwd * w;
        // Feet keep their recorded height but land fwd units toward −z.
        plant(m.rightLeg, shinR, ry0, rz0, rzr0, FOOT_R[0], FOOT_R[1], FOOT_R[1] - fwd);
        plant(m.leftLeg, shinL, ly0, lz0, lzr0, FOOT_L[0], FOOT_L[1], FOOT_L[1] - fwd);
        // The negated test also returns on a NaN swing value.
        if (!armsFree || !(state.swingAnimation <= 0.0F) || state.isUsingItem) return;
        if (state.rightArmPose == HumanoidModel.ArmPose.EMPTY) {
            m.rightArm.zRot += sneakArmOut * w; m.rightArm.xRot -= sneakArmFwd * w;
        }
        if (state.leftArmPose == HumanoidModel.ArmPose.EMPTY) {
            m.leftArm.zRot -= sneakArmOut * w; m.leftArm.xRot -= sneakArmFwd * w;
        }
    }

    private static void crouch(AvatarRenderState state, PlayerModel m, float w, float move, boolean armsFree) {
        ModelPart shinR = m.rightLeg.getChild("right_shin"), shinL = m.leftLeg.getChild("left_shin");
        // Anything but LEFT counts as right-handed; the off-side leg kneels and the main-side knee
        // stays up for the arm to rest on.
        boolean rightMain = state.mainArm != HumanoidArm.LEFT;
        ModelPart lowLeg = rightMain ? m.leftLeg : m.rightLeg;
        ModelPart lowShin = rightMain ? shinL : shinR;
        ModelPart highLeg = rightMain ? m.rightLeg : m.leftLeg;
        ModelPart highShin = rightMain ? shinR : shinL;
        foot(m.rightLeg, shinR, FOOT_R); foot(m.leftLeg, shinL, FOOT_L);
        float ry0 = m.rightLeg.y, rz0 = m.rightLeg.z, rzr0 = m.rightLeg.zRot;
        float ly0 = m.leftLeg.y, lz0 = m.leftLeg.z, lzr0 = m.leftLeg.zRot;
        // Sink fades toward crouchWalkSink as move rises: w = 1, move = 1 gives 1.0 × (1 − 0.5) =
        // 0.5.
        float sink = crouchSink * w * (1.0F - (1.0F - crouchWalkSink) * move);
        if (sink > 0.01F) {
            // tilt the torso about the neck so the hip drops by the sink amount
            float th0 = m.body.xRot;
            // The hip lies 12 below the neck pivot, so its vertical offset is 12·cos(th0); adding
            // sink and solving back for the angle straightens the lean until the hip sits that
            // much lower.
            float down = Mth.cos(th0) * 12.0F + sink;
            if (down < LEG * 2.0F - 0.1F) {
                // Keeps the lean direction; a zero lean yields down ≥ 12 and was already skipped
                // above.
                float th1 = (float) Math.acos(down / 12.0F) * Math.signum(th0);
                float d = th1 - th0;
                if (d == d) {
                    m.body.xRot = th1;
                    float c = Mth.cos(d), s = Mth.sin(d);
                    // Leg and arm pivots swing about the body pivot by the same angle so they stay
                    // attached to the tilted torso.
                    aboutNeck(m.rightLeg, m.body, c, s);
                    aboutNeck(m.leftLeg, m.body, c, s);
                    aboutNeck(m.rightArm, m.body, c, s);
                    aboutNeck(m.leftArm, m.body, c, s);
                }
            }
        }
        plant(m.rightLeg, shinR, ry0, rz0, rzr0, FOOT_R[0], FOOT_R[1], FOOT_R[1]);
        plant(m.leftLeg, shinL, ly0, lz0, lzr0, FOOT_L[0], FOOT_L[1], FOOT_L[1]);
        // Kneel depth also fades while moving: w = 1 gives 2.4 standing still and 2.4 × 0.25 = 0.6
        // at move = 1.
        float drop = crouchKneeDrop * w * (1.0F - (1.0F - crouchWalkDrop) * move);
        if (drop > 0.01F) {
            float a0 = -lowLeg.xRot, k0 = lowShin.xRot;
            // Foot height below the hip in leg-length units, from thigh angle a0 and shin angle a0
            // − k0.
            float foot = Mth.cos(a0) + Mth.cos(a0 - k0);
            float a = (float) Math.acos(Mth.clamp(Mth.cos(a0) + drop / LEG, -1.0F, 1.0F));
            // Shin angle is chosen so cos(a) + cos(b) keeps that foot height; a0 = k0 = π/2 with
            // drop 2.4 gives cos(a) = 0.4, a ≈ 1.159, b ≈ −0.927, bend ≈ 2.086.
            float b = -(float) Math.acos(Mth.clamp(foot - Mth.cos(a), -1.0F, 1.0F));
            float bend = a - b;
            if (bend == bend && a == a) { lowLeg.xRot = -a; lowShin.xRot = bend; }
        }
        float out = crouchKneeOut * w, feet = crouchFootOut * w;
        m.rightLeg.yRot += out; m.leftLeg.yRot -= out;
        m.rightLeg.zRot += feet; m.leftLeg.zRot -= feet;
        if (!armsFree || state.swingAnimation > 0.0F || state.isUsingItem) return;
        HumanoidModel.ArmPose mainPose = rightMain ? state.rightArmPose : state.leftArmPose;
        // The knee rest fades out entirely at full crouch-walk (move = 1).
        float rw = crouchArmRest * w * (1.0F - move);
        if (mainPose == HumanoidModel.ArmPose.EMPTY && rw > 0.001F) {
            restOnKnee(m, rightMain, highLeg, highShin, rw);
        }
        HumanoidModel.ArmPose offPose = rightMain ? state.leftArmPose : state.rightArmPose;
        if (offPose == HumanoidModel.ArmPose.EMPTY) {
            if (rightMain) m.leftArm.zRot += crouchOffIn * w;
            else m.rightArm.zRot -= crouchOffIn * w;
        }
    }

    private static void restOnKnee(PlayerModel m, boolean right, ModelPart leg, ModelPart shin, float w) {
        ModelPart arm = right ? m.rightArm : m.leftArm;
        String fn = right ? "right_forearm" : "left_forearm";
        if (!arm.hasChild(fn)) return;
        ModelPart fore = arm.getChild(fn);
        // Knee point is the shin pivot rotated by the thigh's rotation and offset by the thigh
        // pivot; the hand target is then shifted sideways, raised 4 + crouchRestUp and moved back
        // from it.
        Q.rotationZYX(leg.zRot, leg.yRot, leg.xRot);
        V.set(shin.x, shin.y, shin.z); Q.transform(V);
        float kx = leg.x + V.x + (right ? -crouchRestOut : crouchRestOut);
        float ky = leg.y + V.y - 4.0F - crouchRestUp;
        float kz = leg.z + V.z + crouchRestBack;
        float ux = kx - arm.x, uy = ky - arm.y, uz = kz - arm.z;
        float len = Mth.sqrt(ux * ux + uy * uy + uz * uz);
        // A target almost on the shoulder gives no usable direction.
        if (len < 0.5F) return;
        ux /= len; uy /= len; uz /= len;
        // Pitch and roll that point the arm's +y axis at the target.
        float theta = (float) Math.asin(Mth.clamp(uz, -1.0F, 1.0F));
        float phi = (float) Math.atan2(-ux, uy);
        // The conjugate is the inverse arm rotation, carrying a slightly downward forward
        // direction into the arm's local frame to find the forearm bend.
        Q.rotationZYX(phi, 0.0F, theta).conjugate();
        V.set(0.0F, Mth.sin(crouchForeDown), -Mth.cos(crouchForeDown)); Q.transform(V);
        // Bend is clamped to [−2.3, 0] so the elbow only folds one way.
        float bend = Mth.clamp((float) Math.atan2(V.z, V.y), -2.3F, 0.0F);
        if (theta == theta && phi == phi && bend == bend) {
            arm.xRot = Mth.lerp(w, arm.xRot, theta);
            arm.yRot = Mth.lerp(w, arm.yRot, 0.0F);
            arm.zRot = Mth.lerp(w, arm.zRot, phi);
            fore.xRot = Mth.lerp(w, fore.xRot, bend);
        }
    }

    private static void prone(AvatarRenderState state, PlayerModel m, float w, float move, boolean armsFree) {
        ModelPart shinR = m.rightLeg.getChild("right_shin"), shinL = m.leftLeg.getChild("left_shin");
        boolean rightMain = state.mainArm != HumanoidArm.LEFT;
        // Knee-up pose keeps proneCrawlKeep of its weight while crawling: w = 1, move = 1 gives
        // 0.2.
        float still = w * (1.0F - (1.0F - proneCrawlKeep) * move);
        m.rightLeg.yRot -= proneLegsApart * w;
        m.leftLeg.yRot += proneLegsApart * w;
        if (still > 0.001F) {
            ModelPart leg = rightMain ? m.rightLeg : m.leftLeg;
            ModelPart shin = rightMain ? shinR : shinL;
            float side = rightMain ? 1.0F : -1.0F;
            leg.yRot -= side * proneKneeOut * still;
            rollLeg(leg, side * proneKneeRoll * still);
            shin.xRot += proneKneeBend * still;
        }
        // Shoulder roll oscillates with the pose clock, scaled by crawl speed and weight, and is
        // zero when not moving.
        float clk = TacticalPoseDebug.clock() * TacticalPoseDebug.moveSpeed;
        float roll = proneShoulderRoll * Mth.sin(clk) * move * w;
        if (roll != 0.0F) {
            float c = Mth.cos(roll), s = Mth.sin(roll);
            m.body.zRot += roll;
            rollAbout(m.rightArm, m.body, c, s);
            rollAbout(m.leftArm, m.body, c, s);
            rollAbout(m.rightLeg, m.body, c, s);
            rollAbout(m.leftLeg, m.body, c, s);
            if (armsFree) { m.rightArm.zRot += roll; m.leftArm.zRot += roll; }
        }
    }

    private static void rollLeg(ModelPart p, float roll) {
        // Applies roll about the leg's own Y axis after its current rotation, then converts back
        // to Euler angles, keeping the old ones if the conversion gives NaN.
        Q.rotationZYX(p.zRot, p.yRot, p.xRot);
        Q2.rotationY(roll); Q.mul(Q2);
        Q.getEulerAnglesZYX(E);
        if (E.x == E.x && E.y == E.y && E.z == E.z) { p.xRot = E.x; p.yRot = E.y; p.zRot = E.z; }
    }
    /**
     * Puts into V the point 12 down the torso's rotated axis from its pivot, in the parent's
     * space.
     */
    private static void hipPoint(ModelPart body) {
        Q.rotationZYX(body.zRot, body.yRot, body.xRot);
        V.set(0.0F, 12.0F, 0.0F); Q.transform(V);
        V.add(body.x, body.y, body.z);
    }
    /**
     * Writes the foot's parent-space {y, z}: shin tip rotated by the shin, offset by the shin
     * pivot, rotated by the thigh, offset by the hip.
     */
    private static void foot(ModelPart leg, ModelPart shin, float[] out) {
        Q.rotationZYX(shin.zRot, shin.yRot, shin.xRot);
        V.set(0.0F, LEG, 0.0F); Q.transform(V);
        V.add(shin.x, shin.y, shin.z);
        Q.rotationZYX(leg.zRot, leg.yRot, leg.xRot);
        Q.transform(V);
        out[0] = leg.y + V.y; out[1] = leg.z + V.z;
    }
    // two-segment leg IK: hip angle into ikA, knee bend into ikK
    private static void solve(float ys, float z) {
        // Equal 6-unit segments make c the angle between thigh and hip-to-foot line; ys = 10.392,
        // z = 0 gives c = π/6, ikA ≈ −0.524, ikK ≈ 1.047.
        float r = Mth.clamp(Mth.sqrt(ys * ys + z * z), 0.5F, 11.99F);
        float c = (float) Math.acos(r / (LEG * 2.0F));
        float phi = (float) Math.atan2(-z, ys);
        ikA = -(phi + c); ikK = 2.0F * c;
    }
    /**
     * Solves IK for the old hip and the new hip and adds only the difference to the thigh and
     * shin, so offsets the earlier pose already had are kept.
     */
    private static void plant(ModelPart leg, ModelPart shin, float hipY0, float hipZ0, float zRot0,
                              float footY, float footZ, float targetZ) {
        // Vertical reach is divided by cos of the sideways tilt; the 0.5 floor bounds it near a
        // 90° tilt.
        solve((footY - hipY0) / Math.max(0.5F, Mth.cos(zRot0)), footZ - hipZ0);
        float a0 = ikA, k0 = ikK;
        solve((footY - leg.y) / Math.max(0.5F, Mth.cos(leg.zRot)), targetZ - leg.z);
        float da = ikA - a0, dk = ikK - k0;
        if (da == da && dk == dk) { leg.xRot += da; shin.xRot += dk; }
    }
    private static void shift(ModelPart p, float dy, float dz) { p.y += dy; p.z += dz; }
    private static void lower(PlayerModel m, float d) {
        m.body.y += d; m.head.y += d; m.rightArm.y += d; m.leftArm.y += d;
        m.rightLeg.y += d; m.leftLeg.y += d;
    }
    /**
     * Rotates the pivot in the y-z plane about the body pivot by the angle whose cosine and sine
     * are c and s.
     */
    private static void aboutNeck(ModelPart p, ModelPart body, float c, float s) {
        float ry = p.y - body.y, rz = p.z - body.z;
        p.y = body.y + ry * c - rz * s;
        p.z = body.z + ry * s + rz * c;
    }
    /**
     * Same rotation in the x-y plane, used for the sideways shoulder roll.
     */
    private static void rollAbout(ModelPart p, ModelPart body, float c, float s) {
        float rx = p.x - body.x, ry = p.y - body.y;
        p.x = body.x + rx * c - ry * s;
        p.y = body.y + rx * s + ry * c;
    }
}
