/*
 * Holds one constant that maps the mod's melee weapon onto an existing vanilla item; the class
 * cannot be instantiated.
 */
package com.callanor.tacticalmovement;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * Vanilla items that stand in for the mod's weapons.
 */
public final class TacticalItems {

    /** the melee weapon */
    public static final Item MELEE = Items.END_ROD;

    private TacticalItems() {}
}
