/*
 * Builds a zombie body pose for each frame from a humanoid render state and returns it for the
 * body rig to solve. It blends idle, walk and sprint amplitudes by walk speed, adds the attack
 * swing on top, then places pelvis, feet and hands in world space around the body yaw. pose()
 * always computes the walking pose first and hands it to ZombieRise.rigPose only when a rise time
 * is stored in the render state. Hands are placed last because their start points, the shoulders,
 * come from a first BodyRig.solve of the partly filled pose.
 */
package com.callanor.tacticalmovement.client.cutscene.body;

import com.callanor.tacticalmovement.client.animation.ZombieAnim;
import com.callanor.tacticalmovement.client.animation.ZombieRise;

import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Procedural zombie pose for the body rig: idle sway, walk and sprint gait and the attack claw, built each frame
 * from the render state's walk phase, walk speed, age, yaw and swing. While the zombie is rising the rise pose
 * takes over.
 */
public final class ZombieRig {
    private ZombieRig() {}

    /**
     * Smoothstep: clamps to 0..1, then returns 3v² − 2v³, so 0 gives 0, 0.25 gives 0.156, 0.5
     * gives 0.5 and 1 gives 1, with a flat start and end.
     */
    private static float smooth(float v) { 
        v = Math.clamp(v, 0f, 1f); 
        return v * v * (3f - 2f * v); 
    }

    public static BodyRig.Pose pose(HumanoidRenderState s) {
        BodyRig.Pose normal = walkPose(s);
        // A null value means no rise is in progress, so the plain walking pose is returned.
        Float riseTime = s.getData(ZombieRise.TIME);
        return riseTime == null ? normal : ZombieRise.rigPose(s, riseTime, normal);
    }

    private static BodyRig.Pose walkPose(HumanoidRenderState s) {
        float t = s.ageInTicks;
        float pos = s.walkAnimationPos;
        float spd = s.walkAnimationSpeed;
        // Example: spd 0.075 gives smooth(0.5) = 0.5; any spd of 0.15 or more gives full movement.
        float move = smooth(spd / 0.15f); // move amount (ramps in 0..0.15)
        // The divisor is held at 0.01 or more, so sprintTo equal to sprintFrom gives a sharp
        // switch instead of dividing by zero.
        float sprint = smooth((spd - ZombieAnim.sprintFrom) / Math.max(0.01f, ZombieAnim.sprintTo - ZombieAnim.sprintFrom)); // run amount
        // Walk weight peaks at full movement without sprint and fades as sprint grows; move 1 with
        // sprint 0.5 gives 0.5.
        float walkW = move * (1f - sprint);
        // c and sn are the gait phase that arms, legs, roll, twist, bob and pelvis sway all share,
        // so every limb keeps in step.
        float c = Mth.cos(pos * 0.6662f);
        float sn = Mth.sin(pos * 0.6662f);
        float idle = 1f - move;

        // limb amplitudes blended idle -> walk -> sprint: forward lean, body roll/twist, arm raise and spread.
        float lean = Mth.lerp(sprint, Mth.lerp(walkW, 0.22f, 0.32f), 0.62f);
        // At idle a slow sine from the age sways the body; while moving the roll follows the step
        // phase instead.
        float roll = Mth.sin(t * 0.06f) * 0.05f * idle + sn * 0.13f * walkW + sn * 0.06f * sprint;
        float twist = Mth.sin(pos * 0.3331f) * 0.1f * walkW + c * 0.12f * sprint;
        // Each arm angle blends idle to walk by move and then to sprint by sprint; at full sprint
        // the arms swing ±1.55 around −0.35 in opposite phase, so c = 1 gives −1.9 for the right
        // arm and 1.2 for the left.
        float rArm = Mth.lerp(sprint, Mth.lerp(move, -0.30f + Mth.sin(t * 0.07f) * 0.06f, -1.4f + c * 0.28f * spd), -0.35f - c * 1.55f);
        float lArm = Mth.lerp(sprint, Mth.lerp(move, -0.18f + Mth.sin(t * 0.07f + 1.7f) * 0.06f, -1.1f - c * 0.34f * spd), -0.35f + c * 1.55f);
        float rOut = Mth.lerp(sprint, Mth.lerp(move, 0.10f, 0.05f), 0.30f);
        float lOut = Mth.lerp(sprint, Mth.lerp(move, 0.14f, 0.05f), 0.30f);
        float rIn = 0.15f * walkW;
        float lIn = 0.18f * walkW;
        float bendArms = 0.10f + 0.25f * sprint;
        // fast jerk that only shows while a slow sine sits near its peak
        float twitch = Mth.sin(t * 0.9f) * smooth((Mth.sin(t * 0.045f) - 0.92f) * 12f) * 0.25f;
        // Head drops forward at idle and walk and tips back (−0.30) at full sprint.
        float headDrop = Mth.lerp(sprint, Mth.lerp(move, 0.38f, 0.18f), -0.30f);

        float swing = s.swingAnimation; // 0..1 progress of the attack swing
        // Zero swing means no attack is playing, so the blended gait values are kept.
        if (swing > 0f) {
            // w rises from 0 at the start of the swing to 1 at the midpoint and falls back to 0 at
            // the end.
            float w = Mth.sin(swing * Mth.PI);
            // Example: swing 0.175 sits halfway through the wind-up, giving a claw angle of −2.1.
            float claw = swing < 0.35f ? Mth.lerp(swing / 0.35f, -1.4f, -2.8f) // wind-up: hands raised from -1.4 to -2.8
                    : Mth.lerp(smooth((swing - 0.35f) / 0.65f), -2.8f, -0.45f); // settle down to -0.45
            // Doubling w makes the arms follow the claw curve fully for swing between 1/6 and 5/6,
            // blending back to the gait only at the two ends.
            float k = Math.min(1f, w * 2f);
            rArm = Mth.lerp(k, rArm, claw);
            lArm = Mth.lerp(k, lArm, claw + 0.25f); // left hand slightly lower than the right
            rIn = Mth.lerp(w, rIn, -0.35f);
            lIn = Mth.lerp(w, lIn, -0.35f);
            lean += 0.28f * w;
            headDrop -= 0.25f * w;
            bendArms += 0.2f * w;
        }

        BodyRig.Pose p = new BodyRig.Pose();
        Vec3 feet = new Vec3(s.x, s.y, s.z);
        double yr = Math.toRadians(s.bodyRot);
        Vec3 up = new Vec3(0, 1, 0);
        // Yaw 0 faces +Z, and yaw 90 faces −X.
        Vec3 fwd = new Vec3(-Math.sin(yr), 0, Math.cos(yr));
        // With fwd (0,0,1) the cross product with up gives (−1,0,0).
        Vec3 right = fwd.cross(up).normalize();

        // vertical bob: dips with each walking step, rises and falls with the sprint stride, slow breathing at idle.
        double bob = -0.03 * walkW * Math.abs(sn) + 0.05 * sprint * (Math.abs(c) - 0.5) + Mth.sin(t * 0.08f) * 0.008 * idle;
        // The pelvis sits 0.75 above the feet plus bob, and sways sideways with the step while
        // walking.
        p.pelvis = feet.add(0, 0.75 + bob, 0).add(right.scale(sn * 0.04 * walkW));
        // Up is tipped forward around the right axis by three quarters of the lean, then rolled
        // around the forward axis.
        p.up = BodyRig.rot(BodyRig.rot(up, right, -lean * 0.75), fwd, roll);
        p.front = BodyRig.rot(fwd, right, -lean * 0.75);
        p.bend = lean * 0.25f; // spine leans less than the whole body tips
        p.twist = twist;
        // Render state angles are in degrees; the pose takes radians.
        p.headYaw = (float) Math.toRadians(s.yRot);
        // The extra −lean·0.5 term offsets part of the body lean in the head pitch.
        p.headPitch = (float) Math.toRadians(s.xRot) + headDrop - lean * 0.5f;
        p.hideHead = false;

        // Leg swing scales with walk speed, so a standing zombie's legs hang straight.
        float legSwing = 1.4f * spd;
        for (int f = 0; f < 2; f++) { // 0 = right, 1 = left
            boolean r = f == 0;
            // Legs swing in opposite phase; at a walk the left leg swings at 0.62 of the right for
            // an uneven gait, and both reach 1.35 at full sprint.
            float x = (r ? c : -c) * (r ? Mth.lerp(sprint, 1f, 1.35f) : Mth.lerp(sprint, 0.62f, 1.35f)) * legSwing;
            // The clamp keeps a leg within about 63° of vertical however large the speed gets.
            x = Math.clamp(x, -1.1f, 1.1f);
            Vec3 hip = feet.add(0, 0.75 + bob, 0).add(right.scale(r ? 0.125 : -0.125));
            // The foot lies on a 0.74 circle around the hip: x = 0 puts it straight below, and a
            // negative x moves it forward.
            Vec3 foot = hip.add(fwd.scale(-Math.sin(x) * 0.74)).subtract(0, Math.cos(x) * 0.74, 0);
            double forward = Math.max(0, -Math.sin(x)); // only the leg swinging forward lifts its foot
            // Lift from the walk and the sprint add up, and the right foot lifts more than the
            // left while walking.
            double lift = forward * (r ? 0.28 : 0.12) * walkW + forward * 0.45 * sprint;
            // A lifted foot is also pulled back by half its lift.
            foot = foot.add(0, lift, 0).subtract(fwd.scale(lift * 0.5));
            if (r) {
                p.footR = foot;
                // The knee hint points forward so both knees bend the same way.
                p.kneeR = fwd;
            } else {
                p.footL = foot;
                p.kneeL = fwd;
            }
        }

        BodyRig.Joints body = BodyRig.solve(p, false); // solve the body first to get the shoulders to hang the arms from
        // arm direction: down the chest's -up, swung forward by the arm angle and spread sideways.
        Vec3 dr = body.cU.scale(-Math.cos(rArm)).subtract(body.cF.scale(Math.sin(rArm))).add(body.cR.scale(rOut * 0.8)).normalize();
        // The left arm subtracts the right axis so its spread points out to the left.
        Vec3 dl = body.cU.scale(-Math.cos(lArm)).subtract(body.cF.scale(Math.sin(lArm))).subtract(body.cR.scale(lOut * 0.8)).normalize();
        dr = BodyRig.rot(dr, body.cU, rIn); // turn the arms inward around the chest's up axis
        dl = BodyRig.rot(dl, body.cU, -lIn);
        // Example: idle bendArms 0.10 gives a reach of 0.71, and a full sprint (0.35) gives 0.635.
        double reach = 0.74 - bendArms * 0.30; // bent arms reach less far
        p.handR = body.shoulderR.add(dr.scale(reach));
        p.handL = body.shoulderL.add(dl.scale(reach));
        // Elbow hints point down, outward and back, so the arms bend toward the rear.
        p.elbowR = body.cU.scale(-1).add(body.cR.scale(0.4)).subtract(body.cF.scale(0.4));
        p.elbowL = body.cU.scale(-1).subtract(body.cR.scale(0.4)).subtract(body.cF.scale(0.4));
        return p;
    }
}
