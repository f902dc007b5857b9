// Stand-in for Minecraft's SubmitNodeCollector: collects draw submissions for a frame; models are posed and walked, nothing is drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.rendertype.RenderType;

public class SubmitNodeCollector {
    private static final VertexConsumer DISCARD = new VertexConsumer() {
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            return this;
        }

        @Override
        public VertexConsumer setColor(int color) {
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
    };

    private int submissions;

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
        model.setupAnim(state);
        org.joml.Vector3f up = poseStack.last().pose().transformDirection(new org.joml.Vector3f(0.0F, -1.0F, 0.0F)).normalize();
        String parts = model instanceof net.minecraft.client.model.HumanoidModel<?> h
                ? String.format(" body %.2f %.2f %.2f head %.2f arms %.2f %.2f", h.body.xRot, h.body.y, h.body.z, h.head.xRot,
                        h.rightArm.xRot, h.leftArm.xRot) : "";
        System.out.printf("[draw] %s up (%.2f, %.2f, %.2f)%s%n", model.getClass().getSimpleName(), up.x, up.y, up.z, parts);
        model.renderToBuffer(poseStack, DISCARD, light, overlay, tintColor);
    }

    public void submitModelPart(net.minecraft.client.model.geom.ModelPart part, PoseStack poseStack, RenderType renderType,
            int light, int overlay) {
        submissions++;
    }

    public void submitItem(PoseStack poseStack, net.minecraft.world.item.ItemStack stack, int light, int overlay,
            int outlineColor) {
        submissions++;
    }

    /** Runs the geometry and prints its vertex count, vertical extent (camera-relative) and first color. */
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        submissions++;
        float[] seen = {0, Float.MAX_VALUE, -Float.MAX_VALUE, 0};
        renderer.render(poseStack.last(), new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                seen[0]++;
                seen[1] = Math.min(seen[1], y);
                seen[2] = Math.max(seen[2], y);
                return this;
            }

            @Override
            public VertexConsumer setColor(int color) {
                if (seen[0] == 1) seen[3] = color;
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
        });
        if (seen[0] > 0) {
            System.out.printf("[draw] custom %s %s vertices %d y %.2f..%.2f color %08x%n", renderType.name(), renderType.texture(),
                    (int) seen[0], seen[1], seen[2], (int) seen[3]);
        }
    }

    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }
}
