// Stand-in for Minecraft's Block: a block type with its default state and sound set.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final String name;
    private final boolean solid;
    private final String sounds;
    private final BlockState defaultState;

    public Block(String name, boolean solid, String sounds) {
        this.name = name;
        this.solid = solid;
        this.sounds = sounds;
        this.defaultState = new BlockState(this);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public boolean isSolid() {
        return solid;
    }

    public String soundsName() {
        return sounds;
    }

    @Override
    public String toString() {
        // Gives the bare name, unlike Minecraft, which prints the registry key inside Block{...}.
        return name;
    }
}
