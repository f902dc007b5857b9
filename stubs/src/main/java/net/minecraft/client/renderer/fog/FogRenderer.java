// Stand-in for Minecraft's FogRenderer: computes fog for a frame.
package net.minecraft.client.renderer.fog;

public class FogRenderer {
}
