// Stand-in for Minecraft's ModelPart: a posed node of a model tree (no cubes are drawn here).
package net.minecraft.client.model.geom;

import java.util.Map;
import java.util.NoSuchElementException;
import org.joml.Quaternionf;
import com.mojang.blaze3d.vertex.PoseStack;

/**
 * Unlike Minecraft's ModelPart, this has no per-part scale, so translateAndRotate never scales
 * after the rotation.
 */
public class ModelPart {
    public float x, y, z, xRot, yRot, zRot;
    public boolean visible = true;
    private final Map<String, ModelPart> children;
    private final PartPose initialPose;

    public ModelPart(Map<String, ModelPart> children, PartPose initialPose) {
        this.children = children;
        this.initialPose = initialPose;
        resetPose();
    }

    public boolean hasChild(String name) {
        return children.containsKey(name);
    }

    public ModelPart getChild(String name) {
        ModelPart part = children.get(name);
        if (part == null) throw new NoSuchElementException("Can't find part " + name);
        return part;
    }

    public void resetPose() {
        x = initialPose.x(); y = initialPose.y(); z = initialPose.z();
        xRot = initialPose.xRot(); yRot = initialPose.yRot(); zRot = initialPose.zRot();
    }

    /** This part and every part under it. */
    public java.util.List<ModelPart> getAllParts() {
        java.util.List<ModelPart> all = new java.util.ArrayList<>(java.util.List.of(this));
        for (ModelPart child : children.values()) all.addAll(child.getAllParts());
        return all;
    }

    public void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) {
            poseStack.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
    }
}
