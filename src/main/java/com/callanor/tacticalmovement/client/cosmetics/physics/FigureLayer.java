/*
 * Render layer that, for each visible avatar with a figure, measures where a chest point and the
 * body's axes sit in world space and feeds them, with the shake pose and walk state, into that
 * figure's physics. It submits no geometry itself.
 */
package com.callanor.tacticalmovement.client.cosmetics.physics;

import com.mojang.blaze3d.vertex.PoseStack;
import com.callanor.tacticalmovement.client.animation.FigurePoses;
import com.callanor.tacticalmovement.client.animation.ShakeAnim;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class FigureLayer extends RenderLayer<AvatarRenderState, PlayerModel> {

    /**
     * Scratch vectors shared by every call and overwritten each time, so their values must be read
     * before the next submit.
     */
    private static final Vector3f V = new Vector3f();
    private static final Vector3f R = new Vector3f();
    private static final Vector3f U = new Vector3f();
    private static final Vector3f F = new Vector3f();
    private static final Vector3f P = new Vector3f();
    private static final Vector3f N = new Vector3f();

    public FigureLayer(RenderLayerParent<AvatarRenderState, PlayerModel> renderer) {
        super(renderer);
    }

    @Override
    public void submit(
            PoseStack poseStack,
            SubmitNodeCollector collector,
            int light,
            AvatarRenderState state,
            float yRot,
            float xRot) {
        Figure.Shape figure = state.isInvisible ? null : Figure.of(state);
        if (figure == null) return; // invisible or no figure: nothing to drive

        PlayerModel body = this.getParentModel();
        // The root and body transforms are pushed only to read the body's matrix and are popped at
        // the end, leaving the stack unchanged for other layers.
        poseStack.pushPose();
        body.root().translateAndRotate(poseStack);
        body.body.translateAndRotate(poseStack);

        Matrix4f m = poseStack.last().pose();
        Vec3 cam = Minecraft.getInstance().gameRenderer.mainCamera().position();

        // Chest point in the body part's frame, moved to world space.
        m.transformPosition(0f, 0.375f, 0f, V);
        // Adding the camera position removes camera motion, so frame-to-frame differences reflect
        // only the avatar's own movement.
        float px = (float) (V.x + cam.x);
        float py = (float) (V.y + cam.y);
        float pz = (float) (V.z + cam.z);

        // transformDirection ignores translation, and normalizing strips any model scale, so each
        // axis is unit length.
        Vector3f r = m.transformDirection(-1f, 0f, 0f, R).normalize(); // model +X = character's left
        Vector3f u = m.transformDirection(0f, -1f, 0f, U).normalize(); // model +Y = down (MC flip)
        Vector3f f = m.transformDirection(0f, 0f, -1f, F).normalize(); // model -Z = chest forward

        // Feed the shake weight and phase before the jiggle is updated below.
        float shake = FigurePoses.weightOf(state, "shake");
        figure.shake(shake, ShakeAnim.phase(state), FigurePoses.lastFlipped ? -1f : 1f);
        // Passes System.nanoTime() as the time argument, along with the position, the three axes
        // and the walk position and speed.
        figure.update(System.nanoTime(), px, py, pz,
                r.x, r.y, r.z, u.x, u.y, u.z, f.x, f.y, f.z,
                state.walkAnimationPos, state.walkAnimationSpeed);

        poseStack.popPose();
    }
}
