// Stand-in for Minecraft's BuiltInRegistries: the item registry over the stand-in item table.
package net.minecraft.core.registries;

import java.util.AbstractMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class BuiltInRegistries {
    /**
     * Unknown ids give null here, while Minecraft's item registry returns air instead.
     */
    public static final Registry<Item> ITEM = new Registry<>(Items.BY_NAME.entrySet().stream()
            .map(e -> new AbstractMap.SimpleEntry<>(Identifier.parse(e.getKey()), e.getValue()))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));

    private BuiltInRegistries() {}
}
