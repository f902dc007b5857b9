// Stand-in for Fabric API's level submit context: the pose and node collector a level render hook submits into.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;

public record LevelSubmitContext(PoseStack poseStack, SubmitNodeCollector submitNodeCollector) {
}
