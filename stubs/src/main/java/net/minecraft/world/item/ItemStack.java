// Stand-in for Minecraft's item stack: an item, a count and its data components.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.SwingAnimation;

public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    private final Item item;
    /**
     * Fixed once the stack is built here, where vanilla stacks change count through grow, shrink
     * and setCount.
     */
    private final int count;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
        // Only the item model component is set here, where vanilla stacks start with their item's
        // full set of default components.
        components.put(DataComponents.ITEM_MODEL, Identifier.parse(item.toString()));
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean isEmpty() {
        return count <= 0 || item == Items.AIR;
    }

    public int getCount() {
        return count;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        return (T) components.get(type);
    }

    public <T> void set(DataComponentType<T> type, T value) {
        if (value == null) components.remove(type);
        else components.put(type, value);
    }

    /** How swinging this item looks; the stand-in items all use the default swing. */
    public SwingAnimation getSwingAnimation() {
        return SwingAnimation.DEFAULT;
    }

    public ItemStack copy() {
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    public Component getHoverName() {
        return Component.literal(item.toString());
    }

    @Override
    public String toString() {
        return count + " " + item;
    }
}
