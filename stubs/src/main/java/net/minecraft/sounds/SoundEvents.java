// Stand-in for Minecraft's SoundEvents: the vanilla sounds the mod names, and the block sound sets it steps with.
package net.minecraft.sounds;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent PLAYER_HURT = register("entity.player.hurt");
    public static final SoundEvent PLAYER_ATTACK_NODAMAGE = register("entity.player.attack.nodamage");
    public static final SoundEvent PLAYER_ATTACK_STRONG = register("entity.player.attack.strong");
    public static final SoundEvent PLAYER_ATTACK_SWEEP = register("entity.player.attack.sweep");
    public static final SoundEvent ZOMBIE_AMBIENT = register("entity.zombie.ambient");
    public static final SoundEvent SLIME_SQUISH = register("entity.slime.squish");
    public static final Holder<SoundEvent> GENERIC_EAT = Holder.direct(register("entity.generic.eat"));
    public static final BlockSounds STONE = new BlockSounds(Optional.of(Holder.direct(register("block.stone.step"))));
    public static final BlockSounds SLIME_BLOCK = new BlockSounds(Optional.of(Holder.direct(register("block.slime_block.step"))));

    private SoundEvents() {}

    /**
     * Builds the event without adding it to any registry, unlike Minecraft, which registers each
     * one in the sound event registry.
     */
    private static SoundEvent register(String name) {
        return SoundEvent.createVariableRangeEvent(Identifier.parse(name));
    }

    public record BlockSounds(Optional<Holder<SoundEvent>> stepSound) {
    }
}
