// Stand-in for Minecraft's PlayerScoreEntry: one holder's score in an objective.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;

public record PlayerScoreEntry(String owner, int value) {
    public Component ownerName() {
        return Component.literal(owner);
    }
}
