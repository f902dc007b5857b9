/*
 * Rebuilds the player mesh so each arm becomes an upper arm with a hinged forearm child (and each
 * leg a thigh with a hinged shin), and moves held items onto that forearm. When the mesh is
 * created, the vanilla arm and sleeve of each side are replaced by a chain of upper arm, its
 * sleeve, forearm and forearm sleeve (the legs and pants the same way). The mixin also
 * records the render state last passed to setupAnim and exposes it, with the slim flag, through
 * PlayerRig.SlimAccess. The hand placement depends on the forearm children added here and falls
 * back to vanilla placement when they are absent.
 */
package com.callanor.tacticalmovement.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.callanor.tacticalmovement.client.cutscene.body.PlayerRig;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.HumanoidArm;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerModel.class)
public abstract class PlayerModelElbowMixin implements PlayerRig.SlimAccess {

    /**
     * Vanilla thin-arm flag, read through the accessor below.
     */
    @Shadow @Final private boolean slim;

    /** The render state last passed to setupAnim on this model. */
    @Unique
    private AvatarRenderState tacticalMovement$posedFor;

    @Override public boolean tacticalMovement$slim() { return this.slim; }
    /**
     * The posed-for state stays null until setupAnim has run at least once on this model.
     */
    @Override public AvatarRenderState tacticalMovement$posedFor() { return this.tacticalMovement$posedFor; }

    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;)V", at = @At("HEAD"))
    private void tacticalMovement$rememberState(AvatarRenderState state, CallbackInfo ci) {
        // Stored at HEAD, so the field already holds the state while setupAnim is still running;
        // each call overwrites it.
        this.tacticalMovement$posedFor = state;
    }

    @Inject(method = "createMesh", at = @At("RETURN"))
    private static void tacticalMovement$addElbows(
            CubeDeformation deformation, boolean slim, CallbackInfoReturnable<MeshDefinition> cir) {
        PartDefinition root = cir.getReturnValue().getRoot();
        // Both halves of the arm use this width: 3 units for slim, 4 for classic.
        float w = slim ? 3.0F : 4.0F;
        // Right arm: the box starts at x -2 (slim) or -3, so it ends at x 1 either way, since -2+3
        // and -3+4 both give 1; the pivot sits at x -5. Arm texture at 40,16, sleeve at 40,32.
        tacticalMovement$split(root, deformation, "right_arm", "right_sleeve", "right_forearm", "right_forearm_sleeve",
                slim ? -2.0F : -3.0F, w, -5.0F, slim ? 2.5F : 2.0F, -2.0F, 40, 16, 40, 32);
        // Left arm: the box starts at x -1 and spans to 2 (slim) or 3, with the pivot mirrored at
        // x 5. Arm texture at 32,48, sleeve at 48,48.
        tacticalMovement$split(root, deformation, "left_arm", "left_sleeve", "left_forearm", "left_forearm_sleeve",
                -1.0F, w, 5.0F, slim ? 2.5F : 2.0F, -2.0F, 32, 48, 48, 48);
        // Legs the same way: a thigh from the hip pivot with a shin hinged at the knee, 6 below it.
        tacticalMovement$split(root, deformation, "right_leg", "right_pants", "right_shin", "right_shin_pants",
                -2.0F, 4.0F, -1.9F, 12.0F, 0.0F, 0, 16, 0, 32);
        tacticalMovement$split(root, deformation, "left_leg", "left_pants", "left_shin", "left_shin_pants",
                -2.0F, 4.0F, 1.9F, 12.0F, 0.0F, 16, 48, 0, 48);
    }

    /**
     * Replaces an arm (or leg) with an upper part and a child hinged at the elbow (or knee), each
     * with its own sleeve.
     */
    private static void tacticalMovement$split(PartDefinition root, CubeDeformation deformation,
            String armName, String sleeveName, String foreName, String foreSleeveName,
            float x0, float w, float px, float py, float top, int u, int v, int su, int sv) {
        // Sleeves grow a further 0.25 beyond the base deformation so they sit just outside the arm
        // cube.
        CubeDeformation sleeveDef = deformation.extend(0.25F);
        // The upper arm is a 6-unit box from y top to top + 6 (-2 to 4 on an arm), the top half of
        // the usual limb.
        PartDefinition arm = root.addOrReplaceChild(armName,
                CubeListBuilder.create().texOffs(u, v)
                        .addBox(x0, top, -2.0F, w, 6.0F, 4.0F, deformation),
                PartPose.offset(px, py, 0.0F));
        // The sleeve repeats the arm box with a zero pose, so it moves exactly with its parent.
        arm.addOrReplaceChild(sleeveName,
                CubeListBuilder.create().texOffs(su, sv)
                        .addBox(x0, top, -2.0F, w, 6.0F, 4.0F, sleeveDef),
                PartPose.ZERO);
        // The forearm pivots at y top + 6, the bottom of the upper box, so rotating it bends at the
        // elbow. Its box runs 0 to 6 locally, which is 4 to 10 in arm space. Texture v moves down
        // 6 to map the lower half.
        PartDefinition fore = arm.addOrReplaceChild(foreName,
                CubeListBuilder.create().texOffs(u, v + 6)
                        .addBox(x0, 0.0F, -2.0F, w, 6.0F, 4.0F, deformation),
                PartPose.offset(0.0F, top + 6.0F, 0.0F));
        fore.addOrReplaceChild(foreSleeveName,
                CubeListBuilder.create().texOffs(su, sv + 6)
                        .addBox(x0, 0.0F, -2.0F, w, 6.0F, 4.0F, sleeveDef),
                PartPose.ZERO);
    }

    @Inject(method = "translateToHand(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;Lnet/minecraft/world/entity/HumanoidArm;Lcom/mojang/blaze3d/vertex/PoseStack;)V",
            at = @At("TAIL"))
    private void tacticalMovement$handOnForearm(AvatarRenderState state, HumanoidArm side, PoseStack poseStack, CallbackInfo ci) {
        // Vanilla translateToHand has already applied the whole-arm transform here, so the forearm
        // transform stacks on top of it.
        ModelPart arm = ((PlayerModel) (Object) this).getArm(side);
        String name = side == HumanoidArm.RIGHT ? "right_forearm" : "left_forearm";
        // Models without the forearm child keep the vanilla hand placement.
        if (arm.hasChild(name)) {
            // Held items follow the forearm, shifted slightly along it
            arm.getChild(name).translateAndRotate(poseStack);
            poseStack.translate(0.0F, -0.25F, 0.0F);
        }
    }
}
