/*
 * Adjusts held items just before ItemStackRenderState.submit is called. At the HEAD of
 * submitArmWithItem, the current pose matrix is copied into a static matrix. The gun-aim handler
 * later reads that copy in the same call to carry the aim directions into the model space that
 * existed before the arm's own transforms. The melee handler only applies for the PLAYER entity
 * type and skips fake players. It turns the item 180 degrees about Z and then applies the hold
 * values from TacticalPoseDebug. The stored matrix is shared by every call and every entity, and
 * each HEAD overwrites it.
 */
package com.callanor.tacticalmovement.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.callanor.tacticalmovement.TacticalItems;
import com.callanor.tacticalmovement.client.animation.GunAnim;
import com.callanor.tacticalmovement.client.animation.TacticalRenderStateAccess;
import com.callanor.tacticalmovement.client.debug.TacticalPoseDebug;
import com.callanor.tacticalmovement.client.npc.FakePlayers;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Aims a gun held in the main hand along the third-person aim, and flips melee blades held by players. */
@Mixin(value = ItemInHandLayer.class)
public abstract class ItemInHandLayerMixin {
    /**
     * Holds the pose matrix from the start of the most recent submitArmWithItem call. It is read
     * back by tacticalMovement$aimGun.
     */
    @Unique
    private static final Matrix4f tacticalMovement$model = new Matrix4f();

    @Inject(method = "submitArmWithItem", at = @At("HEAD"))
    private void tacticalMovement$rememberModel(ArmedEntityRenderState state, ItemStackRenderState item,
                                                ItemStack itemStack, HumanoidArm arm, PoseStack poseStack,
                                                SubmitNodeCollector submitNodeCollector, int lightCoords,
                                                CallbackInfo ci) {
        // Matrix4f.set copies the values, so later translations and rotations on the pose stack
        // leave the stored matrix unchanged.
        tacticalMovement$model.set(poseStack.last().pose());
    }

    @Inject(method = "submitArmWithItem", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/item/ItemStackRenderState;submit(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;III)V"))
    private void tacticalMovement$aimGun(ArmedEntityRenderState state, ItemStackRenderState item,
                                         ItemStack itemStack, HumanoidArm arm, PoseStack poseStack,
                                         SubmitNodeCollector submitNodeCollector, int lightCoords, CallbackInfo ci) {
        // Only AvatarRenderState carries the sprint blend and the gun pose data used below. Other
        // armed entities return here.
        if (!(state instanceof AvatarRenderState avatar)) return;
        if (arm != state.mainArm) return; // off-hand gun keeps vanilla orientation
        GunAnim.Style style = GunAnim.style(itemStack);
        // A null style means the item is not a gun. If GunAnim.posed is false, the avatar is not
        // in a gun pose. In both cases the vanilla orientation stays.
        if (style == null || !GunAnim.posed(avatar)) return;
        float sprint = ((TacticalRenderStateAccess) avatar).tacticalMovement$getSprintBlend();
        // Point the gun along the third-person aim, carried into the model space remembered at HEAD.
        Vector3f forward = new Vector3f();
        Vector3f up = new Vector3f();
        // forward and up are output parameters that thirdPersonAim fills, with the sprint blend
        // taken into account.
        GunAnim.thirdPersonAim(avatar, style, sprint, forward, up);
        // transformDirection ignores the matrix's translation, so only its rotation and scale act
        // on the two vectors.
        tacticalMovement$model.transformDirection(forward);
        tacticalMovement$model.transformDirection(up);
        // Rotates the current pose so the item points along the transformed forward vector, with
        // up as its roll reference.
        GunAnim.align(poseStack, forward, up);
    }

    /** Turns a melee item held by a player (not a fake player) 180 degrees about Z, then applies the
     *  tunable hold offset and rotation from TacticalPoseDebug. */
    @Inject(method = "submitArmWithItem", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/item/ItemStackRenderState;submit(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;III)V"))
    private void tacticalMovement$flipSwordBlade(ArmedEntityRenderState state, ItemStackRenderState item,
                                                 ItemStack itemStack, HumanoidArm arm, PoseStack poseStack,
                                                 SubmitNodeCollector submitNodeCollector, int lightCoords, CallbackInfo ci) {
        // Other armed mobs keep their vanilla blade orientation.
        if (state.entityType != EntityTypes.PLAYER) return;
        if (!itemStack.is(TacticalItems.MELEE)) return;
        if (state instanceof AvatarRenderState avatar && FakePlayers.is(avatar)) return;
        // The flip comes first, so the offset and rotations below act in the flipped frame. A
        // 180-degree turn about Z negates X and Y, so a positive swordHoldX moves the item toward
        // the unflipped −X.
        poseStack.rotateDegrees(Axis.ZP, 180f);
        poseStack.translate(TacticalPoseDebug.swordHoldX, TacticalPoseDebug.swordHoldY, TacticalPoseDebug.swordHoldZ);
        // The hold rotations apply in X, then Y, then Z order. Changing that order changes the
        // result for any non-zero pair of angles.
        poseStack.rotateDegrees(Axis.XP, TacticalPoseDebug.swordHoldXR);
        poseStack.rotateDegrees(Axis.YP, TacticalPoseDebug.swordHoldYR);
        poseStack.rotateDegrees(Axis.ZP, TacticalPoseDebug.swordHoldZR);
    }
}
