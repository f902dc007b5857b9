// Stand-in for Minecraft's EntityRenderDispatcher: picks the renderer for an entity or an avatar state.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderDispatcher {
    private final EntityRendererProvider.Context context = new EntityRendererProvider.Context();
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();
    private AvatarRenderer<?> wide;
    private AvatarRenderer<?> slim;

    public EntityRendererProvider.Context context() {
        return context;
    }

    public void register(EntityType<?> type, EntityRenderer<?, ?> renderer) {
        renderers.put(type, renderer);
    }

    public AvatarRenderer<?> getRenderer(AvatarRenderState state) {
        return avatarRenderer(state.skin);
    }

    /** The slim or the wide avatar renderer, by the skin's arm model; built on first use. */
    private AvatarRenderer<?> avatarRenderer(net.minecraft.world.entity.player.PlayerSkin skin) {
        if (wide == null) {
            wide = withLayers(net.minecraft.world.entity.EntityTypes.PLAYER, new AvatarRenderer<>(context, false));
            slim = withLayers(net.minecraft.world.entity.EntityTypes.PLAYER, new AvatarRenderer<>(context, true));
        }
        return skin != null && skin.model() == net.minecraft.world.entity.player.PlayerModelType.SLIM ? slim : wide;
    }

    /** Hands a built renderer to the mods' layer registration, as Fabric does. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private <R extends LivingEntityRenderer<?, ?, ?>> R withLayers(EntityType<? extends net.minecraft.world.entity.LivingEntity> type, R renderer) {
        net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback.EVENT.invoker()
                .registerRenderLayers(type, renderer,
                        layer -> ((LivingEntityRenderer) renderer).addLayer(layer), context);
        return renderer;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity, S extends EntityRenderState> EntityRenderer<T, S> getRenderer(T entity) {
        if (entity instanceof net.minecraft.client.entity.ClientAvatarEntity avatar) {
            return (EntityRenderer<T, S>) avatarRenderer(avatar.getSkin());
        }
        EntityType<?> type = entity.getType();
        // Only zombies and husks get a renderer, built on first request, and husks reuse the
        // zombie renderer; any other type gives null, where Minecraft builds a renderer for every
        // type on resource reload and gives husks their own.
        if (!renderers.containsKey(type) && (type == net.minecraft.world.entity.EntityTypes.ZOMBIE
                || type == net.minecraft.world.entity.EntityTypes.HUSK)) {
            register(type, withLayers((EntityType<net.minecraft.world.entity.monster.zombie.Zombie>) type, new ZombieRenderer(context)));
        }
        return (EntityRenderer<T, S>) renderers.get(type);
    }
}
