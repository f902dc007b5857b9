// Stand-in for Minecraft's ScoreAccess: a writable score.
package net.minecraft.world.scores;

public interface ScoreAccess {
    void set(int value);
}
