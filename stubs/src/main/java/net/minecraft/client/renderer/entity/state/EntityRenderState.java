// Stand-in for Minecraft's EntityRenderState: per-frame snapshot of an entity for rendering,
// with Fabric API's extra data slots.
package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;

public class EntityRenderState {
    public EntityType<?> entityType;
    public double x, y, z;
    public float ageInTicks, boundingBoxWidth, boundingBoxHeight;
    public boolean isInvisible, isDiscrete, displayFireAnimation;
    public int lightCoords = 15728880;
    public int outlineColor;
    public Component nameTag;
    public final List<Object> shadowPieces = new ArrayList<>();
    private final Map<RenderStateDataKey<?>, Object> data = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getData(RenderStateDataKey<T> key) {
        return (T) data.get(key);
    }

    public <T> void setData(RenderStateDataKey<T> key, T value) {
        data.put(key, value);
    }
}
