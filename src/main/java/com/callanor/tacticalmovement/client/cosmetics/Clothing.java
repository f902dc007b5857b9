/*
 * Tells clothing stacks apart from ordinary armour. A clothing stack is one built by Outfit: it
 * carries an Equippable component whose equipment asset lives in the mzcos namespace. The head
 * stack has no asset, so it never counts as clothing here.
 */
package com.callanor.tacticalmovement.client.cosmetics;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.EquipmentAsset;
import net.minecraft.world.item.equipment.Equippable;

/** Looks up the clothing equipment asset of a worn stack. */
public final class Clothing {
    private Clothing() {
    }

    /** The stack's mzcos equipment asset, or null when the stack is empty or not clothing. */
    public static ResourceKey<EquipmentAsset> asset(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        if (equippable == null || equippable.assetId().isEmpty()) {
            return null;
        }
        ResourceKey<EquipmentAsset> asset = equippable.assetId().get();
        return asset.identifier().getNamespace().equals("mzcos") ? asset : null;
    }
}
