// Stand-in for Minecraft's LevelExtractor: turns the visible entities into render states and submits them.
package net.minecraft.client.renderer.extract;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

public class LevelExtractor {
    public void extractVisibleEntities(Camera camera, float partialTicks, SubmitNodeCollector collector) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (entity == camera.entity() && !camera.isDetached()) continue;
            EntityRenderer<Entity, EntityRenderState> renderer = mc.getEntityRenderDispatcher().getRenderer(entity);
            if (renderer == null) continue;
            int before = collector.submissions();
            EntityRenderState state = renderer.createRenderState(entity, partialTicks);
            PoseStack pose = new PoseStack();
            pose.translate(state.x - camera.position().x, state.y - camera.position().y, state.z - camera.position().z);
            renderer.submit(state, pose, collector, null);
            // Prints a line per entity each frame, which Minecraft does not do.
            System.out.println("[frame] entity " + entity.getId() + " " + state.getClass().getSimpleName()
                    + " submissions " + (collector.submissions() - before));
        }
    }
}
