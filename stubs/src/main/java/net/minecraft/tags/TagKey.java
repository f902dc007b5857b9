// Stand-in for Minecraft's TagKey: a named group of registry entries.
package net.minecraft.tags;

import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public record TagKey<T>(Identifier location, Set<ResourceKey<T>> members) {
}
