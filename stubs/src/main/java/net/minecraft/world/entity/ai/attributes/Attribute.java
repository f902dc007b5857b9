// Stand-in for Minecraft's attribute: an id and its default value.
package net.minecraft.world.entity.ai.attributes;

public record Attribute(String id, double defaultValue) {
}
