// Stand-in for Minecraft's AbstractSliderButton: a slider widget with a 0..1 value.
package net.minecraft.client.gui.components;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    private void setValueFromMouse(double mx) {
        value = Math.clamp((mx - (x + 4)) / (width - 8), 0.0, 1.0);
        // Runs even when the value is unchanged, whereas Minecraft calls applyValue only when the
        // clamped value differs from the old one.
        applyValue();
        updateMessage();
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        setValueFromMouse(event.x());
    }

    @Override
    public void onDrag(MouseButtonEvent event, double dx, double dy) {
        setValueFromMouse(event.x());
    }
}
