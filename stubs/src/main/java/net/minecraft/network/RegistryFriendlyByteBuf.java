// Stand-in for Minecraft's RegistryFriendlyByteBuf; the stand-in has no registry access to carry.
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
}
