// Stand-in for Minecraft's item table: only the items the mod and the stand-in host name.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Items {
    /**
     * Lookup goes through this map instead of the item registry, so any item not listed here does
     * not exist.
     */
    public static final Map<String, Item> BY_NAME = new LinkedHashMap<>();
    public static final Item AIR = register("air");
    public static final Item END_ROD = register("end_rod");
    public static final Item IRON_SWORD = register("iron_sword");
    public static final Item IRON_HOE = register("iron_hoe");
    public static final Item PAPER = register("paper");
    public static final Item GLASS_BOTTLE = register("glass_bottle");
    public static final Item DIAMOND_BLOCK = register("diamond_block");
    public static final Item EMERALD_BLOCK = register("emerald_block");
    public static final Item GOLD_BLOCK = register("gold_block");
    public static final Item REDSTONE_BLOCK = register("redstone_block");

    private Items() {}

    private static Item register(String name) {
        Item item = new Item(name);
        BY_NAME.put(name, item);
        return item;
    }
}
