// Stand-in for Minecraft's Button: a clickable button widget.
package net.minecraft.client.gui.components;

public class Button {
}
