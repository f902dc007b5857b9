/*
 * Takes over the first-person arm draw of the player renderer. The constructor hook hands the
 * renderer's equipment assets to a static on FirstPersonFigureArm, and each renderer constructed
 * overwrites that static. The submitHand hook resets and rolls the arm, then asks PlayerRig for a
 * shape. If a shape comes back, it is drawn either through FirstPersonFigureArm, when that is
 * enabled, or as custom geometry, and vanilla is cancelled in both cases.
 */
package com.callanor.tacticalmovement.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.callanor.tacticalmovement.client.cutscene.body.FirstPersonFigureArm;
import com.callanor.tacticalmovement.client.cutscene.body.PlayerRig;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the player renderer's arm-only draw ({@code submitHand}) with the
 * arm shape from {@link PlayerRig}, falling back to vanilla when no shape is
 * available.
 */
@Mixin(AvatarRenderer.class)
public abstract class AvatarRendererFpArmMixin {
    @Inject(method = "<init>", at = @At("TAIL"))
    private void tacticalMovement$assets(EntityRendererProvider.Context context, boolean slim, CallbackInfo ci) {
        FirstPersonFigureArm.assets = context.getEquipmentAssets();
    }

    @Inject(method = "submitHand", at = @At("HEAD"), cancellable = true)
    private void tacticalMovement$bentArm(PoseStack pose, SubmitNodeCollector collector, int light,
                                          Identifier texture, ModelPart arm, boolean hasSleeve, CallbackInfo ci) {
        PlayerModel model = ((AvatarRenderer<?>) (Object) this).getModel();
        // Identity comparison with the model's right arm decides which side is shaped; any other
        // part counts as left.
        boolean right = arm == model.rightArm;
        // Reset the arm to its rest pose with a slight outward roll before shaping it.
        arm.resetPose();
        arm.zRot = right ? 0.1f : -0.1f;
        PlayerRig.ArmShape shape = PlayerRig.armShape(model, arm, right);
        // Vanilla then draws the arm, but with the reset pose and roll from above already applied.
        if (shape == null) return; // no shape: vanilla draws the arm
        if (FirstPersonFigureArm.enabled()) {
            // Dev replacement arm.
            FirstPersonFigureArm.submit(pose, collector, shape, texture, light, hasSleeve);
            ci.cancel();
            return;
        }
        // Drawn with a translucent entity render type on the given skin texture. The lambda
        // captures the shape, light and sleeve flag and is handed to the collector, which calls it
        // with a pose and a vertex buffer.
        collector.submitCustomGeometry(pose, RenderTypes.entityTranslucent(texture),
                (armPose, buffer) -> shape.draw(armPose, buffer, light, hasSleeve));
        ci.cancel();
    }
}
