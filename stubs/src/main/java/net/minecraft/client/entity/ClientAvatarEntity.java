// Stand-in for Minecraft's ClientAvatarEntity: client-side avatar data.
package net.minecraft.client.entity;

public interface ClientAvatarEntity {
}
