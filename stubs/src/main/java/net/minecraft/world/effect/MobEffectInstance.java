// Stand-in for Minecraft's MobEffectInstance: an active effect with its remaining duration.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffectInstance {
    private final Holder<MobEffect> effect;
    private int duration;

    public MobEffectInstance(Holder<MobEffect> effect, int duration) {
        this.effect = effect;
        this.duration = duration;
    }

    public Holder<MobEffect> getEffect() {
        return effect;
    }

    public boolean isInfiniteDuration() {
        return duration == -1;
    }

    /**
     * Duration never counts down in this stub, unlike Minecraft's ticking effects.
     */
    public int getDuration() {
        return duration;
    }
}
