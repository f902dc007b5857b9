/*
 * Turns a posed PlayerModel into a capsule figure. draw measures joint points and axes by
 * replaying each part's translateAndRotate chain into a fresh matrix (pose), converting pixel
 * offsets to blocks (at) and axes to unit vectors (dir), and fills a BodyRig.Joints. It then sets
 * BodyRig's shared static switches for figure shape and detail level and calls drawPosed, which
 * picks garment physics, clothing capsules or the player body. Finally blocks put those switches
 * back, so each draw must finish before the next starts. armShape does the same measuring for one
 * first-person arm.
 */
package com.callanor.tacticalmovement.client.cutscene.body;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.callanor.tacticalmovement.client.cosmetics.ClothingModel;
import com.callanor.tacticalmovement.client.cosmetics.FigurePose;
import com.callanor.tacticalmovement.client.cosmetics.physics.Figure;
import com.callanor.tacticalmovement.client.cosmetics.physics.GarmentPhysics;
import com.callanor.tacticalmovement.client.npc.FakePlayers;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws a player with the {@link BodyRig} silhouette instead of the cubical
 * model, posed by measuring the joints straight out of the {@code PlayerModel}.
 *
 * <p>Returns {@code false} when the rig can't run for this model (no
 * forearm/shin children, or a fake player), so the caller can draw the model
 * itself.
 */
public final class PlayerRig {

    private PlayerRig() {
    }

    /** Master switch for the rig. */
    public static boolean enabled = true;

    /** Squared-distance thresholds (in blocks) for the rig's level of detail. */
    private static final double HIGH_DETAIL_BLOCKS = 8.0;
    /**
     * Both values are plain distances that detailFor squares before comparing: under 8 blocks from
     * the camera gives level 0, under 20 gives level 1, and anything farther gives level 2.
     */
    private static final double MEDIUM_DETAIL_BLOCKS = 20.0;

    /**
     * Implemented by the player model: exposes whether the skin uses slim arms
     * and which avatar state the model is being posed for.
     */
    public interface SlimAccess {
        boolean tacticalMovement$slim();

        /**
         * The avatar state this model is being drawn for, or null.
         */
        AvatarRenderState tacticalMovement$posedFor();
    }

    /** Inset applied to the body capsules where cloth is worn over them. */
    private static final float UNDER_CLOTH_INSET = 0.25f;

    /**
     * Draw the body rig for {@code model}. Returns false (draw nothing) when
     * the model isn't a full articulated figure this rig understands — arms
     * and legs without forearm/shin children — or when it is posed for a fake
     * player.
     */
    public static boolean draw(PlayerModel m, PoseStack poseStack, VertexConsumer vc, int light, int overlay, int color) {
        // Any false return happens before BodyRig state is touched, leaving the caller to draw the
        // ordinary model.
        if (!enabled) return false;
        // Without forearms/shins there are no capsule joints to measure.
        if (!m.rightArm.hasChild("right_forearm") || !m.leftArm.hasChild("left_forearm")
                || !m.rightLeg.hasChild("right_shin") || !m.leftLeg.hasChild("left_shin"))
            return false;
        // Fake players keep the ordinary model.
        if (m instanceof SlimAccess access && FakePlayers.is(access.tacticalMovement$posedFor()))
            return false;

        // Joint centers through the model parts' own transforms.
        ModelPart root = m.root();

        // Slim (Alex) skins have narrower arms.
        boolean slim = (m instanceof SlimAccess access) && access.tacticalMovement$slim();
        float aw = slim ? 3f : 4f;

        BodyRig.Joints j = new BodyRig.Joints();
        j.armWidth = aw;

        // ── Torso ──
        Matrix4f body = pose(root, m.body);
        // The body pivot is the neck. 12 model pixels down the body's local +Y (0.75 blocks once
        // at divides by 16) is the pelvis.
        j.neck = at(body, 0, 0, 0);
        j.pelvis = at(body, 0, 12, 0);
        j.mid = j.neck.lerp(j.pelvis, 0.5); // halfway between neck and pelvis
        // Model space points +Y down, so the negated axes give right, up and front. The one torso
        // frame is copied into the pelvis, mid and neck frames, so all three agree.
        Vec3 tR = dir(body, -1, 0, 0), tU = dir(body, 0, -1, 0), tF = dir(body, 0, 0, -1);
        j.pR = tR;
        j.pU = tU;
        j.pF = tF;// torso frame at the pelvis
        j.mR = tR;
        j.mU = tU;
        j.mF = tF;// at the mid
        j.cR = tR;
        j.cU = tU;
        j.cF = tF;// at the neck

        // Head frame and base.
        Matrix4f head = pose(root, m.head);
        j.hR = dir(head, -1, 0, 0);
        j.hU = dir(head, 0, -1, 0);
        j.hF = dir(head, 0, 0, -1);
        // Head pivot point; it replaces the neck joint below, after torsoTop has saved the body's
        // neck.
        Vec3 headBase = at(head, 0, 0, 0);

        // ── Arms (through the forearm pivots) ──
        float cr = slim ? -0.5f : -1f, cl = slim ? 0.5f : 1f; // arm centre line, narrower for slim arms
        // The forearm matrix chains root, upper arm and forearm, so it carries the upper arm's
        // swing as well as the elbow bend.
        Matrix4f armR = pose(root, m.rightArm), fR = pose(root, m.rightArm, m.rightArm.getChild("right_forearm"));
        Matrix4f armL = pose(root, m.leftArm), fL = pose(root, m.leftArm, m.leftArm.getChild("left_forearm"));
        // The shoulder is 2 pixels above the arm pivot on the arm's centre line (cr/cl, half a
        // pixel inward for 3-pixel slim arms). The elbow is the forearm pivot, and the hand is 6
        // pixels (0.375 blocks) down the forearm.
        j.shoulderR = at(armR, cr, -2, 0);
        j.elbowR = at(fR, cr, 0, 0);
        j.handR = at(fR, cr, 6, 0);
        j.shoulderL = at(armL, cl, -2, 0);
        j.elbowL = at(fL, cl, 0, 0);
        j.handL = at(fL, cl, 6, 0);
        // Elbows bend toward the upper arm's +Z.
        j.elbowPoleR = dir(armR, 0, 0, 1);
        // Knees below take the thigh's -Z instead, the opposite side from the elbows.
        j.elbowPoleL = dir(armL, 0, 0, 1);

        // ── Legs (through shin pivots) ──
        Matrix4f legR = pose(root, m.rightLeg), sR = pose(root, m.rightLeg, m.rightLeg.getChild("right_shin"));
        Matrix4f legL = pose(root, m.leftLeg), sL = pose(root, m.leftLeg, m.leftLeg.getChild("left_shin"));
        j.hipR = at(legR, 0, 0, 0);
        j.kneeR = at(sR, 0, 0, 0);
        j.footR = at(sR, 0, 6, 0);
        j.hipL = at(legL, 0, 0, 0);
        j.kneeL = at(sL, 0, 0, 0);
        j.footL = at(sL, 0, 6, 0);
        j.kneePoleR = dir(legR, 0, 0, -1);
        j.kneePoleL = dir(legL, 0, 0, -1);

        // The torso top stays at the body's neck; the neck joint moves to the head base.
        j.torsoTop = j.neck;
        // Order matters here. torsoTop must copy the body's neck before neck is overwritten with
        // headBase, or the torso would end at the head pivot.
        j.neck = headBase;

        // Visibility of each model part and overlay layer; an overlay is a child of its part and
        // hides with it.
        boolean[] show = {m.head.visible, m.body.visible, m.rightArm.visible, m.leftArm.visible, m.rightLeg.visible,
                m.leftLeg.visible, m.head.visible && m.hat.visible, m.body.visible && m.jacket.visible,
                m.rightArm.visible && m.rightSleeve.visible, m.leftArm.visible && m.leftSleeve.visible,
                m.rightLeg.visible && m.rightPants.visible, m.leftLeg.visible && m.leftPants.visible};

        // The avatar this model is posed for, if it can tell.
        AvatarRenderState state = m instanceof ClothingModel cm ? cm.posedFor()
                : m instanceof SlimAccess access ? access.tacticalMovement$posedFor() : null;

        // One shape decision for the figure, shared by every draw path; the
        // rig's globals are restored afterwards.
        Figure.Shape figure = Figure.of(state);
        // Previous values of the three shared switches, so the finally block can restore them for
        // other draws.
        boolean joins = BodyRig.joinLimbs;
        boolean wasHuman = BodyRig.humanBody;
        BodyRig.joinLimbs = Figure.joins(figure);
        BodyRig.humanBody = Figure.human(figure);
        int lod = BodyRig.detail;
        BodyRig.detail = detailFor(state);
        // finally restores the switches even if drawing throws, so a failed draw doesn't leave
        // this figure's shape set.
        try {
            drawPosed(m, poseStack, vc, j, show, state, figure, light, overlay, color);
        } finally {
            BodyRig.joinLimbs = joins;
            BodyRig.humanBody = wasHuman;
            BodyRig.detail = lod;
        }
        return true;
    }

    private static int detailFor(AvatarRenderState state) {
        // Level 0, the near-camera level, is returned for a null state, for id -2000000 and for a
        // non-finite distance. Example: a player 10 blocks away gives d2 = 100, which is at least
        // 64 but under 400, so level 1.
        if (state == null || state.id == FigurePose.ID) return 0;
        var mc = Minecraft.getInstance();
        // Distance from the camera the frame is rendered from.
        Vec3 cam = mc.gameRenderer.mainCamera().position();
        double dx = state.x - cam.x, dy = state.y - cam.y, dz = state.z - cam.z;
        double d2 = dx * dx + dy * dy + dz * dz;
        if (!Double.isFinite(d2)) return 0;
        return d2 < HIGH_DETAIL_BLOCKS * HIGH_DETAIL_BLOCKS ? 0
                : d2 < MEDIUM_DETAIL_BLOCKS * MEDIUM_DETAIL_BLOCKS ? 1 : 2;
    }

    // Clothing models go through the garment physics (or the clothing
    // capsules as a fallback); everything else is drawn as a player body.
    private static void drawPosed(PlayerModel m, PoseStack poseStack, VertexConsumer vc,
                                  BodyRig.Joints j, boolean[] show, AvatarRenderState state,
                                  Figure.Shape figure, int light, int overlay, int color) {
        // Clothing models set meshShape only for the garment call, and it is cleared in finally
        // either way.
        if (m instanceof ClothingModel clothing) {
            BodyRig.meshShape = figure;
            try {
                // A false return from GarmentPhysics.draw falls back to the clothing capsules on
                // the same joints and piece.
                if (!GarmentPhysics.draw(poseStack.last(), vc, j, show, clothing, light, overlay, color))
                    BodyRig.drawClothing(poseStack.last(), vc, j, show, clothing.piece(), light, overlay, color);
            } finally {
                BodyRig.meshShape = null;
            }
        } else {
            // Body capsules are inset under worn cloth, bare skin isn't.
            boolean torsoCloth = state != null && GarmentPhysics.wearsCloth(state, true);
            boolean legCloth = state != null && GarmentPhysics.wearsCloth(state, false);
            // Leg cloth also insets the torso, but torso cloth alone leaves the legs flush.
            BodyRig.torsoInset = (torsoCloth || legCloth) ? UNDER_CLOTH_INSET : 0f;
            BodyRig.legInset = legCloth ? UNDER_CLOTH_INSET : 0f;
            BodyRig.meshShape = figure;
            // Any non-null figure shape cancels the leg inset, whatever is worn.
            if (BodyRig.meshShape != null) BodyRig.legInset = 0f;
            // Per-texel alpha of the skin, so transparent skin texels stay transparent.
            BodyRig.skinMask = state != null && state.skin != null
                    ? SkinAlpha.of(state.skin.body().texturePath()) : null;
            // Bare parts use the skin's voxel pieces.
            BodyRig.voxelTorso = !torsoCloth;
            BodyRig.voxelLegs = !legCloth;
            try {
                BodyRig.drawPlayer(poseStack.last(), vc, j, show, light, overlay, color);
            } finally {
                // These are reset to fixed values (0, null, true), not to what the fields held
                // before this call.
                BodyRig.torsoInset = 0f;
                BodyRig.legInset = 0f;
                BodyRig.meshShape = null;
                BodyRig.skinMask = null;
                BodyRig.voxelTorso = true;
                BodyRig.voxelLegs = true;
            }
        }
    }

    // Forearm bend (radians) for the first-person arm.
    public static float fpElbow = 0.22f;

    // ── Utilities ──────────────────────────────────────────────────────

    private static Matrix4f pose(ModelPart root, ModelPart... chain) {
        // A fresh stack starts from identity, so the matrix ignores the caller's poseStack. The
        // copy keeps the matrix independent of ps.
        PoseStack ps = new PoseStack();
        root.translateAndRotate(ps);
        for (ModelPart p : chain) p.translateAndRotate(ps);
        return new Matrix4f(ps.last().pose());
    }

    private static Vec3 at(Matrix4f m, float px, float py, float pz) {
        // Pixel offsets become blocks, so (0, 12, 0) is 0.75 blocks along the part's +Y before the
        // matrix applies.
        Vector3f v = m.transformPosition(px / 16f, py / 16f, pz / 16f, new Vector3f());
        return new Vec3(v.x, v.y, v.z);
    }

    private static Vec3 dir(Matrix4f m, float x, float y, float z) {
        // transformDirection skips translation, and normalizing strips any part scale so the
        // frames stay unit length.
        Vector3f v = m.transformDirection(x, y, z, new Vector3f());
        return new Vec3(v.x, v.y, v.z).normalize();
    }

    // ── First-person arm ───────────────────────────────────────────────

    /**
     * A capsule arm's joints in the arm part's own space. {@code right} names
     * which arm; {@code width} is that arm's.
     */
    public record ArmShape(Vec3 shoulder, Vec3 elbow, Vec3 hand, Vec3 front, float width, boolean right) {
        /**
         * Draw the arm through the given pose.
         */
        public void draw(PoseStack.Pose pose, VertexConsumer vc, int light, boolean sleeve) {
            BodyRig.drawArm(pose, vc, shoulder, elbow, hand, front, width, right, sleeve, light);
        }
    }

    /**
     * The capsule arm for first person, or null when the rig can't run.
     * {@code arm} is that hand's own {@code ModelPart}; the forearm's pose is
     * reset and its {@code xRot} set to {@link #fpElbow} on every call.
     */
    public static ArmShape armShape(PlayerModel m, ModelPart arm, boolean right) {
        String fore = right ? "right_forearm" : "left_forearm";
        if (!enabled || !arm.hasChild(fore)) return null;
        ModelPart forearm = arm.getChild(fore);
        // resetPose runs first so the bend is set, not added. The caller's forearm part keeps xRot
        // = -fpElbow after this call.
        forearm.resetPose();
        forearm.xRot = -fpElbow;

        boolean slim = (m instanceof SlimAccess access) && access.tacticalMovement$slim();
        float cx = right ? (slim ? -0.5f : -1f) : (slim ? 0.5f : 1f);

        // Unlike draw, no root transform is applied, so the points are in the space the arm part
        // is placed in.
        PoseStack ps = new PoseStack();
        arm.translateAndRotate(ps);
        Matrix4f upperPose = new Matrix4f(ps.last().pose());
        forearm.translateAndRotate(ps);
        Matrix4f forePose = new Matrix4f(ps.last().pose());

        // Front is the upper arm's -Z, opposite the +Z that draw uses as the elbow pole.
        return new ArmShape(at(upperPose, cx, -2f, 0), at(forePose, cx, 0, 0), at(forePose, cx, 6, 0),
                dir(upperPose, 0, 0, -1), slim ? 3f : 4f, right);
    }

}
