// Stand-in for Minecraft's AbstractWidget: a placed GUI widget with a message and an active flag.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    private Component message;
    public boolean active = true;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public boolean isMouseOver(double mx, double my) {
        // Ignores the active flag, unlike Minecraft's, which reports false for an inactive or
        // hidden widget.
        return mx >= x && my >= y && mx < x + width && my < y + height;
    }

    public void extractRenderState(GuiGraphicsExtractor g) {
        g.fill(x, y, x + width, y + height, active ? 0xFF6F6F6F : 0xFF3F3F3F);
        g.text(net.minecraft.client.Minecraft.getInstance().font, message.getString(), x + 4, y + 6, 0xFFFFFFFF, true);
    }

    /** A click inside an active widget. */
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
    }

    public void onDrag(MouseButtonEvent event, double dx, double dy) {
    }

    public void onRelease(MouseButtonEvent event) {
    }
}
