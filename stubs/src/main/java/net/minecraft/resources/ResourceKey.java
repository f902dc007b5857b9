// Stand-in for Minecraft's ResourceKey: a registry id paired with an entry id.
package net.minecraft.resources;

public record ResourceKey<T>(Identifier registry, Identifier identifier) {
    public static <T> ResourceKey<T> create(ResourceKey<?> registryKey, Identifier id) {
        return new ResourceKey<>(registryKey.identifier(), id);
    }
}
