// Stand-in for Fabric API's key binding helper: adds a mod's key mapping to the game's options.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.Arrays;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

public final class KeyBindingHelper {
    private KeyBindingHelper() {
    }

    public static KeyMapping registerKeyBinding(KeyMapping keyMapping) {
        KeyMapping[] mappings = Minecraft.getInstance().options.keyMappings;
        mappings = Arrays.copyOf(mappings, mappings.length + 1);
        mappings[mappings.length - 1] = keyMapping;
        Minecraft.getInstance().options.keyMappings = mappings;
        return keyMapping;
    }
}
