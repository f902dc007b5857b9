// Stand-in for Minecraft's ResolvableProfile: a game profile that may still need resolving.
package net.minecraft.world.item.component;

import com.mojang.authlib.GameProfile;

public record ResolvableProfile(GameProfile partialProfile) {
}
