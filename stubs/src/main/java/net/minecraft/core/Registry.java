// Stand-in for Minecraft's Registry: values by identifier.
package net.minecraft.core;

import java.util.Map;

import net.minecraft.resources.Identifier;

public class Registry<T> {
    private final Map<Identifier, T> entries;

    public Registry(Map<Identifier, T> entries) {
        this.entries = entries;
    }

    public boolean containsKey(Identifier id) {
        return entries.containsKey(id);
    }

    public T getValue(Identifier id) {
        return entries.get(id);
    }
}
