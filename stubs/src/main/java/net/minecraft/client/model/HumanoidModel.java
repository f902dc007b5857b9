// Stand-in for Minecraft's HumanoidModel: head, body, arms and legs posed from a humanoid state.
package net.minecraft.client.model;

import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

public class HumanoidModel<T extends HumanoidRenderState> extends EntityModel<T> {
}
