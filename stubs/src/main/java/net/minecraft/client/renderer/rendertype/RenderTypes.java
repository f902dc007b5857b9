// Stand-in for Minecraft's RenderTypes: factories for the entity render types.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

/**
 * A new record per call, equal by name and texture; Minecraft caches one per texture with full
 * draw state.
 */
public final class RenderTypes {
    private RenderTypes() {
    }

    public static RenderType armorCutoutNoCull(Identifier texture) {
        return new RenderType("armor_cutout_no_cull", texture);
    }

    public static RenderType entityCutout(Identifier texture) {
        return new RenderType("entity_cutout", texture);
    }

    public static RenderType entityCutoutCull(Identifier texture) {
        return new RenderType("entity_cutout_cull", texture);
    }

    public static RenderType entitySolid(Identifier texture) {
        return new RenderType("entity_solid", texture);
    }

    public static RenderType entityTranslucent(Identifier texture) {
        return new RenderType("entity_translucent", texture);
    }

    public static RenderType entityTranslucentEmissive(Identifier texture) {
        return new RenderType("entity_translucent_emissive", texture);
    }

    public static RenderType eyes(Identifier texture) {
        return new RenderType("eyes", texture);
    }

    public static RenderType lightning() {
        return new RenderType("lightning", null);
    }

    public static RenderType lines() {
        return new RenderType("lines", null);
    }
}
