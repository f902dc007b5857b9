// Stand-in for Minecraft's attribute table: only the attribute the mod names.
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {
    public static final Attribute MOVEMENT_SPEED = new Attribute("movement_speed", 0.1);

    private Attributes() {}
}
