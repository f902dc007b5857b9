// Stand-in for Minecraft's CameraRenderState: per-frame camera snapshot.
package net.minecraft.client.renderer.state.level;

public class CameraRenderState {
}
