// Stand-in for Fabric API's ids of the vanilla HUD layers, listed in drawing order.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.List;

import net.minecraft.resources.Identifier;

/**
 * Fabric API's class also names HUD layers left out here, such as the boss bar and the player
 * list.
 */
public final class VanillaHudElements {
    public static final Identifier MISC_OVERLAYS = id("misc_overlays");
    public static final Identifier CROSSHAIR = id("crosshair");
    public static final Identifier HOTBAR = id("hotbar");
    public static final Identifier ARMOR_BAR = id("armor_bar");
    public static final Identifier HEALTH_BAR = id("health_bar");
    public static final Identifier FOOD_BAR = id("food_bar");
    public static final Identifier AIR_BAR = id("air_bar");
    public static final Identifier MOUNT_HEALTH = id("mount_health");
    public static final Identifier INFO_BAR = id("info_bar");
    public static final Identifier EXPERIENCE_LEVEL = id("experience_level");
    public static final Identifier INFO_BAR_FOREGROUND = id("info_bar_foreground");
    public static final Identifier HELD_ITEM_TOOLTIP = id("held_item_tooltip");
    public static final Identifier MOB_EFFECTS = id("mob_effects");
    public static final Identifier SCOREBOARD = id("scoreboard");
    public static final Identifier CHAT = id("chat");

    public static final List<Identifier> ORDER = List.of(MISC_OVERLAYS, CROSSHAIR, HOTBAR, ARMOR_BAR, HEALTH_BAR, FOOD_BAR,
            AIR_BAR, MOUNT_HEALTH, INFO_BAR, EXPERIENCE_LEVEL, INFO_BAR_FOREGROUND, HELD_ITEM_TOOLTIP, MOB_EFFECTS,
            SCOREBOARD, CHAT);

    private VanillaHudElements() {}

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("minecraft", path);
    }
}
