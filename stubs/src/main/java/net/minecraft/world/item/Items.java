// Stand-in for Minecraft's item table: only the items the mod and the stand-in host name.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Items {
    public static final Map<String, Item> BY_NAME = new LinkedHashMap<>();
    public static final Item AIR = register("air");
    public static final Item END_ROD = register("end_rod");
    public static final Item IRON_SWORD = register("iron_sword");

    private Items() {}

    private static Item register(String name) {
        Item item = new Item(name);
        BY_NAME.put(name, item);
        return item;
    }
}
