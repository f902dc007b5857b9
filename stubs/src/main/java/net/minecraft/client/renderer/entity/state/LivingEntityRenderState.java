// Stand-in for Minecraft's LivingEntityRenderState: per-frame snapshot of a living entity.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Pose;

public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot, yRot, xRot, walkAnimationPos, walkAnimationSpeed, deathTime;
    public float scale = 1.0F;
    public boolean isBaby, isInWater, hasRedOverlay, isInvisibleToPlayer, isAutoSpinAttack;
    public Pose pose = Pose.STANDING;
    public Direction bedOrientation;
    public final ItemStackRenderState headItem = new ItemStackRenderState();
    public Object wornHeadType, wornHeadProfile;
}
