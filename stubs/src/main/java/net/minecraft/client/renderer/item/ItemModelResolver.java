// Stand-in for Minecraft's ItemModelResolver: fills item render states from stacks.
package net.minecraft.client.renderer.item;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemModelResolver {
    public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context,
            ClientLevel level, LocalPlayer owner, int seed) {
        // Only stores the stack; Minecraft resolves and stores the item's model layers.
        state.stack = stack;
    }

    public void updateForLiving(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context, LivingEntity owner) {
        state.stack = stack;
    }
}
