// Stand-in for Minecraft's Scoreboard: objectives in display slots and scores per holder.
package net.minecraft.world.scores;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Scoreboard {
    private final Map<DisplaySlot, Objective> displayed = new EnumMap<>(DisplaySlot.class);
    private final Map<Objective, Map<String, Integer>> scores = new HashMap<>();

    public Objective getDisplayObjective(DisplaySlot slot) {
        return displayed.get(slot);
    }

    public void setDisplayObjective(DisplaySlot slot, Objective objective) {
        displayed.put(slot, objective);
    }

    public ScoreAccess getOrCreatePlayerScore(ScoreHolder holder, Objective objective) {
        Map<String, Integer> table = scores.computeIfAbsent(objective, o -> new LinkedHashMap<>());
        table.putIfAbsent(holder.getScoreboardName(), 0);
        return value -> table.put(holder.getScoreboardName(), value);
    }

    public List<PlayerScoreEntry> listPlayerScores(Objective objective) {
        List<PlayerScoreEntry> list = new ArrayList<>();
        scores.getOrDefault(objective, Map.of()).forEach((owner, value) -> list.add(new PlayerScoreEntry(owner, value)));
        return list;
    }
}
