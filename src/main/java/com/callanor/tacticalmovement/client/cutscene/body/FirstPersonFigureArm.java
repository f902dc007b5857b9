/*
 * Draws one first-person arm for a body with a figure shape. It reads the shape and the chest
 * equipment from the static state field, which callers must set before submit, together with
 * assets. The skin arm and the optional sleeve are queued in one custom-geometry pass on the skin
 * texture. Each humanoid layer of the worn chest equipment is then queued at order 1 with the same
 * shoulder, elbow and hand points, so it lands over the skin. enabled() gates all of this on the
 * rig flag and an active figure.
 */
package com.callanor.tacticalmovement.client.cutscene.body;

import com.mojang.blaze3d.vertex.PoseStack;
import com.callanor.tacticalmovement.client.cosmetics.Clothing;
import com.callanor.tacticalmovement.client.cosmetics.physics.Figure;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.resources.model.EquipmentAssetManager;
import net.minecraft.client.resources.model.EquipmentClientInfo;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.equipment.EquipmentAsset;

/**
 * Draws the first-person arm of a figure-shaped body: the skin arm, its
 * optional sleeve layer, and the chest equipment over it in a later pass.
 * The geometry itself is {@link BodyRig}'s shared
 * {@code drawFirstPersonArm}.
 */
public final class FirstPersonFigureArm {

    /** Equipment asset lookup for the chest layer. */
    public static EquipmentAssetManager assets;

    /** Render state of the avatar currently drawn in the hand pass; the
     *  figure shape and clothing are read from it. */
    public static AvatarRenderState state;

    private FirstPersonFigureArm() {
    }

    /** Feature on and the current avatar has an active figure. */
    public static boolean enabled() {
        return PlayerRig.enabled && Figure.active(state);
    }

    /** One arm from the rig's arm shape: the skin arm (with sleeve) plus
     *  the chest equipment layers, if any.
     *  @param a        arm shape
     *  @param skin     the player's skin texture
     *  @param light    packed light for this hand
     *  @param sleeve   whether the sleeve layer is drawn */
    public static void submit(PoseStack poseStack, SubmitNodeCollector collector,
            PlayerRig.ArmShape a, Identifier skin, int light, boolean sleeve) {
        boolean right = a.right();
        // figure shape follows the avatar's render state
        Figure.Shape figure = Figure.of(state);
        boolean human = Figure.human(figure);

        // chest equipment asset, if any
        ResourceKey<EquipmentAsset> asset = state == null
                ? null : Clothing.asset(state.chestEquipment);
        // skin alpha mask for the sleeve, only when no chest equipment is worn
        long[] mask = asset == null ? SkinAlpha.of(skin) : null;
        collector.submitCustomGeometry(poseStack,
                RenderTypes.entityTranslucent(skin), (pose, vc) -> {
                // Skin texture offsets differ by side: the right arm is at (40,16) and the left at
                // (32,48), on a 64-pixel texture.
                BodyRig.drawFirstPersonArm(pose, vc, a.shoulder(), a.elbow(), a.hand(),
                        a.front(), a.width(), right, 0.0f,
                right ? 40.0f : 32.0f, right ? 16.0f : 48.0f, a.width(), false,
                light, 64.0f, human, figure);
                if (sleeve) {
                    // Sleeve offsets are (40,32) for the right arm and (48,48) for the left.
                    BodyRig.drawFirstPersonSleeve(pose, vc,
                            a.shoulder(), a.elbow(), a.hand(), a.front(), a.width(), right,
                            right ? 40.0f : 48.0f, right ? 32.0f : 48.0f,
                            light, human, figure, mask);
                }
        });

        // chest equipment: same arm geometry in its own later pass
        if (asset != null && assets != null) {
            for (EquipmentClientInfo.Layer layer : assets.get(asset)
                    .getLayers(EquipmentClientInfo.LayerType.HUMANOID)) {
                Identifier texture = layer.getTextureLocation(EquipmentClientInfo.LayerType.HUMANOID);
                // Equipment layers use a 32-pixel texture with offsets (40,16) and width 4 on both
                // sides, and the boolean argument is !right, so it is set only for the left arm.
                collector.order(1).submitCustomGeometry(poseStack,
                        RenderTypes.armorCutoutNoCull(texture), (pose, vc) ->
                        BodyRig.drawFirstPersonArm(pose, vc, a.shoulder(), a.elbow(), a.hand(),
                                a.front(), a.width(), right, 0.12f, 40.0f, 16.0f, 4.0f, !right,
                                light, 32.0f, human, figure));
            }
        }
    }
}
