// Stand-in for Minecraft's AbstractSliderButton: a slider widget with a 0..1 value.
package net.minecraft.client.gui.components;

public abstract class AbstractSliderButton {
}
