/*
 * After the humanoid setupAnim has written its vanilla angles, adds zombie-specific motion to
 * zombie models only. Sway and rise are skipped for drowned models and for any zombie whose state
 * carries a corpse pose. Corpse limbs and the game-over pose then apply to every zombie model,
 * drowned included, after the sway and rise.
 */
package com.callanor.tacticalmovement.client.mixin;

import com.callanor.tacticalmovement.client.animation.ZombieAnim;
import com.callanor.tacticalmovement.client.animation.ZombieRise;
import com.callanor.tacticalmovement.client.cutscene.GameOverCutscene;
import com.callanor.tacticalmovement.client.wounds.Corpses;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.monster.zombie.DrownedModel;
import net.minecraft.client.model.monster.zombie.ZombieModel;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Wires {@link ZombieAnim}, {@link ZombieRise} and the corpse/game-over poses onto zombie
 * models. Runs at TAIL of the humanoid setupAnim, after the vanilla animation has written
 * its poses.
 */
@Mixin(HumanoidModel.class)
public abstract class ZombieAnimMixin {

    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/HumanoidRenderState;)V", at = @At("TAIL"))
    private void tacticalMovement$zombieAnim(HumanoidRenderState state, CallbackInfo ci) {
        // Cast to Object so the instanceof checks can test subclasses of the mixin target.
        Object self = this;
        // A corpse pose skips the sway and the rise.
        boolean corpse = state.getData(Corpses.POSE) != null;
        // Sway for zombie models, but not drowned.
        if (self instanceof ZombieModel && !(self instanceof DrownedModel) && ZombieAnim.enabled && !corpse) {
            // Sway also needs the ZombieAnim.enabled toggle, which the rise does not check.
            ZombieAnim.apply((HumanoidModel) self, state);
        }
        // Rise from the ground, for zombie models but not drowned.
        if (self instanceof ZombieModel && !(self instanceof DrownedModel) && !corpse) {
            ZombieRise.apply((HumanoidModel) self, state);
        }
        // Corpse limbs and the game-over pose apply to every zombie model.
        if (self instanceof ZombieModel) {
            // These run last, so their angles override any sway and rise above.
            Corpses.applyLimbs((HumanoidModel) self, state);
            GameOverCutscene.applyPose((HumanoidModel) self, state);
        }
    }
}
