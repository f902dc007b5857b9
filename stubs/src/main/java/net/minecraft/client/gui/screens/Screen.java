// Stand-in for Minecraft's Screen: a GUI screen with widgets that take clicks, drags and releases.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private AbstractWidget pressed;

    protected Screen(Component title) {
        this.title = title;
    }

    public void init(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = minecraft.getWindow().getGuiScaledWidth();
        this.height = minecraft.getWindow().getGuiScaledHeight();
        rebuildWidgets();
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        widgets.clear();
        init();
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    public void tick() {
    }

    public void removed() {
    }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    public boolean isPauseScreen() {
        return true;
    }

    public void extractRenderState(GuiGraphicsExtractor g) {
        for (AbstractWidget widget : widgets) widget.extractRenderState(g);
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (AbstractWidget widget : List.copyOf(widgets)) {
            if (widget.active && widget.isMouseOver(event.x(), event.y())) {
                // Any mouse button makes this widget the drag target, whereas Minecraft starts a
                // drag only for the left button.
                pressed = widget;
                widget.onClick(event, doubleClick);
                return true;
            }
        }
        return false;
    }

    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (pressed == null) return false;
        pressed.onDrag(event, dx, dy);
        return true;
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        if (pressed == null) return false;
        pressed.onRelease(event);
        pressed = null;
        return true;
    }

    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // Scrolling reaches no widget in this stub; Minecraft offers it to the child under the
        // cursor.
        return false;
    }
}
