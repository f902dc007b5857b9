// Stand-in for Minecraft's MobEffects: the effects the mod checks.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public final class MobEffects {
    public static final Holder<MobEffect> NAUSEA = Holder.direct(new MobEffect());
    public static final Holder<MobEffect> BLINDNESS = Holder.direct(new MobEffect());
    public static final Holder<MobEffect> DARKNESS = Holder.direct(new MobEffect());

    private MobEffects() {}
}
