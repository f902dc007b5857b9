// Stand-in for Minecraft's EntityDataAccessor: a key into an entity's synced data, with its default value.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, T defaultValue) {
}
