// Stand-in for Minecraft's EntityType: a kind of entity, named by its id, with the factory that creates one.
package net.minecraft.world.entity;

import java.util.function.BiFunction;

import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    private final String id;
    private final BiFunction<EntityType<T>, Level, T> factory;

    public EntityType(String id, BiFunction<EntityType<T>, Level, T> factory) {
        this.id = id;
        this.factory = factory;
    }

    /** A new entity of this type, or null for types that cannot be created this way. */
    public T create(Level level, EntitySpawnRequest request) {
        return factory == null ? null : factory.apply(this, level);
    }

    @Override
    public String toString() {
        return id;
    }
}
