// Stand-in for Fabric API's HUD element registry: an ordered layer list seeded with the vanilla layers; the host's Hud draws it via extractAll.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final class Layer {
        final Identifier id;
        HudElement element;

        Layer(Identifier id, HudElement element) {
            this.id = id;
            this.element = element;
        }
    }

    private static final List<Layer> LAYERS = new ArrayList<>();
    private static Map<Identifier, HudElement> vanilla = Map.of();

    static {
        for (Identifier id : VanillaHudElements.ORDER) {
            // A vanilla layer draws only the element the host passed to extractAll for its id, and
            // nothing when there is none; in Fabric API these layers draw the game's own HUD
            // parts.
            LAYERS.add(new Layer(id, g -> {
                HudElement drawn = vanilla.get(id);
                if (drawn != null) drawn.extractRenderState(g);
            }));
        }
    }

    private HudElementRegistry() {}

    public static void attachElementBefore(Identifier beforeThis, Identifier id, HudElement element) {
        add(indexOf(beforeThis), id, element);
    }

    public static void attachElementAfter(Identifier afterThis, Identifier id, HudElement element) {
        add(indexOf(afterThis) + 1, id, element);
    }

    public static void replaceElement(Identifier id, Function<HudElement, HudElement> replacer) {
        Layer layer = LAYERS.get(indexOf(id));
        layer.element = replacer.apply(layer.element);
    }

    /** Called by the host's Hud: draws every layer in order; a vanilla layer draws the host's element for its id, if any. */
    public static void extractAll(GuiGraphicsExtractor graphics, Map<Identifier, HudElement> vanillaElements) {
        vanilla = vanillaElements;
        for (Layer layer : List.copyOf(LAYERS)) layer.element.extractRenderState(graphics);
    }

    private static void add(int index, Identifier id, HudElement element) {
        for (Layer layer : LAYERS) {
            if (layer.id.equals(id)) throw new IllegalArgumentException("HUD element " + id + " is already registered");
        }
        LAYERS.add(index, new Layer(id, element));
    }

    private static int indexOf(Identifier id) {
        for (int i = 0; i < LAYERS.size(); i++) {
            if (LAYERS.get(i).id.equals(id)) return i;
        }
        throw new IllegalArgumentException("No HUD element registered as " + id);
    }
}
