// Stand-in for Minecraft's PlayerModel: humanoid model with sleeves, pants and jacket.
package net.minecraft.client.model.player;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.HumanoidArm;

public class PlayerModel extends HumanoidModel<AvatarRenderState> {
    public final ModelPart leftSleeve, rightSleeve, leftPants, rightPants, jacket;
    private final boolean slim;

    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        this.slim = slim;
        leftSleeve = leftArm.getChild("left_sleeve");
        rightSleeve = rightArm.getChild("right_sleeve");
        leftPants = leftLeg.getChild("left_pants");
        rightPants = rightLeg.getChild("right_pants");
        jacket = body.getChild("jacket");
    }

    public static MeshDefinition createMesh(CubeDeformation deformation, boolean slim) {
        MeshDefinition mesh = HumanoidModel.createMesh(deformation, 0.0F);
        PartDefinition root = mesh.getRoot();
        float w = slim ? 3.0F : 4.0F;
        CubeDeformation outer = deformation.extend(0.25F);
        PartDefinition rightArm = root.addOrReplaceChild("right_arm", CubeListBuilder.create()
                .addBox(slim ? -2.0F : -3.0F, -2.0F, -2.0F, w, 12.0F, 4.0F, deformation),
                PartPose.offset(-5.0F, slim ? 2.5F : 2.0F, 0.0F));
        rightArm.addOrReplaceChild("right_sleeve", CubeListBuilder.create()
                .addBox(slim ? -2.0F : -3.0F, -2.0F, -2.0F, w, 12.0F, 4.0F, outer), PartPose.ZERO);
        PartDefinition leftArm = root.addOrReplaceChild("left_arm", CubeListBuilder.create()
                .addBox(-1.0F, -2.0F, -2.0F, w, 12.0F, 4.0F, deformation),
                PartPose.offset(5.0F, slim ? 2.5F : 2.0F, 0.0F));
        leftArm.addOrReplaceChild("left_sleeve", CubeListBuilder.create()
                .addBox(-1.0F, -2.0F, -2.0F, w, 12.0F, 4.0F, outer), PartPose.ZERO);
        PartDefinition rightLeg = root.addOrReplaceChild("right_leg", CubeListBuilder.create()
                .addBox(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, deformation), PartPose.offset(-1.9F, 12.0F, 0.0F));
        rightLeg.addOrReplaceChild("right_pants", CubeListBuilder.create()
                .addBox(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, outer), PartPose.ZERO);
        PartDefinition leftLeg = root.addOrReplaceChild("left_leg", CubeListBuilder.create()
                .addBox(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, deformation), PartPose.offset(1.9F, 12.0F, 0.0F));
        leftLeg.addOrReplaceChild("left_pants", CubeListBuilder.create()
                .addBox(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, outer), PartPose.ZERO);
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create()
                .addBox(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, deformation), PartPose.ZERO);
        body.addOrReplaceChild("jacket", CubeListBuilder.create()
                .addBox(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, outer), PartPose.ZERO);
        return mesh;
    }

    /**
     * This only defers to HumanoidModel, while Minecraft's PlayerModel also sets the visibility of
     * the hat, jacket, sleeves and pants from the render state.
     */
    @Override
    public void setupAnim(AvatarRenderState state) {
        super.setupAnim(state);
    }

    /**
     * The slim flag is ignored, so both arm widths give the same hand point, while Minecraft's
     * PlayerModel moves a slim arm half a pixel along x before transforming.
     */
    @Override
    public void translateToHand(AvatarRenderState state, HumanoidArm arm, PoseStack poseStack) {
        super.translateToHand(state, arm, poseStack);
    }
}
