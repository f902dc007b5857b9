// Stand-in for blaze3d's PoseStack: a stack of model/normal matrix poses.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import com.mojang.math.Axis;

public class PoseStack {
    private final ArrayDeque<Pose> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void translate(float x, float y, float z) {
        last().translate(x, y, z);
    }

    public void translate(Vector3f v) {
        translate(v.x, v.y, v.z);
    }

    public void scale(float x, float y, float z) {
        last().scale(x, y, z);
    }

    public void mulPose(Quaternionf q) {
        Pose p = last();
        p.pose.rotate(q);
        p.normal.rotate(q);
    }

    public void mulPose(Matrix4f m) {
        last().mulPose(m);
    }

    public void rotateDegrees(Axis axis, float degrees) {
        mulPose(axis.rotationDegrees(degrees));
    }

    public void rotateAround(Quaternionf q, float x, float y, float z) {
        Pose p = last();
        p.pose.rotateAround(q, x, y, z);
        p.normal.rotate(q);
    }

    public void pushPose() {
        Pose p = last();
        stack.push(new Pose(new Matrix4f(p.pose), new Matrix3f(p.normal)));
    }

    public void popPose() {
        stack.pop();
    }

    public Pose last() {
        return stack.peek();
    }

    public boolean isEmpty() {
        return stack.size() == 1;
    }

    public void setIdentity() {
        last().pose.identity();
        last().normal.identity();
    }

    public static final class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() {
            return pose;
        }

        public Matrix3f normal() {
            return normal;
        }

        public Vector3f transformNormal(float x, float y, float z, Vector3f out) {
            return normal.transform(x, y, z, out).normalize();
        }

        public void translate(float x, float y, float z) {
            pose.translate(x, y, z);
        }

        public void scale(float x, float y, float z) {
            pose.scale(x, y, z);
            if (x != 0 && y != 0 && z != 0) {
                // For a uniform scale such as 2,2,2 this still scales the normal matrix by 1/2,
                // while Minecraft's PoseStack leaves normals untouched for uniform positive
                // scales.
                normal.scale(1.0F / x, 1.0F / y, 1.0F / z);
            }
        }

        public void mulPose(Matrix4f m) {
            pose.mul(m);
            normal.mul(new Matrix3f(m).invert().transpose());
        }

        public Pose copy() {
            return new Pose(new Matrix4f(pose), new Matrix3f(normal));
        }
    }
}
