// Stand-in for Minecraft's Equippable component: the slot an item is worn in and its equipment asset.
package net.minecraft.world.item.equipment;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EquipmentSlot;

/**
 * Holds only the slot and asset here, where vanilla also carries fields such as the equip sound
 * and camera overlay.
 */
public record Equippable(EquipmentSlot slot, Optional<ResourceKey<EquipmentAsset>> assetId) {
    public static Builder builder(EquipmentSlot slot) {
        return new Builder(slot);
    }

    public static class Builder {
        private final EquipmentSlot slot;
        private ResourceKey<EquipmentAsset> asset;

        private Builder(EquipmentSlot slot) {
            this.slot = slot;
        }

        public Builder setAsset(ResourceKey<EquipmentAsset> asset) {
            this.asset = asset;
            return this;
        }

        public Equippable build() {
            return new Equippable(slot, Optional.ofNullable(asset));
        }
    }
}
