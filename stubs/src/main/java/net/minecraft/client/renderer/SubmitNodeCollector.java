// Stand-in for Minecraft's SubmitNodeCollector: collects draw submissions for a frame; models are posed and walked, nothing is drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * This runs each model and geometry at once into a Recorder and prints the result, where
 * Minecraft's SubmitNodeCollector queues submissions to be drawn later.
 */
public class SubmitNodeCollector {
    /** Takes a submission's vertices and sums them up: count, height range, centre and first color. */
    private static final class Recorder implements VertexConsumer {
        private int count, color;
        private float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        private double sumX, sumY, sumZ;

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            count++;
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
            sumX += x;
            sumY += y;
            sumZ += z;
            return this;
        }

        @Override
        public VertexConsumer setColor(int color) {
            if (count == 1) this.color = color;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setOverlay(int overlay) {
            return this;
        }

        @Override
        public VertexConsumer setLight(int light) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }

        /** Camera-relative figures of what was drawn, or null when nothing was. */
        String summary() {
            return count == 0 ? null : String.format("vertices %d y %.2f..%.2f centre (%.4f, %.4f, %.4f) color %08x", count, minY, maxY,
                    sumX / count, sumY / count, sumZ / count, color);
        }
    }

    private int submissions;

    /**
     * The order is ignored and this same collector comes back, while Minecraft's returns a
     * collector whose submissions are drawn in that order.
     */
    public SubmitNodeCollector order(int order) {
        return this;
    }

    public int submissions() {
        return submissions;
    }

    public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType,
            int light, int overlay, int outlineColor) {
        submitModel(model, state, poseStack, renderType, light, overlay, -1, null, outlineColor);
    }

    public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType,
            int light, int overlay, int tintColor, Object sprite, int outlineColor) {
        submissions++;
        // Posing happens at submit time here, since nothing is queued for a later draw.
        model.setupAnim(state);
        org.joml.Vector3f up = poseStack.last().pose().transformDirection(new org.joml.Vector3f(0.0F, -1.0F, 0.0F)).normalize();
        String parts = model instanceof net.minecraft.client.model.HumanoidModel<?> h
                ? String.format(" body %.2f %.2f %.2f head %.2f arms %.2f %.2f", h.body.xRot, h.body.y, h.body.z, h.head.xRot,
                        h.rightArm.xRot, h.leftArm.xRot) : "";
        System.out.printf("[draw] %s up (%.2f, %.2f, %.2f)%s%n", model.getClass().getSimpleName(), up.x, up.y, up.z, parts);
        Recorder drawn = new Recorder();
        model.renderToBuffer(poseStack, drawn, light, overlay, tintColor);
        String summary = drawn.summary();
        if (summary != null) System.out.println("[draw] mesh " + renderType.texture() + " " + summary);
    }

    public void submitModelPart(net.minecraft.client.model.geom.ModelPart part, PoseStack poseStack, RenderType renderType,
            int light, int overlay) {
        // This only counts the submission, while Minecraft draws the part.
        submissions++;
    }

    public void submitItem(PoseStack poseStack, net.minecraft.world.item.ItemStack stack, int light, int overlay,
            int outlineColor) {
        submissions++;
        System.out.printf("[draw] item %s at %s%n", stack.getItem(), poseStack.last().pose().getTranslation(new org.joml.Vector3f()).toString(new java.text.DecimalFormat("0.00")));
    }

    /** Runs the geometry and prints what it drew. */
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        submissions++;
        Recorder drawn = new Recorder();
        renderer.render(poseStack.last(), drawn);
        String summary = drawn.summary();
        if (summary != null) System.out.printf("[draw] custom %s %s %s%n", renderType.name(), renderType.texture(), summary);
    }

    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }
}
