// Stand-in for Minecraft's EntitySpawnRequest: the reason an entity is created and whether it is aligned to the block grid.
package net.minecraft.world.entity;

public record EntitySpawnRequest(EntitySpawnReason reason, boolean aligned) {
}
