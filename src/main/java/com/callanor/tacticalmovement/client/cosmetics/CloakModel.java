/*
 * Reuses the elytra wing geometry, laid flat against the back as a cloak that lifts with walking
 * speed.
 */
package com.callanor.tacticalmovement.client.cosmetics;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.object.equipment.ElytraModel;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

/** The wings geometry posed as a back cloak. */
final class CloakModel extends ElytraModel {
    /** ≈15° — how far each wing drapes down off the back at rest. */
    private static final float REST = 0.261799387799149f;

    private final ModelPart left;
    private final ModelPart right;

    CloakModel(ModelPart root) {
        super(root);
        left = root.getChild("left_wing");
        right = root.getChild("right_wing");
    }

    @Override
    public void setupAnim(HumanoidRenderState state) {
        // Runs first so the wing angles set below replace whatever the elytra pose chose.
        super.setupAnim(state);
        // Walk speed is clamped to 0..1, so the lift stays between REST and REST + 0.35 rad; at
        // speed 0.5 it is 0.2618 + 0.175 = 0.4368 rad.
        float lift = REST + 0.35f * Math.clamp(state.walkAnimationSpeed, 0.0f, 1.0f);
        left.y = 0.0f;
        right.y = 0.0f;
        left.xRot = lift;
        right.xRot = lift;
        left.yRot = 0.0f;
        right.yRot = 0.0f;
        // Opposite signs splay the two halves symmetrically.
        left.zRot = -REST;
        right.zRot = REST;
    }
}
