// Stand-in for Minecraft's block table: air and stone for the host, plus the blocks the mod names.
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block("air", false, null);
    public static final Block STONE = new Block("stone", true, "stone");
    public static final Block BONE_BLOCK = new Block("bone_block", true, "bone_block");
    public static final Block MAGMA_BLOCK = new Block("magma_block", true, "stone");
    public static final Block NETHER_WART_BLOCK = new Block("nether_wart_block", true, "wart_block");
    public static final Block REDSTONE_BLOCK = new Block("redstone_block", true, "metal");

    private Blocks() {}
}
