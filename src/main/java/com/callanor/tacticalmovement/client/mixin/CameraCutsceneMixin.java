/*
 * Overrides the camera at the end of alignWithEntity, after vanilla has positioned it. One
 * injection gives the game-over cutscene full control of position, rotation and roll. When no
 * cutscene is running, it instead places a dev orbit camera around the local player from
 * DevCommands.orbit, in third person only. The other injection calls FigurePoses.frame on every
 * alignment. Then, in undetached first person on the local player with no cutscene active, it
 * shifts the eye by FigurePoses' pose offset.
 */
package com.callanor.tacticalmovement.client.mixin;

import com.callanor.tacticalmovement.client.animation.FigurePoses;
import com.callanor.tacticalmovement.client.cutscene.GameOverCutscene;
import com.callanor.tacticalmovement.client.debug.DevCommands;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class CameraCutsceneMixin
{
    /**
     * The camera's orientation quaternion, rotated in place to add cutscene roll.
     */
    @Shadow
    @Final
    private Quaternionf rotation;

    @Shadow
    protected abstract void setRotation(float yaw, float pitch);

    @Shadow
    protected abstract void setPosition(Vec3 pos);

    @Inject(
            method = "alignWithEntity",
            at = @At("TAIL")
    )
    private void tacticalMovement$cutsceneCamera(float partialTicks, CallbackInfo ci)
    {
        // Cutscene camera: x, y, z, yaw, pitch, roll.
        float[] camera = GameOverCutscene.camera(partialTicks);
        if (camera != null)
        {
            // Roll is applied after setRotation so it layers onto the orientation that call sets;
            // a zero roll skips the extra rotation.
            this.setRotation(camera[3], camera[4]);
            if (camera[5] != 0f) this.rotation.rotateZ((float) Math.toRadians(camera[5]));
            this.setPosition(new Vec3(camera[0], camera[1], camera[2]));
            return;
        }

        // Dev orbit camera around the local player (third person only):
        // yaw offset, pitch, distance, height.
        float[] orbit = DevCommands.orbit;
        Minecraft mc = Minecraft.getInstance();
        // The orbit needs an orbit array, a player and a view that is not first person.
        if (orbit == null || mc.player == null || mc.options.getCameraType().isFirstPerson()) return;
        // Yaw is relative to the body rotation, so the orbit turns with the player.
        float yaw = mc.player.yBodyRot + orbit[0];
        float pitch = orbit[1];
        double yr = Math.toRadians(yaw), pr = Math.toRadians(pitch);
        // Unit look direction for this yaw and pitch; with yaw 0 and pitch 0 it is (0, 0, 1).
        Vec3 look = new Vec3(
                -Math.sin(yr) * Math.cos(pr), -Math.sin(pr), Math.cos(yr) * Math.cos(pr));
        Vec3 target = mc.player.getPosition(partialTicks).add(0D, orbit[3], 0D);
        this.setRotation(yaw, pitch);
        // Stepping back along the look direction by the distance keeps the target in view. Yaw 0,
        // pitch 0, distance 3 and height 1.5 put the camera at the player plus (0, 1.5, -3),
        // facing +Z.
        this.setPosition(target.subtract(look.scale(orbit[2])));
    }

    /**
     * Per-frame hook for FigurePoses, and offsets the first-person eye by the
     * current body pose.
     */
    @Inject(
            method = "alignWithEntity",
            at = @At("TAIL")
    )
    private void tacticalMovement$poseEye(float partialTicks, CallbackInfo ci)
    {
        // Called before any early return, so it runs on every alignment, including during
        // cutscenes.
        FigurePoses.frame();
        Minecraft mc = Minecraft.getInstance();
        Camera cam = (Camera) (Object) this;
        // The death cutscene owns the camera.
        if (GameOverCutscene.isActive()) return;
        // Only the camera following the local player in first person gets the offset.
        if (mc.player == null || cam.entity() != mc.player || cam.isDetached()) return;
        Vec3 eye = FigurePoses.eyeOffset(mc.player, partialTicks);
        // A null offset leaves vanilla's eye position.
        if (eye != null) this.setPosition(cam.position().add(eye));
    }
}
