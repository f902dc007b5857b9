// Stand-in for Minecraft's Camera: position and rotation taken from the camera entity.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

public class Camera {
    private final Quaternionf rotation = new Quaternionf();
    private Vec3 position = Vec3.ZERO;
    private Entity entity;
    private boolean detached;
    private float xRot;
    private float yRot;

    /** Follows the entity and aligns with it for this frame. */
    public void update(Entity entity, boolean detached, float partialTicks) {
        this.entity = entity;
        this.detached = detached;
        if (entity != null) alignWithEntity(partialTicks);
    }

    private void alignWithEntity(float partialTicks) {
        setRotation(entity.getViewYRot(partialTicks), entity.getViewXRot(partialTicks));
        Vec3 eye = entity.getPosition(partialTicks).add(0.0, entity.getEyeHeight(), 0.0);
        // The detached view backs off a fixed 4 blocks with no block collision check, unlike
        // Minecraft, which shortens the distance when blocks are in the way.
        setPosition(detached ? eye.subtract(entity.getViewVector(partialTicks).scale(4.0)) : eye);
    }

    protected void setRotation(float yaw, float pitch) {
        xRot = pitch;
        yRot = yaw;
        rotation.rotationYXZ((float) Math.toRadians(180.0F - yaw), (float) Math.toRadians(-pitch), 0.0F);
    }

    protected void setPosition(Vec3 pos) {
        position = pos;
    }

    public Vec3 position() {
        return position;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position.x, position.y, position.z);
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public float xRot() {
        return xRot;
    }

    public float yRot() {
        return yRot;
    }

    public Entity entity() {
        return entity;
    }

    public boolean isDetached() {
        return detached;
    }

    /**
     * Always NONE here; Minecraft reports water, lava or powder snow fog when the eye is inside
     * those.
     */
    public FogType getFogType() {
        return FogType.NONE;
    }
}
