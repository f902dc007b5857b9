/*
 * The jointed body the cutscene figures, rigged mobs and capsule players are drawn with. A Pose
 * gives the pelvis frame, spine bend and twist, head turn and the hand and foot targets with
 * optional elbow and knee hints; solve() turns it into Joints by hanging the torso off the pelvis
 * and reaching each limb with a two-bone solve. Animators are bound to entity ids with attach()
 * and drawn in place of the entity by submit()/submitMob(). Without a meshShape every part is drawn
 * as a box strip between consecutive joint sections, textured from the 64×64 skin layout. With one,
 * each part is a PartMesh built from the body profile and the shape's heights, placed along the
 * same sections; garment vertices pass through the cloth when it is set, the legs join the torso
 * through HipSeam when joinLimbs is set, and the skin mask adds voxel walls to the overlay layers.
 */
package com.callanor.tacticalmovement.client.cutscene.body;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import com.callanor.tacticalmovement.client.cosmetics.ClothingModel;
import com.callanor.tacticalmovement.client.cosmetics.physics.BodyProfile;
import com.callanor.tacticalmovement.client.cosmetics.physics.Figure;
import com.callanor.tacticalmovement.client.cosmetics.physics.FigureCloth;
import com.callanor.tacticalmovement.client.cosmetics.physics.FigureSurface;
import com.callanor.tacticalmovement.client.cosmetics.physics.GarmentSurface;
import com.callanor.tacticalmovement.client.cosmetics.physics.PartMesh;
import com.callanor.tacticalmovement.client.cosmetics.physics.SectionMapper;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public final class BodyRig {
    private BodyRig() {
    }

    /** Limb and torso segment length: 6 model pixels. */
    private static final double SEG = 6.0 / 16.0;

    // ── Draw switches the callers set around one draw ──
    public static Figure.Shape meshShape;
    public static int detail;
    public static FigureCloth cloth;
    public static float legInset, torsoInset;
    public static boolean joinLimbs, humanBody;
    public static boolean voxelTorso = true, voxelLegs = true;
    public static long[] skinMask;

    /** Gives the pose of a bound figure at a partial tick. */
    public interface Animator {
        Pose pose(float pt);
    }

    /** The body parts a garment can wrap. */
    public enum GarmentPart { TORSO, ARM_R, ARM_L, LEG_R, LEG_L }

    /** What a driver asks of the body; null targets hang straight. */
    public static final class Pose {
        public Vec3 pelvis, up, front;
        public float bend, twist, headYaw, headPitch;
        /** Head roll about its forward axis, radians. */
        public float lean;
        public Vec3 handR, handL, footR, footL;
        /** Directions the elbows and knees should bend toward. */
        public Vec3 elbowR, elbowL, kneeR, kneeL;
        public boolean hideHead, hideArmR, hideArmL;

        /** The body's right, from its front and up. */
        public Vec3 right() {
            return front.cross(up).normalize();
        }
    }

    /** Solved joint points and the pelvis (p), mid (m), chest (c) and head (h) frames. */
    public static final class Joints {
        public Vec3 pelvis, mid, neck, torsoTop, headCenter, eyes;
        public Vec3 pR, pU, pF, mR, mU, mF, cR, cU, cF, hR, hU, hF;
        public Vec3 shoulderR, elbowR, handR, shoulderL, elbowL, handL;
        public Vec3 hipR, kneeR, footR, hipL, kneeL, footL;
        public Vec3 elbowPoleR, elbowPoleL, kneePoleR, kneePoleL;
        public float armWidth = 4f;
        public boolean hideHead, hideArmR, hideArmL;
    }

    // ── Bound figures ──
    private static final Map<Integer, Animator> BOUND = new HashMap<>();

    public static void attach(int entityId, Animator animator) {
        BOUND.put(entityId, animator);
    }

    public static void detach(int entityId) {
        BOUND.remove(entityId);
    }

    public static boolean has(int entityId) {
        return BOUND.containsKey(entityId);
    }

    /** Rotates v around the unit axis by angle radians (right-handed). */
    public static Vec3 rot(Vec3 v, Vec3 axis, double angle) {
        double c = Math.cos(angle), s = Math.sin(angle);
        return v.scale(c).add(axis.cross(v).scale(s)).add(axis.scale(axis.dot(v) * (1 - c)));
    }

    /** Solves the pose; mirror swaps the left and right limb targets. */
    public static Joints solve(Pose p, boolean mirror) {
        Joints j = new Joints();
        j.hideHead = p.hideHead;
        j.hideArmR = mirror ? p.hideArmL : p.hideArmR;
        j.hideArmL = mirror ? p.hideArmR : p.hideArmL;
        j.pelvis = p.pelvis;
        j.pU = p.up.normalize();
        j.pF = p.front.subtract(j.pU.scale(p.front.dot(j.pU))).normalize();
        j.pR = j.pF.cross(j.pU).normalize();
        // Half the bend and twist at the mid, all of it at the chest.
        j.mU = rot(j.pU, j.pR, -p.bend * 0.5);
        j.mF = rot(rot(j.pF, j.pR, -p.bend * 0.5), j.mU, p.twist * 0.5);
        j.mR = j.mF.cross(j.mU).normalize();
        j.cU = rot(j.pU, j.pR, -p.bend);
        j.cF = rot(rot(j.pF, j.pR, -p.bend), j.cU, p.twist);
        j.cR = j.cF.cross(j.cU).normalize();
        j.mid = j.pelvis.add(j.pU.scale(SEG));
        j.neck = j.mid.add(j.mU.scale(SEG));
        j.torsoTop = j.neck;
        Vec3 turnedRight = rot(j.cR, j.cU, -p.headYaw);
        j.hU = rot(j.cU, turnedRight, -p.headPitch);
        j.hF = rot(rot(j.cF, j.cU, -p.headYaw), turnedRight, -p.headPitch);
        j.hU = rot(j.hU, j.hF, p.lean);
        j.hR = j.hF.cross(j.hU).normalize();
        j.hU = j.hR.cross(j.hF).normalize();
        j.headCenter = j.neck.add(j.hU.scale(0.25));
        j.eyes = j.neck.add(j.hU.scale(0.22)).add(j.hF.scale(0.25));

        double side = (4 + j.armWidth / 2) / 16.0;
        j.shoulderR = j.neck.add(j.cR.scale(side));
        j.shoulderL = j.neck.subtract(j.cR.scale(side));
        Vec3 elbowR = mirror ? p.elbowL : p.elbowR, elbowL = mirror ? p.elbowR : p.elbowL;
        j.elbowPoleR = elbowR != null ? elbowR : j.cF.scale(-1);
        j.elbowPoleL = elbowL != null ? elbowL : j.cF.scale(-1);
        Vec3 handR = mirror ? p.handL : p.handR, handL = mirror ? p.handR : p.handL;
        Vec3[] r = reach(j.shoulderR, handR, j.cU, j.elbowPoleR);
        j.elbowR = r[0];
        j.handR = r[1];
        r = reach(j.shoulderL, handL, j.cU, j.elbowPoleL);
        j.elbowL = r[0];
        j.handL = r[1];

        j.hipR = j.pelvis.add(j.pR.scale(1.9 / 16));
        j.hipL = j.pelvis.subtract(j.pR.scale(1.9 / 16));
        Vec3 kneeR = mirror ? p.kneeL : p.kneeR, kneeL = mirror ? p.kneeR : p.kneeL;
        j.kneePoleR = kneeR != null ? kneeR : j.pF;
        j.kneePoleL = kneeL != null ? kneeL : j.pF;
        r = reach(j.hipR, mirror ? p.footL : p.footR, j.pU, j.kneePoleR);
        j.kneeR = r[0];
        j.footR = r[1];
        r = reach(j.hipL, mirror ? p.footR : p.footL, j.pU, j.kneePoleL);
        j.kneeL = r[0];
        j.footL = r[1];
        return j;
    }

    /** Two equal bones from root toward target (straight down the frame when null); {joint, end}. */
    private static Vec3[] reach(Vec3 root, Vec3 target, Vec3 up, Vec3 pole) {
        if (target == null) target = root.subtract(up.scale(2 * SEG));
        Vec3 to = target.subtract(root);
        double d = Math.clamp(to.length(), 1e-4, 2 * SEG - 1e-4);
        Vec3 n = to.length() < 1e-4 ? up.scale(-1) : to.normalize();
        Vec3 side = pole.subtract(n.scale(pole.dot(n)));
        if (side.length() < 1e-6) side = n.cross(Math.abs(n.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0));
        side = side.normalize();
        double a = d / 2, h = Math.sqrt(Math.max(0, SEG * SEG - a * a));
        return new Vec3[] {root.add(n.scale(a)).add(side.scale(h)), root.add(n.scale(d))};
    }

    // ── Garment sections: centre, right, up, forward and texture row, GarmentSurface.STRIDE floats ──
    public static float[] garmentSections(Joints j, GarmentPart part) {
        return switch (part) {
            case TORSO -> sections(new Vec3[] {j.torsoTop, j.mid, j.pelvis},
                    new Vec3[][] {{j.cR, j.cU, j.cF}, {j.mR, j.mU, j.mF}, {j.pR, j.pU, j.pF}});
            case ARM_R -> limbSections(j.shoulderR, j.elbowR, j.handR, j.cF);
            case ARM_L -> limbSections(j.shoulderL, j.elbowL, j.handL, j.cF);
            case LEG_R -> limbSections(j.hipR, j.kneeR, j.footR, j.pF);
            case LEG_L -> limbSections(j.hipL, j.kneeL, j.footL, j.pF);
        };
    }

    private static float[] limbSections(Vec3 a, Vec3 b, Vec3 c, Vec3 front) {
        Vec3[] upper = frame(a, b, front), lower = frame(b, c, front);
        Vec3[] knee = frame(a, c, front);
        return sections(new Vec3[] {a, b, c}, new Vec3[][] {upper, knee, lower});
    }

    /** {right, up, forward} of a limb running from a to b, up pointing back at a. */
    private static Vec3[] frame(Vec3 a, Vec3 b, Vec3 front) {
        Vec3 up = a.subtract(b).normalize();
        Vec3 fwd = front.subtract(up.scale(front.dot(up)));
        fwd = fwd.length() < 1e-6 ? up.cross(new Vec3(1, 0, 0)).normalize() : fwd.normalize();
        return new Vec3[] {fwd.cross(up).normalize(), up, fwd};
    }

    private static float[] sections(Vec3[] centres, Vec3[][] frames) {
        float[] out = new float[centres.length * GarmentSurface.STRIDE];
        for (int i = 0; i < centres.length; i++) {
            Vec3[] f = {centres[i], frames[i][0], frames[i][1], frames[i][2]};
            for (int k = 0; k < 4; k++) {
                out[i * GarmentSurface.STRIDE + k * 3] = (float) f[k].x;
                out[i * GarmentSurface.STRIDE + k * 3 + 1] = (float) f[k].y;
                out[i * GarmentSurface.STRIDE + k * 3 + 2] = (float) f[k].z;
            }
            out[i * GarmentSurface.STRIDE + 12] = i * 6f;
        }
        return out;
    }

    // ── Submitting bound figures ──
    private static float partialTick() {
        return Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(true);
    }

    public static void submit(AvatarRenderState avatar, PoseStack poseStack, SubmitNodeCollector collector) {
        Animator animator = BOUND.get(avatar.id);
        if (animator == null || avatar.skin == null) return;
        Joints j = solve(animator.pose(partialTick()), false);
        boolean[] show = new boolean[12];
        java.util.Arrays.fill(show, true);
        submitJoints(avatar, j, show, avatar.skin.body().texturePath(), poseStack, collector);
    }

    public static void submitMob(LivingEntityRenderState state, int entityId, Identifier texture,
                                 PoseStack poseStack, SubmitNodeCollector collector) {
        Animator animator = BOUND.get(entityId);
        if (animator != null) submitMobPose(state, animator.pose(partialTick()), texture, null, poseStack, collector);
    }

    /** Draws a mob in the given pose, then its wound texture over the same body when there is one. */
    public static void submitMobPose(LivingEntityRenderState state, Pose pose, Identifier texture, Identifier woundTexture,
                                     PoseStack poseStack, SubmitNodeCollector collector) {
        Joints j = solve(pose, false);
        // Mobs have no overlay layers.
        boolean[] show = {true, true, true, true, true, true, false, false, false, false, false, false};
        submitJoints(state, j, show, texture, poseStack, collector);
        if (woundTexture != null) submitJoints(state, j, show, woundTexture, poseStack, collector);
    }

    private static void submitJoints(LivingEntityRenderState state, Joints j, boolean[] show, Identifier texture,
                                     PoseStack poseStack, SubmitNodeCollector collector) {
        poseStack.pushPose();
        // Joints are in world space; the stack stands at the entity.
        poseStack.translate(-state.x, -state.y, -state.z);
        collector.submitCustomGeometry(poseStack, RenderTypes.entityTranslucent(texture),
                (pose, vc) -> drawPlayer(pose, vc, j, show, state.lightCoords, OverlayTexture.NO_OVERLAY, -1));
        poseStack.popPose();
    }

    // ── Drawing ──
    /** Body parts in the order of show: head, body, arms, legs, then hat, jacket, sleeves, pants. */
    public static void drawPlayer(PoseStack.Pose pose, VertexConsumer vc, Joints j, boolean[] show,
                                  int light, int overlay, int color) {
        Tex t = new Tex(64f, light, overlay, color);
        if (meshShape != null) {
            drawFigure(pose, vc, j, show, meshShape, light, overlay, color);
            return;
        }
        if (show[0] && !j.hideHead) head(pose, vc, j, t, 0, 0, 0f);
        if (show[6] && !j.hideHead) head(pose, vc, j, t, 32, 0, 0.5f);
        if (show[1]) part(pose, vc, j, GarmentPart.TORSO, t, 16, 16, 8f, -torsoInset);
        if (show[7]) part(pose, vc, j, GarmentPart.TORSO, t, 16, 32, 8f, 0.25f);
        if (show[2] && !j.hideArmR) part(pose, vc, j, GarmentPart.ARM_R, t, 40, 16, j.armWidth, 0f);
        if (show[8] && !j.hideArmR) part(pose, vc, j, GarmentPart.ARM_R, t, 40, 32, j.armWidth, 0.25f);
        if (show[3] && !j.hideArmL) part(pose, vc, j, GarmentPart.ARM_L, t, 32, 48, j.armWidth, 0f);
        if (show[9] && !j.hideArmL) part(pose, vc, j, GarmentPart.ARM_L, t, 48, 48, j.armWidth, 0.25f);
        if (show[4]) part(pose, vc, j, GarmentPart.LEG_R, t, 0, 16, 4f, -legInset);
        if (show[10]) part(pose, vc, j, GarmentPart.LEG_R, t, 0, 32, 4f, 0.25f);
        if (show[5]) part(pose, vc, j, GarmentPart.LEG_L, t, 16, 48, 4f, -legInset);
        if (show[11]) part(pose, vc, j, GarmentPart.LEG_L, t, 0, 48, 4f, 0.25f);
    }

    /** Clothing capsules: the piece's torso and limb layers over the shown parts (armour layout). */
    public static void drawClothing(PoseStack.Pose pose, VertexConsumer vc, Joints j, boolean[] show,
                                    ClothingModel.Piece piece, int light, int overlay, int color) {
        drawMeshLayer(pose, vc, j, piece.torso, false, light, overlay, color);
        for (int side = 0; side < 2; side++) {
            boolean right = side == 0;
            if (show[right ? 2 : 3]) drawMeshSleeve(pose, vc, j, right, piece.limbs, light, overlay, color);
            if (show[right ? 4 : 5]) drawMeshLeg(pose, vc, j, right, piece.limbs, light, overlay, color);
        }
    }

    /** The torso layer, grown by inflate pixels; the waist variant uses the pants rows. */
    public static void drawMeshLayer(PoseStack.Pose pose, VertexConsumer vc, Joints j, float inflate, boolean waist,
                                     int light, int overlay, int color) {
        if (inflate > 0f && meshShape != null) {
            Figure.Shape f = meshShape;
            PartMesh mesh = mesh(f, "layer", 8f, 4f, 12f, f.male() ? f.maleBody().torso() : BodyProfile.torso(humanBody),
                    FigureSurface.fitHeights(f, f, true), false, false);
            emitGarment(pose, vc, garmentSections(j, GarmentPart.TORSO), mesh, inflate, 16f, 16f, 8f, false,
                    light, overlay, color);
        } else if (inflate > 0f) part(pose, vc, j, GarmentPart.TORSO, new Tex(64f, light, overlay, color), 16, waist ? 32 : 16, 8f, inflate);
    }

    public static void drawMeshSleeve(PoseStack.Pose pose, VertexConsumer vc, Joints j, boolean right, float inflate,
                                      int light, int overlay, int color) {
        if (inflate > 0f && !(right ? j.hideArmR : j.hideArmL) && meshShape != null) {
            // Both sleeves share the armour layout's right-arm texture; the left one is mirrored.
            Figure.Shape f = meshShape;
            PartMesh mesh = mesh(f, "sleeve", j.armWidth, 4f, 12f,
                    f.male() ? f.maleBody().arm(true) : BodyProfile.arm(humanBody, true),
                    FigureSurface.fitArmHeights(f.arm), false, false);
            emitGarment(pose, vc, garmentSections(j, right ? GarmentPart.ARM_R : GarmentPart.ARM_L), mesh, inflate,
                    40f, 16f, j.armWidth, !right, light, overlay, color);
        } else if (inflate > 0f && !(right ? j.hideArmR : j.hideArmL))
            part(pose, vc, j, right ? GarmentPart.ARM_R : GarmentPart.ARM_L, new Tex(64f, light, overlay, color), 40, 16, j.armWidth, inflate);
    }

    public static void drawMeshLeg(PoseStack.Pose pose, VertexConsumer vc, Joints j, boolean right, float inflate,
                                   int light, int overlay, int color) {
        if (inflate > 0f && meshShape != null) {
            // Both legs share the armour layout's right-leg texture; the left one is mirrored.
            Figure.Shape f = meshShape;
            PartMesh mesh = mesh(f, right ? "pants R" : "pants L", 4f, 4f, 12f,
                    f.male() ? f.maleBody().leg(true) : BodyProfile.leg(humanBody, true),
                    right ? FigureSurface.fitLegHeights(f.legR, f, true)
                            : FigureSurface.fitLegHeightsMirrored(f.legLMirrored, f), false, false);
            emitGarment(pose, vc, garmentSections(j, right ? GarmentPart.LEG_R : GarmentPart.LEG_L), mesh, inflate,
                    0f, 16f, 4f, !right, light, overlay, color);
        } else if (inflate > 0f) part(pose, vc, j, right ? GarmentPart.LEG_R : GarmentPart.LEG_L, new Tex(64f, light, overlay, color), 0, 16, 4f, inflate);
    }

    /** A capsule arm in the arm part's space, with its sleeve layer when asked. */
    public static void drawArm(PoseStack.Pose pose, VertexConsumer vc, Vec3 shoulder, Vec3 elbow, Vec3 hand, Vec3 front,
                               float width, boolean right, boolean sleeve, int light) {
        drawFirstPersonArm(pose, vc, shoulder, elbow, hand, front, width, right, 0f,
                right ? 40f : 32f, right ? 16f : 48f, width, false, light, 64f, humanBody, meshShape);
        if (sleeve) drawFirstPersonSleeve(pose, vc, shoulder, elbow, hand, front, width, right,
                right ? 40f : 48f, right ? 32f : 48f, light, humanBody, meshShape, null);
    }

    public static void drawFirstPersonArm(PoseStack.Pose pose, VertexConsumer vc, Vec3 shoulder, Vec3 elbow, Vec3 hand,
                                          Vec3 front, float width, boolean right, float inflate, float u, float v,
                                          float texWidth, boolean mirror, int light, float texSize, boolean human,
                                          Figure.Shape figure) {
        Tex t = new Tex(texSize, light, OverlayTexture.NO_OVERLAY, -1);
        t.mirror = mirror;
        float[] s = limbSections(shoulder, elbow, hand, front);
        if (figure != null) {
            // A mirrored arm is the other arm's shape turned about its centre line.
            boolean side = mirror != right;
            PartMesh mesh = firstPersonArm(figure, width, side, human);
            emitMesh(pose, vc, s, mesh, inflate * 16f, true, true, u, v, texWidth, texSize, texSize, mirror, null,
                    light, OverlayTexture.NO_OVERLAY, -1);
            return;
        }
        strip(pose, vc, s, t, u, v, texWidth, width, 4f, inflate * 16f);
    }

    public static void drawFirstPersonSleeve(PoseStack.Pose pose, VertexConsumer vc, Vec3 shoulder, Vec3 elbow, Vec3 hand,
                                             Vec3 front, float width, boolean right, float u, float v, int light,
                                             boolean human, Figure.Shape figure, long[] mask) {
        drawFirstPersonArm(pose, vc, shoulder, elbow, hand, front, width, right, 0.25f / 16f, u, v, width, false,
                light, 64f, human, figure);
        if (figure != null && mask != null) {
            PartMesh mesh = firstPersonArm(figure, width, right, human);
            emitWalls(pose, vc, limbSections(shoulder, elbow, hand, front), mesh, 0.25f, u, v, width, mask, false,
                    light, OverlayTexture.NO_OVERLAY, -1);
        }
    }

    private static PartMesh firstPersonArm(Figure.Shape figure, float width, boolean right, boolean human) {
        return mesh(figure, (right ? "hand R " : "hand L ") + human, width, 4f, 12f,
                figure.male() ? figure.maleBody().arm(right) : BodyProfile.arm(human, right), figure.arm, false, false);
    }

    // ── Figure meshes ──
    /** Mesh step and row spacing per detail level, in pixels. */
    private static final float[] MESH_STEP = {0.5f, 1f, 2f}, MESH_ROWS = {1f, 1f, 2f};
    /** Overlay layers stand this many pixels off the skin; the hat stands off twice as far. */
    private static final float LAYER = 0.25f;
    /** Meshes per figure shape, rebuilt only when the heights' version moves. */
    private static final Map<Figure.Shape, Map<MeshKey, Slot>> MESHES = new WeakHashMap<>();
    private static final Place PLACE = new Place();
    private static final Emit EMIT = new Emit();

    /** What one part's mesh is built from, beside the shape's heights. */
    private record MeshKey(String part, int lod, float w, boolean humanBody, boolean sealTop, boolean sealBottom) {}

    private static final class Slot {
        final PartMesh mesh;
        int version;
        boolean built;

        Slot(PartMesh mesh) {
            this.mesh = mesh;
        }
    }

    /** The shape's mesh for one part, built from the profile and heights when they changed. */
    private static PartMesh mesh(Figure.Shape shape, String key, float w, float d, float length,
                                 PartMesh.Profile profile, PartMesh.Heights heights, boolean sealTop, boolean sealBottom) {
        int lod = Math.clamp(detail, 0, 2);
        Map<MeshKey, Slot> slots = MESHES.computeIfAbsent(shape, s -> new HashMap<>());
        MeshKey k = new MeshKey(key, lod, w, humanBody, sealTop, sealBottom);
        Slot slot = slots.get(k);
        if (slot == null) {
            slot = new Slot(new PartMesh(w, d, length, MESH_STEP[lod], MESH_ROWS[lod]));
            slots.put(k, slot);
        }
        int version = heights == null ? 0 : heights.version();
        if (!slot.built || slot.version != version) {
            slot.mesh.seal(sealTop, sealBottom);
            slot.mesh.build(profile, heights);
            slot.version = version;
            slot.built = true;
        }
        return slot.mesh;
    }

    /** The player body as figure meshes: head, torso, arms and legs with their overlay layers. */
    private static void drawFigure(PoseStack.Pose pose, VertexConsumer vc, Joints j, boolean[] show, Figure.Shape f,
                                   int light, int overlay, int color) {
        BodyProfile.Male male = f.male() ? f.maleBody() : null;
        boolean joined = joinLimbs;
        PartMesh torso = mesh(f, "torso", 8f, 4f, 12f, male != null ? male.torso() : BodyProfile.torso(humanBody), f,
                false, joined);
        PartMesh legR = mesh(f, "leg R", 4f, 4f, 12f, male != null ? male.leg(true) : BodyProfile.leg(humanBody, true),
                f.legR, joined, false);
        PartMesh legL = mesh(f, "leg L", 4f, 4f, 12f, male != null ? male.leg(false) : BodyProfile.leg(humanBody, false),
                f.legL, joined, false);
        // Joined legs have no top cap; the seam shades the hips as one surface.
        if (joined) HipSeam.apply(torso, legR, legL, FigureSurface.LEG_OFFSET, false);
        long[] mask = skinMask;
        if (!j.hideHead && (show[0] || show[6])) {
            PartMesh head = mesh(f, "head", 8f, 8f, 8f, male != null ? male.head() : BodyProfile.head(humanBody), null,
                    false, false);
            Vec3 top = j.neck.add(j.hU.scale(0.5));
            float[] s = sections(new Vec3[] {top, j.neck}, new Vec3[][] {{j.hR, j.hU, j.hF}, {j.hR, j.hU, j.hF}});
            s[25] = 8f;
            if (show[0]) emitMesh(pose, vc, s, head, 0f, true, true, 0f, 0f, 8f, 64f, 64f, false, null, light, overlay, color);
            if (show[6]) layer(pose, vc, s, head, 2 * LAYER, 32f, 0f, 8f, mask, light, overlay, color);
        }
        float[] s = garmentSections(j, GarmentPart.TORSO);
        if (show[1]) emitMesh(pose, vc, s, torso, -torsoInset, true, !joined, 16f, 16f, 8f, 64f, 64f, false, null,
                light, overlay, color);
        if (show[7]) layer(pose, vc, s, torso, LAYER, 16f, 32f, 8f, voxelTorso ? mask : null, light, overlay, color);
        for (int side = 0; side < 2; side++) {
            boolean right = side == 0;
            if (right ? j.hideArmR : j.hideArmL) continue;
            PartMesh arm = mesh(f, right ? "arm R" : "arm L", j.armWidth, 4f, 12f,
                    male != null ? male.arm(right) : BodyProfile.arm(humanBody, right), f.arm, false, false);
            s = garmentSections(j, right ? GarmentPart.ARM_R : GarmentPart.ARM_L);
            if (show[right ? 2 : 3]) emitMesh(pose, vc, s, arm, 0f, true, true, right ? 40f : 32f, right ? 16f : 48f,
                    j.armWidth, 64f, 64f, false, null, light, overlay, color);
            if (show[right ? 8 : 9]) layer(pose, vc, s, arm, LAYER, right ? 40f : 48f, right ? 32f : 48f, j.armWidth,
                    mask, light, overlay, color);
        }
        for (int side = 0; side < 2; side++) {
            boolean right = side == 0;
            PartMesh leg = right ? legR : legL;
            s = garmentSections(j, right ? GarmentPart.LEG_R : GarmentPart.LEG_L);
            if (show[right ? 4 : 5]) emitMesh(pose, vc, s, leg, -legInset, !joined, true, right ? 0f : 16f,
                    right ? 16f : 48f, 4f, 64f, 64f, false, null, light, overlay, color);
            if (show[right ? 10 : 11]) layer(pose, vc, s, leg, LAYER, 0f, right ? 32f : 48f, 4f, voxelLegs ? mask : null,
                    light, overlay, color);
        }
    }

    /** An overlay layer over a part, with voxel walls where the skin mask is opaque. */
    private static void layer(PoseStack.Pose pose, VertexConsumer vc, float[] s, PartMesh mesh, float offset,
                              float u, float v, float tw, long[] mask, int light, int overlay, int color) {
        emitMesh(pose, vc, s, mesh, offset, true, true, u, v, tw, 64f, 64f, false, null, light, overlay, color);
        if (mask != null) emitWalls(pose, vc, s, mesh, offset, u, v, tw, mask, false, light, overlay, color);
    }

    /** A garment part on the armour layout, through the cloth when one is set. */
    private static void emitGarment(PoseStack.Pose pose, VertexConsumer vc, float[] s, PartMesh mesh, float inflate,
                                    float u, float v, float tw, boolean mirror, int light, int overlay, int color) {
        FigureCloth fc = cloth;
        if (fc != null) fc.begin(mesh.ringSize(), mesh.rows());
        emitMesh(pose, vc, s, mesh, inflate, true, true, u, v, tw, 64f, 32f, mirror, fc, light, overlay, color);
    }

    /** Emits a mesh placed along the sections; a mirrored mesh is turned about its centre line. */
    private static void emitMesh(PoseStack.Pose pose, VertexConsumer vc, float[] s, PartMesh mesh, float offset,
                                 boolean capTop, boolean capBottom, float u, float v, float tw, float uSize, float vSize,
                                 boolean mirror, FigureCloth fc, int light, int overlay, int color) {
        PLACE.set(s, mirror, fc);
        EMIT.set(pose, vc, uSize, vSize, mirror, light, overlay, color);
        mesh.emitPlaced(offset, capTop, capBottom, u, v, tw, PLACE, EMIT);
        PLACE.cloth = null;
    }

    /** Voxel walls from the skin up to the layer, wherever the mask's texels are opaque. */
    private static void emitWalls(PoseStack.Pose pose, VertexConsumer vc, float[] s, PartMesh mesh, float offset,
                                  float u, float v, float tw, long[] mask, boolean mirror, int light, int overlay,
                                  int color) {
        PLACE.set(s, mirror, null);
        EMIT.set(pose, vc, 64f, 64f, mirror, light, overlay, color);
        mesh.emitVoxelWalls(0f, offset, u, v, tw, (tu, tv) -> SkinAlpha.opaque(mask, tu, tv), PLACE, EMIT);
    }

    /** Places mesh points along the part's sections, then through the cloth when one is set. */
    private static final class Place implements PartMesh.Placer {
        final SectionMapper map = new SectionMapper();
        boolean mirror;
        FigureCloth cloth;

        void set(float[] sections, boolean mirror, FigureCloth cloth) {
            map.set(sections, sections.length / GarmentSurface.STRIDE);
            this.mirror = mirror;
            this.cloth = cloth;
        }

        @Override
        public void place(float x, float y, float z, float nx, float ny, float nz, float[] out6) {
            map.map(mirror ? -x : x, y, z, mirror ? -nx : nx, ny, nz, out6);
            if (cloth != null) cloth.placed(x, y, z, nx, ny, nz, out6);
        }
    }

    /** Writes mesh quads to the vertex consumer in the draw's colour; mirrored quads are written reversed. */
    private static final class Emit extends PartMesh.MirrorSink {
        PoseStack.Pose pose;
        VertexConsumer vc;
        float uSize, vSize;
        int light, overlay, color;

        void set(PoseStack.Pose pose, VertexConsumer vc, float uSize, float vSize, boolean mirror, int light,
                 int overlay, int color) {
            this.pose = pose;
            this.vc = vc;
            this.uSize = uSize;
            this.vSize = vSize;
            this.mirror = mirror;
            this.light = light;
            this.overlay = overlay;
            this.color = color;
            quad = 0;
        }

        @Override
        protected void put(float x, float y, float z, float nx, float ny, float nz, float u, float v, int c) {
            vc.addVertex(pose, x, y, z).setColor(color).setUv(u / uSize, v / vSize).setOverlay(overlay)
                    .setLight(light).setNormal(pose, nx, ny, nz);
        }
    }

    /** Texture size and vertex attributes shared by one draw. */
    private static final class Tex {
        final float size;
        final int light, overlay, color;
        boolean mirror;

        Tex(float size, int light, int overlay, int color) {
            this.size = size;
            this.light = light;
            this.overlay = overlay;
            this.color = color;
        }
    }

    private static void part(PoseStack.Pose pose, VertexConsumer vc, Joints j, GarmentPart part, Tex t,
                             float u, float v, float width, float inflate) {
        strip(pose, vc, garmentSections(j, part), t, u, v, width, width, 4f, inflate);
    }

    private static void head(PoseStack.Pose pose, VertexConsumer vc, Joints j, Tex t, float u, float v, float inflate) {
        Vec3 top = j.neck.add(j.hU.scale(0.5));
        float[] s = sections(new Vec3[] {top, j.neck}, new Vec3[][] {{j.hR, j.hU, j.hF}, {j.hR, j.hU, j.hF}});
        s[25] = 8f;
        strip(pose, vc, s, t, u, v, 8f, 8f, 8f, inflate);
    }

    /**
     * A box strip through the sections, w by d pixels grown by inflate, with the usual cube
     * layout at (u,v): sides below a top and bottom cap, height from the section rows.
     */
    private static void strip(PoseStack.Pose pose, VertexConsumer vc, float[] s, Tex t, float u, float v,
                              float texW, float w, float d, float inflate) {
        int n = s.length / GarmentSurface.STRIDE;
        float hw = (w / 2 + inflate) / 16f, hd = (d / 2 + inflate) / 16f;
        float[][][] ring = new float[n][4][];
        for (int i = 0; i < n; i++) {
            int o = i * GarmentSurface.STRIDE;
            // Corners round the section: front-right, front-left, back-left, back-right.
            float[] sr = {-1, 1, 1, -1}, sf = {1, 1, -1, -1};
            for (int k = 0; k < 4; k++) {
                ring[i][k] = new float[3];
                for (int a = 0; a < 3; a++)
                    ring[i][k][a] = s[o + a] + s[o + 3 + a] * sr[k] * hw + s[o + 9 + a] * sf[k] * hd;
            }
        }
        float h = s[(n - 1) * GarmentSurface.STRIDE + 12] - s[12];
        // Face order front, left, back, right with their widths along the texture.
        float[] faceU = {u + d, u + d + texW, u + 2 * d + texW, u};
        float[] faceW = {texW, d, texW, d};
        for (int i = 0; i + 1 < n; i++) {
            float v0 = v + d + s[i * GarmentSurface.STRIDE + 12] - s[12], v1 = v + d + s[(i + 1) * GarmentSurface.STRIDE + 12] - s[12];
            for (int k = 0; k < 4; k++) {
                int k2 = (k + 1) % 4;
                quad(pose, vc, t, ring[i][k], ring[i][k2], ring[i + 1][k2], ring[i + 1][k],
                        faceU[k], v0, faceU[k] + faceW[k], v1);
            }
        }
        if (h <= 0) return;
        quad(pose, vc, t, ring[0][3], ring[0][2], ring[0][1], ring[0][0], u + d, v, u + d + texW, v + d);
        quad(pose, vc, t, ring[n - 1][0], ring[n - 1][1], ring[n - 1][2], ring[n - 1][3],
                u + d + texW, v, u + d + 2 * texW, v + d);
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer vc, Tex t, float[] a, float[] b, float[] c, float[] e,
                             float u0, float v0, float u1, float v1) {
        if (t.mirror) {
            float swap = u0;
            u0 = u1;
            u1 = swap;
        }
        // Normal from the quad's diagonals.
        float dx1 = c[0] - a[0], dy1 = c[1] - a[1], dz1 = c[2] - a[2];
        float dx2 = e[0] - b[0], dy2 = e[1] - b[1], dz2 = e[2] - b[2];
        float nx = dy1 * dz2 - dz1 * dy2, ny = dz1 * dx2 - dx1 * dz2, nz = dx1 * dy2 - dy1 * dx2;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (len > 1e-9f) {
            nx /= len;
            ny /= len;
            nz /= len;
        }
        float[][] p = {a, b, c, e};
        float[][] uv = {{u0, v0}, {u1, v0}, {u1, v1}, {u0, v1}};
        for (int i = 0; i < 4; i++) {
            vc.addVertex(pose, p[i][0], p[i][1], p[i][2]).setColor(t.color)
                    .setUv(uv[i][0] / t.size, uv[i][1] / t.size).setOverlay(t.overlay).setLight(t.light)
                    .setNormal(pose, nx, ny, nz);
        }
    }
}
