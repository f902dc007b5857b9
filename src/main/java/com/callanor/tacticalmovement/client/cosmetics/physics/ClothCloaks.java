/*
 * Simulates and draws a cloth cloak for each rendered avatar. submit finds the torso pose, keeps
 * one Wearer per entity id in a static map, and tracks the cloak's pin anchors relative to a
 * floored origin near the avatar. It re-seeds the cloth when the wearer went unseen, was rebased
 * or jumped, then pins, rebuilds body, block and back-plane colliders, drives wind from weather,
 * steps and meshes. The static scratch M and V are overwritten by submit, bodyShapes and box in
 * turn. A periodic sweep drops wearers unseen for 20 seconds.
 */
package com.callanor.tacticalmovement.client.cosmetics.physics;

import com.mojang.blaze3d.vertex.PoseStack;
import com.callanor.tacticalmovement.client.ScreenFx;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Cloth-simulated cloaks. Each wearer keeps its own {@code ClothSim} pinned along the back of the torso,
 * pushed by wind and kept off the body and nearby blocks by colliders.
 */
public final class ClothCloaks {

    /**
     * When false, submit returns false at once and the caller draws the rigid cloak.
     */
    public static boolean enabled = true;

    // grid + physics
    private static final int COLS = 7, ROWS = 10;
    /**
     * PIN_Y and PIN_Z are in model pixels and are divided by 16 when the anchors are placed.
     */
    private static final float WIDTH = 0.75F, HEIGHT = 1.1F, PIN_Y = 0.5F, PIN_Z = 2.6F;
    /** Cloak pin half-width on the body (pixels) and the collider pad past the body (pixels). */
    private static final float PIN_HALF_WIDTH = 5.5F, BODY_PAD = 0.8F;
    /**
     * A wearer unseen for more than 0.25 s is re-seeded on its next frame, and one unseen for more
     * than 20 s is removed by sweep.
     */
    private static final long GAP_NS = 250_000_000L, FORGET_NS = 20_000_000_000L;
    /**
     * Limit, in blocks, for the largest single-column Manhattan anchor move in one frame before
     * the cloth is treated as teleported and re-seeded.
     */
    private static final float TELEPORT = 3.0F;
    /** Distance from the local player within which area density is sampled. */
    private static final double AREA_REACH = 24.0;

    /**
     * Per-avatar simulation state, created on first submit for an entity id and reused every frame
     * after.
     */
    private static final class Wearer {
        final ClothSim sim = new ClothSim(COLS, ROWS, WIDTH, HEIGHT);
        final ClothWind wind = new ClothWind();
        final ClothWind.Inputs in = new ClothWind.Inputs();
        final ClothColliders colliders = new ClothColliders();
        /**
         * Last anchor position of each pin column, relative to the origin ox, oy, oz.
         */
        final float[] ax = new float[COLS], ay = new float[COLS], az = new float[COLS];
        final BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        /**
         * Reports whether the block at a position has a full-block collision shape, or false while
         * no level is loaded; the reused probe avoids allocating a position per query.
         */
        final ClothColliders.Blocks blocks = (bx, by, bz) -> {
            var level = net.minecraft.client.Minecraft.getInstance().level;
            if (level == null) return false;
            probe.set(bx, by, bz);
            return level.getBlockState(probe).isCollisionShapeFullBlock(level, probe);
        };
        /**
         * Set whenever the cloth is re-seeded and cleared by the next simulation step, which runs
         * the settling pass.
         */
        boolean settle;
        /**
         * Floored world origin; keeping simulation coordinates relative to it keeps the floats
         * small.
         */
        double ox, oy, oz;
        boolean placed; // anchors+rest pose seeded
        long lastStep, lastSeen;
    }

    /**
     * Keyed by state.id, so each entity keeps its own cloth across frames.
     */
    private static final Map<Integer, Wearer> WEARERS = new HashMap<>();
    private static long lastSweep;

    private static final org.joml.Matrix4f M = new org.joml.Matrix4f();
    private static final org.joml.Vector3f V = new org.joml.Vector3f();

    private ClothCloaks() {}

    /**
     * Simulates and submits the cloth cloak for this avatar, returning true;
     * false → caller falls back to the rigid geometry cloak.
     */
    public static boolean submit(PoseStack poseStack, SubmitNodeCollector collector, int light, AvatarRenderState state,
                                  PlayerModel body, Identifier texture) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (!enabled || level == null || state.isSpectator) return false;
        Vec3 cam = mc.gameRenderer.mainCamera().position();
        // Besides the visibility test, inWorld leaves the torso pose in M, which the anchor loop
        // below reads.
        if (!inWorld(poseStack, body, state, cam, M)) return false;

        long now = System.nanoTime();
        Wearer w = WEARERS.computeIfAbsent(state.id, k -> new Wearer());
        if (w.placed && now - w.lastSeen > GAP_NS) w.placed = false;
        w.lastSeen = now;

        // Origin = floored player position; re-based when not placed or more than 64 blocks away.
        if (!w.placed || Math.abs(w.ox - state.x) > 64 || Math.abs(w.oy - state.y) > 64 || Math.abs(w.oz - state.z) > 64) {
            w.ox = Math.floor(state.x);
            w.oy = Math.floor(state.y);
            w.oz = Math.floor(state.z);
            // Clearing placed here stops the anchor loop from diffing against positions measured
            // from the old origin.
            w.placed = false;
        }
        // Subtracting these turns camera-relative points into origin-relative ones: with origin x
        // 100 and camera x 98.5, offX is 1.5, so a camera-relative 2.0 becomes 0.5.
        float offX = (float) (w.ox - cam.x), offY = (float) (w.oy - cam.y), offZ = (float) (w.oz - cam.z);

        // track the cloak attachment line (camera-relative → origin-relative anchors),
        // measuring the largest jump and the average anchor movement since the last frame
        float jump = 0, moveX = 0, moveY = 0, moveZ = 0;
        for (int c = 0; c < COLS; c++) {
            // Spreads the pins evenly from +5.5 to -5.5 pixels: column 0 gives 5.5, column 3 gives
            // 0, column 6 gives -5.5, a step of 11/6 pixels.
            float px = PIN_HALF_WIDTH - 2 * PIN_HALF_WIDTH * c / (COLS - 1);
            M.transformPosition(px / 16F, PIN_Y / 16F, PIN_Z / 16F, V);
            float x = V.x - offX, y = V.y - offY, z = V.z - offZ;
            if (w.placed) {
                jump = Math.max(jump, Math.abs(x - w.ax[c]) + Math.abs(y - w.ay[c]) + Math.abs(z - w.az[c]));
                // Each column adds a seventh of its move, so moveX ends as the average anchor
                // displacement this frame.
                moveX += (x - w.ax[c]) / COLS;
                moveY += (y - w.ay[c]) / COLS;
                moveZ += (z - w.az[c]) / COLS;
            }
            w.ax[c] = x;
            w.ay[c] = y;
            w.az[c] = z;
        }
        if (jump > TELEPORT) w.placed = false;
        if (!w.placed) { // re-appearing: start hanging along the back
            // A fresh cloth is laid out from the anchors along the torso-space direction (0, 1,
            // 0.35), normalised into the current pose.
            M.transformDirection(0F, 1F, 0.35F, V).normalize();
            w.sim.reset(w.ax, w.ay, w.az, V.x, V.y, V.z);
            w.placed = true;
            w.settle = true;
            // Setting lastStep to now means no step runs this frame, so settling happens on a
            // later frame where the anchor moves were measured.
            w.lastStep = now;
        }

        if (now - w.lastStep > 1_000_000L) {
            // Steps run only after more than 1 ms has passed, and dt is capped at 0.05 s: an 80 ms
            // frame still steps by 50 ms.
            float dt = Math.min(0.05F, (now - w.lastStep) / 1_000_000_000F);
            w.lastStep = now;
            // Pins are set before the colliders and the step so the cloth hangs from this frame's
            // anchors.
            for (int c = 0; c < COLS; c++) w.sim.pin(c, w.ax[c], w.ay[c], w.az[c]);
            bodyShapes(poseStack, body, w, offX, offY, offZ, Figure.of(state));
            w.colliders.setBlocks(w.blocks, (float) w.ox, (float) w.oy, (float) w.oz);
            weather(mc, level, state, w, dt);
            if (w.settle) { // let a fresh cloth settle, then give it the body's current velocity
                w.settle = false;
                // Body velocity is this frame's average anchor move over dt; the 24 fixed steps of
                // 1/60 s give 0.4 s of settling before it is applied.
                float vx = moveX / dt, vy = moveY / dt, vz = moveZ / dt;
                for (int k = 0; k < 24; k++) w.sim.step(1F / 60F, w.wind, w.colliders);
                w.sim.setVelocity(vx, vy, vz); // carry the body motion
            }
            w.sim.step(dt, w.wind, w.colliders);
        }

        // mesh the drawn surface; the offsets turn it back camera-relative, so a fresh pose stack is used
        ClothMesh.submit(w.sim, w.sim.drawX, w.sim.drawY, w.sim.drawZ, 0F, offX, offY, offZ, new PoseStack(),
            collector, texture, light, OverlayTexture.NO_OVERLAY);
        sweep(now);
        return true;
    }

    /** Is the torso in world view right now: its camera-relative origin vs the entity position. */
    static boolean inWorld(PoseStack poseStack, PlayerModel body, AvatarRenderState state, Vec3 cam,
                                   org.joml.Matrix4f torso) {
        // Push and pop leave the caller's pose stack as it was; the torso origin plus the camera
        // position gives a world point that must lie within 1.5 blocks of the entity on x and z,
        // and within 1.5 of three quarters of its height on y (1.35 above the feet for a height of
        // 1.8).
        poseStack.pushPose();
        body.root().translateAndRotate(poseStack);
        body.body.translateAndRotate(poseStack);
        torso.set(poseStack.last().pose());
        poseStack.popPose();
        org.joml.Vector3f v = torso.transformPosition(0, 0, 0, new org.joml.Vector3f());
        double tx = v.x + cam.x, ty = v.y + cam.y, tz = v.z + cam.z;
        return Math.abs(tx - state.x) <= 1.5 && Math.abs(ty - (state.y + state.boundingBoxHeight * 0.75)) <= 1.5
            && Math.abs(tz - state.z) <= 1.5;
    }

    /**
     * Body colliders (origin-relative), plus the figure's cloak colliders and a plane at the back of the torso.
     */
    private static void bodyShapes(PoseStack poseStack, PlayerModel body, Wearer w,
                                    float offX, float offY, float offZ, Figure.Shape figure) {
        // The overload clears the colliders first, so they are rebuilt in order: body boxes,
        // figure colliders, then the back plane.
        bodyShapes(poseStack, body, w.colliders, offX, offY, offZ, BODY_PAD);
        poseStack.pushPose();
        body.root().translateAndRotate(poseStack);
        body.body.translateAndRotate(poseStack);
        org.joml.Matrix4f m = poseStack.last().pose();
        // In torso space this is 6 pixels down and 2 pixels toward -z, the torso box's -z face at
        // mid height.
        m.transformPosition(0F, 0.375F, -0.125F, V); // point on the torso
        float px = V.x - offX, py = V.y - offY, pz = V.z - offZ;
        m.transformDirection(0F, 0F, 1F, V); // torso's z axis as the plane normal
        if (figure != null)
            figure.cloakColliders(w.colliders, new org.joml.Matrix4f().translation(-offX, -offY, -offZ).mul(m));
        poseStack.popPose();
        w.colliders.addPlane(px, py, pz, V.x, V.y, V.z);
    }

    static void bodyShapes(PoseStack poseStack, PlayerModel body, ClothColliders col,
                                   float offX, float offY, float offZ, float pad) {
        col.clear();
        // torso, legs and arms as padded boxes
        box(poseStack, body, pad, body.body, null, -4, 0, -2, 4, 12, 2, col, offX, offY, offZ);
        leg(poseStack, body, pad, body.leftLeg, "left_shin", col, offX, offY, offZ);
        leg(poseStack, body, pad, body.rightLeg, "right_shin", col, offX, offY, offZ);
        box(poseStack, body, pad, body.leftArm, null, -1, -2, -2, 3, 10, 2, col, offX, offY, offZ);
        box(poseStack, body, pad, body.rightArm, null, -3, -2, -2, 1, 10, 2, col, offX, offY, offZ);
    }

    /** A leg as upper+lower segments (a child shin) so a bent (walking) leg routes cloth around the bend. */
    private static void leg(PoseStack poseStack, PlayerModel body, float pad, ModelPart leg, String shin,
                             ClothColliders col, float offX, float offY, float offZ) {
        if (leg.hasChild(shin)) {
            box(poseStack, body, pad, leg, null, -2, 0, -2, 2, 6, 2, col, offX, offY, offZ);
            // Same local extents as the upper box, but nested under the shin transform so it
            // follows the bend.
            box(poseStack, body, pad, leg, leg.getChild(shin), -2, 0, -2, 2, 6, 2, col, offX, offY, offZ);
        } else {
            box(poseStack, body, pad, leg, null, -2, 0, -2, 2, 12, 2, col, offX, offY, offZ);
        }
    }

    /** One body part as an oriented box in the origin-relative frame. */
    private static void box(PoseStack poseStack, PlayerModel body, float pad, ModelPart part, ModelPart child,
                             float x0, float y0, float z0, float x1, float y1, float z1, ClothColliders col,
                             float offX, float offY, float offZ) {
        poseStack.pushPose();
        body.root().translateAndRotate(poseStack);
        part.translateAndRotate(poseStack);
        if (child != null) child.translateAndRotate(poseStack); // nest under the parent: a bent leg follows its shin
        org.joml.Matrix4f m = poseStack.last().pose();
        // The box centre in blocks is the pixel midpoint over 16, hence /32: the torso's
        // (-4,0,-2)..(4,12,2) gives (0, 0.375, 0).
        m.transformPosition((x0 + x1) / 32F, (y0 + y1) / 32F, (z0 + z1) / 32F, V);
        float cx = V.x - offX, cy = V.y - offY, cz = V.z - offZ;
        m.transformDirection(1, 0, 0, V);
        // Each transformed unit axis has length 16 times the block size of one pixel, so sa is
        // blocks per pixel along that axis and dividing by la normalises it.
        float sa = V.length() / 16F, ax = V.x, ay = V.y, az = V.z;
        m.transformDirection(0, 1, 0, V);
        float sb = V.length() / 16F, bx = V.x, by = V.y, bz = V.z;
        m.transformDirection(0, 0, 1, V);
        float sc = V.length() / 16F, cxAxis = V.x, cyAxis = V.y, czAxis = V.z;
        poseStack.popPose();
        float la = sa * 16F, lb = sb * 16F, lc = sc * 16F;
        // A collapsed axis cannot be normalised, so that box is skipped.
        if (la < 1e-6F || lb < 1e-6F || lc < 1e-6F) return;
        col.addBox(cx, cy, cz,
            ax / la, ay / la, az / la,
            bx / lb, by / lb, bz / lb,
            cxAxis / lc, cyAxis / lc, czAxis / lc,
            ((x1 - x0) / 2F + pad) * sa, ((y1 - y0) / 2F + pad) * sb, ((z1 - z0) / 2F + pad) * sc);
    }

    /** Drive the wearer's wind from vanilla weather + TM's area density. */
    private static void weather(Minecraft mc, ClientLevel level, AvatarRenderState state,
                                           Wearer w, float dt) {
        weather(mc, level, state, w.wind, w.in, dt);
    }

    /**
     * Drive a wind + inputs from vanilla weather + TM's area density + this avatar's water/sky state.
     */
    static void weather(Minecraft mc, ClientLevel level, AvatarRenderState state,
                                 ClothWind wind, ClothWind.Inputs in, float dt) {
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Weather is sampled at the top of the avatar's bounding box.
        BlockPos head = BlockPos.containing(state.x, state.y + state.boundingBoxHeight, state.z);
        boolean sky = level.canSeeSky(head);
        in.outdoors = sky ? 1F : 0F;
        in.rain = level.isRainingAt(head) ? level.getRainLevel(pt) : 0F;
        // Thunder counts only under open sky, and rain only where it is raining at that block.
        in.thunder = sky ? level.getThunderLevel(pt) : 0F;
        in.inWater = state.isInWater;
        // TM area density — only sampled near the player.
        boolean near = mc.player != null && mc.player.distanceToSqr(state.x, state.y, state.z) < AREA_REACH * AREA_REACH;
        in.snow = near ? com.callanor.tacticalmovement.client.ScreenFx.areaDensity(com.callanor.tacticalmovement.client.ScreenFx.Fx.SNOW) : 0F;
        in.fire = near ? com.callanor.tacticalmovement.client.ScreenFx.areaDensity(com.callanor.tacticalmovement.client.ScreenFx.Fx.FIRE) : 0F;
        in.water = near ? com.callanor.tacticalmovement.client.ScreenFx.areaDensity(com.callanor.tacticalmovement.client.ScreenFx.Fx.WATER) : 0F;
        in.dust = near ? com.callanor.tacticalmovement.client.ScreenFx.areaDensity(com.callanor.tacticalmovement.client.ScreenFx.Fx.DUST) : 0F;
        in.mist = near ? com.callanor.tacticalmovement.client.ScreenFx.areaDensity(com.callanor.tacticalmovement.client.ScreenFx.Fx.MIST) : 0F;
        in.sand = near ? com.callanor.tacticalmovement.client.ScreenFx.areaDensity(com.callanor.tacticalmovement.client.ScreenFx.Fx.SAND) : 0F;
        // Game ticks plus the partial tick, divided by 20, give a time in seconds.
        wind.update(dt, (level.getGameTime() + pt) / 20F, in);
    }

    private static void sweep(long now) {
        // Runs at most once every 5 seconds.
        if (now - lastSweep < 5_000_000_000L) return;
        lastSweep = now;
        Iterator<Wearer> it = WEARERS.values().iterator();
        while (it.hasNext()) if (now - it.next().lastSeen > FORGET_NS) it.remove();
    }

    /**
     * Drops every wearer; any avatar drawn afterwards starts from a freshly seeded cloth.
     */
    public static void clear() {
        WEARERS.clear();
    }
}
