// Stand-in for Minecraft's player: game mode flags, a melee attack that lands a hit, and vanilla's pose choice.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;

public abstract class Player extends Avatar {
    private final String name;
    private boolean creative;
    private boolean spectator;

    protected Player(Level level, String name) {
        super(level);
        this.name = name;
    }

    public String getScoreboardName() {
        return name;
    }

    public void attack(Entity target) {
        target.hitsTaken++;
    }

    /** Swimming wins, then sneaking crouches, else the player stands. */
    public void updatePlayerPose() {
        Pose pose = isSwimming() ? Pose.SWIMMING : isShiftKeyDown() ? Pose.CROUCHING : Pose.STANDING;
        setPose(pose);
    }

    public boolean isCreative() {
        return creative;
    }

    public boolean isSpectator() {
        return spectator;
    }

    public void setGameMode(boolean creative, boolean spectator) {
        this.creative = creative;
        this.spectator = spectator;
    }
}
