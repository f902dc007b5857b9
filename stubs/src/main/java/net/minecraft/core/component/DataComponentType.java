// Stand-in for Minecraft's DataComponentType: a typed key for item stack components.
package net.minecraft.core.component;

public record DataComponentType<T>(String name) {
}
