// Stand-in for Minecraft's HumanoidRenderState: humanoid snapshot (arm poses, equipment).
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.item.ItemStack;

public class HumanoidRenderState extends ArmedEntityRenderState {
    public boolean isCrouching, isFallFlying, isVisuallySwimming, isPassenger, isUsingItem;
    public float swimAmount;
    public ItemStack headEquipment = ItemStack.EMPTY;
    public ItemStack chestEquipment = ItemStack.EMPTY;
    public ItemStack legsEquipment = ItemStack.EMPTY;
    public ItemStack feetEquipment = ItemStack.EMPTY;
}
