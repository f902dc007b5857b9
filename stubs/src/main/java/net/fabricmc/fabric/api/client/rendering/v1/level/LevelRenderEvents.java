// Stand-in for Fabric API's level render events; the stand-in level renderer fires COLLECT_SUBMITS once per frame.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;

public final class LevelRenderEvents {
    public static final Event<CollectSubmits> COLLECT_SUBMITS = new Event<>(list -> context -> list.forEach(l -> l.collectSubmits(context)));

    private LevelRenderEvents() {}

    @FunctionalInterface
    public interface CollectSubmits {
        void collectSubmits(LevelSubmitContext context);
    }
}
