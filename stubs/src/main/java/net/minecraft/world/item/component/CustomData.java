// Stand-in for Minecraft's CustomData component: a wrapped compound tag.
package net.minecraft.world.item.component;

import net.minecraft.nbt.CompoundTag;

public record CustomData(CompoundTag tag) {
    public static CustomData of(CompoundTag tag) {
        return new CustomData(tag);
    }

    public CompoundTag copyTag() {
        return tag.copy();
    }
}
