/*
 * Drives a scripted rise pose for zombies. A server packet or debugRise stores a start time and
 * duration per entity id. progress turns elapsed time into a position on the 2.5 s keyframe
 * timeline and drops entries that have expired. apply reads the time from the TIME key on the
 * render state and poses a HumanoidModel from sampled keys. rigPose builds a world-space BodyRig
 * pose from the same keys. Both hand back to the normal pose over the last 0.3 s through a
 * smoothstep weight. freezeAt and enabled are static switches that progress checks before the map.
 */
package com.callanor.tacticalmovement.client.animation;

import com.callanor.tacticalmovement.client.cutscene.body.BodyRig;
import com.callanor.tacticalmovement.network.RisePayload;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.phys.Vec3;

/**
 * Zombie rise-from-the-ground animation.
 * <p>
 * Keyframes in {@link ZombieRiseKeys} are sampled as Catmull-Rom splines over
 * a 2.5 second timeline. Key rotations are in degrees and are negated/converted
 * into model radians at sampling. The root Y key sinks the whole model. Over
 * the last {@code BLEND_OUT} seconds the pose blends back into the normal one.
 * <p>
 * Rises are started by a {@link RisePayload} from the server (or by
 * {@link #debugRise}) and tracked per entity id.
 */
public final class ZombieRise {
    /**
     * With a 2.5 s timeline, the blend-out begins at 2.2 s.
     */
    private static final float BLEND_OUT = 0.3f;
    /**
     * Factor that turns degrees into radians (π/180).
     */
    private static final float DEG = 0.017453292f;
    // Per-entity rise state: start nano-time + duration nanos.
    private static final Map<Integer, long[]> RISING = new HashMap<>();

    /** Rise time in seconds for a render state; absent when not rising. */
    public static final RenderStateDataKey<Float> TIME =
            RenderStateDataKey.create(() -> "tacticalmovement:rise_time");

    public static boolean enabled = true;
    /** Dev: ≥0 freezes every rise at that many seconds. */
    public static float freezeAt = -1f;

    private ZombieRise() {
    }

    public static void register() {
        // The duration is ticks × 50 ms in nanoseconds, so 40 ticks gives 2 s. A repeat packet for
        // the same id restarts the rise.
        ClientPlayNetworking.registerGlobalReceiver(RisePayload.TYPE, (payload, context) ->
                RISING.put(payload.entityId(), new long[]{System.nanoTime(),
                        payload.ticks() * 50_000_000L}));
    }

    /**
     * Current rise time (0..2.5 seconds) for an entity, or null when it isn't
     * rising. Finished rises are removed.
     */
    public static Float progress(int entityId) {
        if (!enabled)
            return null;
        // A frozen time is returned for every id, including ids that have no entry.
        if (freezeAt >= 0f) {
            return freezeAt;
        }

        if (RISING.isEmpty())
            return null;

        long[] r = RISING.get(entityId);
        if (r == null)
            return null;

        long elapsed = System.nanoTime() - r[0];
        // A zero duration is removed at once, which also keeps the division below from running
        // with 0.
        if (elapsed >= r[1] || elapsed < 0L) {
            RISING.remove(entityId);
            return null;
        }
        // Map the rise duration onto the 2.5 s keyframe timeline.
        return (float) elapsed / r[1] * ZombieRiseKeys.LENGTH;
    }

    /**
     * Testing hook: start a rise lasting {@code seconds} for every zombie
     * within range. Returns the number of zombies started.
     */
    public static int debugRise(Minecraft mc, double range, float seconds) {
        if (mc.level == null || mc.player == null)
            return 0;
        int n = 0;
        long now = System.nanoTime();
        for (Entity e : mc.level.entitiesForRendering()) {
            // The instanceof test also matches Zombie subclasses. A seconds value of 0 gives a
            // rise that ends on its first progress check.
            if (e instanceof Zombie && e.distanceTo(mc.player) <= range) {
                RISING.put(e.getId(), new long[]{now, (long) (seconds * 1e9)});
                n++;
            }
        }
        return n;
    }

    /**
     * Does nothing without a TIME value. Otherwise it lerps the body, head and arms fully toward
     * the keyed pose by w, and the legs in pitch and roll only. At w 0 the pose already on the
     * model is kept.
     */
    public static void apply(HumanoidModel<?> model, HumanoidRenderState state) {
        Float time = state.getData(TIME);
        if (time == null)
            return;
        float t = time;

        // 1 during the rise, easing to 0 over the final BLEND_OUT seconds.
        float w = smooth((ZombieRiseKeys.LENGTH - t) / BLEND_OUT);
        float[] root = sample(ZombieRiseKeys.ROOT_POS, t);
        float[] torso = sample(ZombieRiseKeys.TORSO_ROT, t);
        float[] head = sample(ZombieRiseKeys.HEAD_ROT, t);
        float[] ra = sample(ZombieRiseKeys.RIGHT_ARM_ROT, t);
        float[] la = sample(ZombieRiseKeys.LEFT_ARM_ROT, t);
        float[] rl = sample(ZombieRiseKeys.RIGHT_LEG_ROT, t);
        float[] ll = sample(ZombieRiseKeys.LEFT_LEG_ROT, t);

        // Same trunk pivot math as ZombieAnim, driven by the torso key; head
        // and arm rotations are added on top of the trunk lean.
        float lean = -torso[0] * DEG;
        float cos = Mth.cos(lean), sin = Mth.sin(lean);
        float by = 12 - 12 * cos, bz = -12 * sin;
        float sy = by + 2 * cos, sz = bz + 2 * sin;
        // The sink fades with w. It is added after posing, so all six parts shift by the same
        // amount.
        float sink = -root[1] * w;

        pose(model.body, by, bz, lean, -torso[1] * DEG, torso[2] * DEG, w);
        // Head and arms add their key pitch onto the trunk lean, so they stay relative to the
        // tilted body.
        pose(model.head, by, bz, lean - head[0] * DEG, -head[1] * DEG, head[2] * DEG, w);
        pose(model.rightArm, sy, sz, lean - ra[0] * DEG, -ra[1] * DEG, ra[2] * DEG, w);
        pose(model.leftArm, sy, sz, lean - la[0] * DEG, -la[1] * DEG, la[2] * DEG, w);
        model.rightLeg.xRot = lerp(model.rightLeg.xRot, -rl[0] * DEG, w);
        model.rightLeg.zRot = lerp(model.rightLeg.zRot, rl[2] * DEG, w);
        model.leftLeg.xRot = lerp(model.leftLeg.xRot, -ll[0] * DEG, w);
        model.leftLeg.zRot = lerp(model.leftLeg.zRot, ll[2] * DEG, w);

        for (ModelPart p : new ModelPart[]{
                model.head, model.body, model.rightArm, model.leftArm, model.rightLeg, model.leftLeg}) {
            p.y += sink;
        }
    }

    /**
     * Builds a {@link BodyRig.Pose} in world space for the rise at time {@code t},
     * placed by the render state's position and body yaw. Near the end it
     * blends into {@code normal} when given.
     */
    public static BodyRig.Pose rigPose(HumanoidRenderState state, float t, BodyRig.Pose normal) {
        float[] root = sample(ZombieRiseKeys.ROOT_POS, t);
        float[] torso = sample(ZombieRiseKeys.TORSO_ROT, t);
        float[] head = sample(ZombieRiseKeys.HEAD_ROT, t);
        float[] ra = sample(ZombieRiseKeys.RIGHT_ARM_ROT, t);
        float[] la = sample(ZombieRiseKeys.LEFT_ARM_ROT, t);
        float[] rl = sample(ZombieRiseKeys.RIGHT_LEG_ROT, t);
        float[] ll = sample(ZombieRiseKeys.LEFT_LEG_ROT, t);

        BodyRig.Pose p = new BodyRig.Pose();
        // Facing comes from body yaw: yaw 0 gives fwd +Z and right -X, and yaw 90° gives fwd -X.
        double yr = Math.toRadians(state.bodyRot);
        Vec3 up = new Vec3(0, 1, 0);
        Vec3 fwd = new Vec3(-Math.sin(yr), 0, Math.cos(yr));
        Vec3 right = fwd.cross(up).normalize();
        // Root Y key is in model units (/16 → blocks).
        Vec3 feet = new Vec3(state.x, state.y + root[1] / 16.0, state.z);
        float lean = -torso[0] * DEG;
        float roll = torso[2] * DEG;
        // The pelvis sits 0.75 blocks above the feet.
        p.pelvis = feet.add(0, 0.75, 0);
        // Three quarters of the torso lean tilts the chest frame, and bend takes the remaining
        // quarter.
        p.up = BodyRig.rot(BodyRig.rot(up, right, -lean * 0.75), fwd, roll);
        p.front = BodyRig.rot(fwd, right, -lean * 0.75);
        p.bend = lean * 0.25f;
        p.twist = -torso[1] * DEG;

        p.headYaw = -head[1] * DEG;
        p.headPitch = -head[0] * DEG;
        p.lean = head[2] * DEG * 0.3f;

        // Legs → foot targets swung forward/back from each hip by the leg pitch.
        for (int f = 0; f < 2; f++) {
            boolean r = f == 0;
            float x = (r ? rl[0] : ll[0]) * DEG;
            Vec3 hip = p.pelvis.add(right.scale(r ? 0.125 : -0.125));
            // Leg reach shrinks as pitch grows: x 0 gives 0.74 and x ≥ 1 rad gives 0.49. A
            // negative pitch lengthens it, so -0.4 gives 0.84.
            double reach = 0.74 - 0.25 * Math.min(1, x);
            // Pitch 0 places the foot straight below the hip at the full reach.
            Vec3 foot = hip.add(fwd.scale(Math.sin(x) * reach)).subtract(0, Math.cos(x) * reach, 0);
            if (r) {
                p.footR = foot;
                p.kneeR = fwd;
            } else {
                p.footL = foot;
                p.kneeL = fwd;
            }
        }

        // Arms → hand targets 0.7 blocks from each shoulder, aimed in the
        // solved chest frame by the arm pitch and roll.
        BodyRig.Joints body = BodyRig.solve(p, false);
        float aR = ra[0] * DEG, aL = la[0] * DEG;
        // Pitch 0 points the hand straight down along -cU, and pitch 90° points it along cF.
        // sin(-z)·-1 equals sin(z), so roll moves the right hand toward +cR and the left hand
        // toward -cR.
        Vec3 dr = body.cU.scale(-Math.cos(aR)).add(body.cF.scale(Math.sin(aR)))
                .add(body.cR.scale(Math.sin(-ra[2] * DEG) * -1)).normalize();
        Vec3 dl = body.cU.scale(-Math.cos(aL)).add(body.cF.scale(Math.sin(aL)))
                .subtract(body.cR.scale(Math.sin(la[2] * DEG))).normalize();
        p.handR = body.shoulderR.add(dr.scale(0.7));
        p.handL = body.shoulderL.add(dl.scale(0.7));
        // Elbow hints point down, back and outward in the chest frame. They, like the knee hints,
        // are not blended below.
        p.elbowR = body.cU.scale(-1).add(body.cR.scale(0.4)).subtract(body.cF.scale(0.4));
        p.elbowL = body.cU.scale(-1).subtract(body.cR.scale(0.4)).subtract(body.cF.scale(0.4));

        // Blend into the normal pose over the final BLEND_OUT seconds.
        float w = 1 - smooth((ZombieRiseKeys.LENGTH - t) / BLEND_OUT);
        // Without a normal pose, the rise pose is returned unblended even at the end.
        if (w > 0 && normal != null) {
            p.pelvis = mix(p.pelvis, normal.pelvis, w);
            p.up = mix(p.up, normal.up, w).normalize();
            p.front = mix(p.front, normal.front, w).normalize();
            p.bend = lerp(p.bend, normal.bend, w);
            p.twist = lerp(p.twist, normal.twist, w);
            p.lean = lerp(p.lean, normal.lean, w);
            p.headYaw = lerp(p.headYaw, normal.headYaw, w);
            p.headPitch = lerp(p.headPitch, normal.headPitch, w);
            p.handR = mix(p.handR, normal.handR, w);
            p.handL = mix(p.handL, normal.handL, w);
            p.footR = mix(p.footR, normal.footR, w);
            p.footL = mix(p.footL, normal.footL, w);
        }
        return p;
    }

    private static Vec3 mix(Vec3 a, Vec3 b, float w) {
        // If either side is null, the other side is returned unmixed.
        return a == null ? b : b == null ? a : a.lerp(b, w);
    }

    /**
     * True while the entity has a tracked rise.
     */
    public static boolean isRising(int entityId) {
        // Checks only the map, so an expired entry counts until progress removes it.
        return RISING.containsKey(entityId);
    }

    /**
     * w 1 writes the targets, and w 0 leaves the part unchanged.
     */
    private static void pose(ModelPart part, float y, float z, float xRot, float yRot, float zRot, float w) {
        part.y = lerp(part.y, y, w);
        part.z = lerp(part.z, z, w);
        part.xRot = lerp(part.xRot, xRot, w);
        part.yRot = lerp(part.yRot, yRot, w);
        part.zRot = lerp(part.zRot, zRot, w);
    }

    /**
     * Catmull-Rom interpolation over keyframes of the form {time, x, y, z};
     * holds the first/last key outside the keyed range.
     */
    private static float[] sample(float[][] keys, float t) {
        // Keys must be non-empty and sorted by ascending time. An empty array fails on keys[0].
        int n = keys.length;
        if (t <= keys[0][0]) {
            return new float[]{keys[0][1], keys[0][2], keys[0][3]};
        }

        if (t >= keys[n - 1][0]) {
            return new float[]{keys[n - 1][1], keys[n - 1][2], keys[n - 1][3]};
        }

        int i = 0;
        // Stops at the first segment whose end key is at or after t. The n-2 cap keeps i+1 in
        // range.
        while (i < n - 2 && t > keys[i + 1][0])
            i++;

        // At either end of the key list, the missing neighbour repeats the boundary key.
        float[] before = keys[Math.max(0, i - 1)];
        float[] from = keys[i];
        float[] to = keys[i + 1];
        float[] after = keys[Math.min(n - 1, i + 2)];
        // The floor guards against two keys sharing a time.
        float u = (t - from[0]) / Math.max(0.0001f, to[0] - from[0]);
        float[] out = new float[3];
        for (int c = 0; c < 3; c++) {
            float v0 = before[c + 1], v1 = from[c + 1], v2 = to[c + 1], v3 = after[c + 1];
            // Uniform Catmull-Rom, so u 0 gives v1 and u 1 gives v2. Example: values 0, 0, 10, 10
            // at u 0.5 give 5.
            out[c] = 0.5f * (2 * v1 + (-v0 + v2) * u
                    + (2 * v0 - 5 * v1 + 4 * v2 - v3) * u * u
                    + (-v0 + 3 * v1 - 3 * v2 + v3) * u * u * u);
        }
        return out;
    }

    /**
     * Same smoothstep as ZombieAnim: input clamped to 0..1, and 0.5 maps to 0.5.
     */
    private static float smooth(float x) {
        x = Math.clamp(x, 0, 1);
        return x * x * (3 - 2 * x);
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

}
