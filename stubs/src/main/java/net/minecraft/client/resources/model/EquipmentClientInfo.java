// Stand-in for Minecraft's EquipmentClientInfo: texture layers of an equipment asset.
package net.minecraft.client.resources.model;

public record EquipmentClientInfo() {
}
