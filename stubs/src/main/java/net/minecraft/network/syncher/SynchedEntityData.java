// Stand-in for Minecraft's SynchedEntityData: an entity's synced values by key.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

public class SynchedEntityData {
    private final Map<EntityDataAccessor<?>, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) {
        // An unset key gives its default in this stub, unlike Minecraft, which needs every key
        // defined first.
        return values.containsKey(key) ? (T) values.get(key) : key.defaultValue();
    }

    public <T> void set(EntityDataAccessor<T> key, T value) {
        values.put(key, value);
    }
}
