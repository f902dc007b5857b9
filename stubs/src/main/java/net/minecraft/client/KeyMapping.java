// Stand-in for Minecraft's KeyMapping: a named key with a held state and a click counter, all kept in a registry by name.
package net.minecraft.client;

import java.util.LinkedHashMap;
import java.util.Map;

public class KeyMapping {
    public static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final int defaultKey;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int defaultKey) {
        this.name = name;
        this.defaultKey = defaultKey;
        ALL.put(name, this);
    }

    public KeyMapping(String name, int defaultKey, Category category) {
        this(name, defaultKey);
    }

    /** The controls screen's group a mapping is listed under. */
    public record Category(net.minecraft.resources.Identifier id) {
        public static Category register(net.minecraft.resources.Identifier id) {
            return new Category(id);
        }
    }

    public static KeyMapping byName(String name) {
        return ALL.get(name);
    }

    public String getName() {
        return name;
    }

    public int getDefaultKey() {
        return defaultKey;
    }

    public boolean isDown() {
        return down;
    }

    /** Pressing counts one click; releasing only clears the held state. */
    public void setDown(boolean down) {
        if (down && !this.down) clickCount++;
        this.down = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
