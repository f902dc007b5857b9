/*
 * Tells whether an item stack is one of the mod's guns. A gun is any stack whose custom data
 * carries the "tacticalmovement:gun" flag set to true; the underlying item and the item model do
 * not matter, so a stack can have an mzguns model without counting as a gun.
 */
package com.callanor.tacticalmovement.client;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Rozpoznanie zbrani podla priznaku v custom data. */
public final class GunItems {
    /** Custom-data key the server sets on every gun stack. */
    private static final String FLAG = "tacticalmovement:gun";

    private GunItems() {
    }

    /** Null, empty and unflagged stacks are not guns. */
    public static boolean isGun(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data != null && data.copyTag().getBooleanOr(FLAG, false);
    }
}
