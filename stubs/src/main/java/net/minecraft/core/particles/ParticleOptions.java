// Stand-in for Minecraft's ParticleOptions: what particle to spawn.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
