// Stand-in for Minecraft's WalkAnimationState: the limb swing position and speed renderers read.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speed;
    private float position;

    /** Eases the speed toward the distance moved this tick and advances the swing by it. */
    public void update(float distance) {
        speed += (Math.min(distance * 4.0F, 1.0F) - speed) * 0.4F;
        position += speed;
    }

    public float speed() {
        return speed;
    }

    public float position() {
        return position;
    }
}
