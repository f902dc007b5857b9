// Stand-in for Minecraft's mannequin: a player-shaped figure showing a profile's skin.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.Level;

public class Mannequin extends Avatar {
    public static final EntityType<Mannequin> TYPE = new EntityType<>("mannequin", null);
    private final ResolvableProfile profile;

    public Mannequin(Level level, ResolvableProfile profile) {
        super(TYPE, level);
        this.profile = profile;
    }

    public ResolvableProfile getProfile() {
        return profile;
    }
}
