// Stand-in for Minecraft's PackType: the client resources kind.
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES
}
