/*
 * Routes living-entity rendering to custom body renderers through a chain of checks at the start
 * of submit, where the first branch that draws cancels vanilla. The order is: players with a bound
 * rig, other mobs with a bound rig, dying zombies with no corpse pose yet, adult zombie corpses,
 * and finally living adult zombies and husks. A branch whose renderer returns false falls through
 * to the next check. The entity id for mobs comes from WoundFx data on the state, so mobs without
 * it are never handled past the player branch and keep vanilla rendering.
 */
package com.callanor.tacticalmovement.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.callanor.tacticalmovement.client.animation.ZombieAnim;
import com.callanor.tacticalmovement.client.animation.ZombieRise;
import com.callanor.tacticalmovement.client.cutscene.body.BodyRig;
import com.callanor.tacticalmovement.client.cutscene.body.ZombieRig;
import com.callanor.tacticalmovement.client.wounds.Corpses;
import com.callanor.tacticalmovement.client.wounds.WoundFx;
import com.callanor.tacticalmovement.client.zombie.ZombieModel;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityTypes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hook on {@link LivingEntityRenderer#submit}: rigged entities, dying and
 * dead zombies, and living zombies/husks are drawn through our own body
 * renderers, and the vanilla pipeline is cancelled for them.
 */
@Mixin(LivingEntityRenderer.class)
public abstract class BodyRigRenderMixin
{

    /**
     * True while no {@link Corpses.Pose} is attached to the state yet.
     */
    private static boolean hasNoCorpsePose(LivingEntityRenderState state)
    {
        // The dying branch uses this, so a zombie that already has a corpse pose goes to the
        // corpse branch instead.
        return state.getData(Corpses.POSE) == null;
    }

    /**
     * Shadow of the renderer's own texture lookup, used where the vanilla skin is wanted.
     */
    @Shadow
    public abstract Identifier getTextureLocation(LivingEntityRenderState state);

    /**
     * The full descriptor pins the LivingEntityRenderState overload of submit.
     */
    @Inject(
            method = "submit(Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void tacticalMovement$rigBody(LivingEntityRenderState state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera, CallbackInfo ci)
    {
        // Player with a bound rig: the rig draws the body.
        if (state instanceof AvatarRenderState avatar && BodyRig.has(avatar.id))
        {
            // The rig draws the whole body, so nothing from vanilla is submitted.
            BodyRig.submit(avatar, pose, collector);
            ci.cancel();
            return;
        }
        // Mob with a bound rig; adult zombies use their custom skin.
        Integer entityId = state.getData(WoundFx.ENTITY_ID);
        // Avatars are excluded, so only non-player entities reach submitMob.
        if (entityId != null
                && BodyRig.has(entityId)
                && !(state instanceof AvatarRenderState))
        {
            // Baby zombies and every other mob type keep the renderer's own texture.
            Identifier rigTexture = state.entityType == EntityTypes.ZOMBIE
                    && !state.isBaby
                    ? ZombieModel.skin(entityId)
                    : this.getTextureLocation(state);
            BodyRig.submitMob(state, entityId, rigTexture, pose, collector);
            ci.cancel();
            return;
        }
        // Dying zombie with no corpse pose yet.
        // A deathTime above zero marks the dying animation.
        if (entityId != null
                && hasNoCorpsePose(state)
                && state.deathTime > 0F
                && !(state instanceof AvatarRenderState)
                && state.entityType == EntityTypes.ZOMBIE)
        {
            // A false return means the dying model was not drawn, and the later checks still get a
            // chance.
            if (ZombieModel.submitDying(state, entityId,
                    WoundFx.modelTextureFor(entityId), pose, collector))
            {
                ci.cancel();
                return;
            }
        }
        // Adult zombie corpse.
        Corpses.Pose zombieCorpse = state.getData(Corpses.POSE);
        // ZombieAnim.enabled is tested before submitCorpse, so the corpse renderer is called only
        // while zombie animation is on. A false return leaves the corpse to vanilla, because the
        // living branch below requires no corpse pose.
        if (entityId != null
                && zombieCorpse != null
                && !(state instanceof AvatarRenderState)
                && !state.isBaby
                && state.entityType == EntityTypes.ZOMBIE
                && ZombieAnim.enabled
                && ZombieModel.submitCorpse(state, zombieCorpse,
                WoundFx.modelTextureFor(entityId), pose, collector))
        {
            ci.cancel();
            return;
        }
        // Living, visible adult zombie or husk.
        if (entityId != null && state instanceof HumanoidRenderState
                && (state.entityType == EntityTypes.ZOMBIE
                || state.entityType == EntityTypes.HUSK)
                && !state.isBaby && !state.isInvisible && state.deathTime <= 0F
                && state.getData(Corpses.POSE) == null
                && ZombieAnim.enabled)
        {
            // Only zombies try ZombieModel, which also receives the rise time from ZombieRise.
            // Husks, and zombies it fails to draw, go to the rig pose below.
            if (state.entityType == EntityTypes.ZOMBIE
                    && ZombieModel.submit(state, entityId,
                    this.getTextureLocation(state),
                    WoundFx.modelTextureFor(entityId),
                    state.getData(ZombieRise.TIME), pose, collector))
            {
                ci.cancel();
                return;
            }
            // Otherwise fall back to the zombie rig pose.
            BodyRig.submitMobPose(
                    state, ZombieRig.pose(
                            (HumanoidRenderState) state),
                    this.getTextureLocation(state),
                    WoundFx.textureFor(entityId), pose, collector);
            // Cancels unconditionally here, so a living zombie or husk that reaches this branch is
            // never drawn by vanilla.
            ci.cancel();
        }
    }
}
