// Stand-in for Minecraft's BlockState: a block with its full-cube shape when solid.
package net.minecraft.world.level.block.state;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private static final Identifier SOUND_TYPE = Identifier.parse("sound_type");
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    /**
     * Any block that is not solid counts as air here, unlike Minecraft, where only the air blocks
     * do.
     */
    public boolean isAir() {
        return !block.isSolid();
    }

    public boolean isCollisionShapeFullBlock(Level level, BlockPos pos) {
        return block.isSolid();
    }

    /**
     * Always the same as the outline shape here, unlike Minecraft, where a block's collision shape
     * can differ from its outline.
     */
    public VoxelShape getCollisionShape(Level level, BlockPos pos) {
        return getShape(level, pos);
    }

    public VoxelShape getShape(Level level, BlockPos pos) {
        return new VoxelShape(block.isSolid() ? List.of(new AABB(0, 0, 0, 1, 1, 1)) : List.of());
    }

    public Optional<ResourceKey<SoundEvent>> getSounds() {
        return Optional.ofNullable(block.soundsName()).map(name -> new ResourceKey<>(SOUND_TYPE, Identifier.parse(name)));
    }
}
