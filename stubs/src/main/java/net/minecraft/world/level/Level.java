// Stand-in for Minecraft's level: game time, side, and a set of solid full blocks for collision checks.
package net.minecraft.world.level;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public abstract class Level {
    private final boolean clientSide;
    private final Set<Long> solid = new HashSet<>();
    private long gameTime;

    protected Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    private static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF);
    }

    public void setSolid(int x, int y, int z, boolean isSolid) {
        if (isSolid) solid.add(key(x, y, z));
        else solid.remove(key(x, y, z));
    }

    public boolean isSolid(int x, int y, int z) {
        return y < 64 || solid.contains(key(x, y, z));
    }

    /** True when no solid block overlaps the box; blocks below y 64 form the ground. */
    public boolean noCollision(Entity entity, AABB box) {
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++) {
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++) {
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    if (isSolid(x, y, z) && box.intersects(new AABB(x, y, z, x + 1, y + 1, z + 1))) return false;
                }
            }
        }
        return true;
    }
}
