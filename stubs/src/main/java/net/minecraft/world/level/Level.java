// Stand-in for Minecraft's level: game time, side, blocks (solid ground below y 64), entities by id, weather, scoreboard.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.scores.Scoreboard;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = dimensionKey("overworld");
    public static final ResourceKey<Level> NETHER = dimensionKey("the_nether");
    public static final ResourceKey<Level> END = dimensionKey("the_end");
    private static final int GROUND = 64;
    private static final Holder<Biome> PLAINS = new Holder.Reference<>(Biomes.PLAINS, new Biome(Biome.Precipitation.RAIN));

    private final boolean clientSide;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Scoreboard scoreboard = new Scoreboard();
    private long gameTime;
    private float rainLevel;

    protected Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    private static ResourceKey<Level> dimensionKey(String name) {
        return new ResourceKey<>(Identifier.parse("dimension"), Identifier.parse(name));
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    /**
     * Always the overworld here, as getBiome is always plains, whatever the position.
     */
    public ResourceKey<Level> dimension() {
        return OVERWORLD;
    }

    public DimensionType dimensionType() {
        return new DimensionType(true);
    }

    public int getSeaLevel() {
        return 63;
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return PLAINS;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    // Blocks

    public BlockState getBlockState(BlockPos pos) {
        // Everything below y 64 is stone here, with no world height limits or chunks.
        if (pos.getY() < GROUND) return Blocks.STONE.defaultBlockState();
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    /**
     * Ignores the flags and always reports success here, where vanilla returns false for an
     * unchanged block or a position outside the world.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (state.isAir()) blocks.remove(pos);
        else blocks.put(new BlockPos(pos.getX(), pos.getY(), pos.getZ()), state);
        return true;
    }

    public void setSolid(int x, int y, int z, boolean isSolid) {
        setBlock(new BlockPos(x, y, z), (isSolid ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 3);
    }

    public boolean isSolid(int x, int y, int z) {
        return !getBlockState(new BlockPos(x, y, z)).isAir();
    }

    /** The shapes of the solid blocks overlapping the box, in world coordinates. */
    public List<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++) {
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++) {
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    List<AABB> parts = new ArrayList<>();
                    for (AABB part : getBlockState(pos).getCollisionShape(this, pos).toAabbs()) parts.add(part.move(pos));
                    if (!parts.isEmpty()) shapes.add(new VoxelShape(parts));
                }
            }
        }
        return shapes;
    }

    public boolean noCollision(AABB box) {
        return noCollision(null, box);
    }

    /** True when no solid block overlaps the box; blocks below y 64 form the ground. */
    public boolean noCollision(Entity entity, AABB box) {
        for (VoxelShape shape : getBlockCollisions(entity, box)) {
            for (AABB part : shape.toAabbs()) {
                if (box.intersects(part)) return false;
            }
        }
        return true;
    }

    /** No solid block above the position. */
    public boolean canSeeSky(BlockPos pos) {
        if (pos.getY() < GROUND - 1) return false;
        for (BlockPos block : blocks.keySet()) {
            if (block.getX() == pos.getX() && block.getZ() == pos.getZ() && block.getY() > pos.getY()) return false;
        }
        return true;
    }

    /** Sky light is full under open sky; the stand-in has no light-emitting blocks. */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        return layer == LightLayer.SKY && canSeeSky(pos) ? 15 : 0;
    }

    // Weather

    public float getRainLevel(float partialTick) {
        // Ignores partialTick here, where vanilla blends the previous and current rain level by
        // it.
        return rainLevel;
    }

    public void setRainLevel(float rainLevel) {
        this.rainLevel = rainLevel;
    }

    /**
     * Always 0 here, so thunder never occurs.
     */
    public float getThunderLevel(float partialTick) {
        return 0.0F;
    }

    public boolean isRainingAt(BlockPos pos) {
        return rainLevel > 0.2F && canSeeSky(pos);
    }

    // Entities

    public void addEntity(Entity entity) {
        entities.put(entity.getId(), entity);
    }

    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity entity = entities.remove(id);
        if (entity != null) entity.remove(reason);
    }

    public Entity getEntity(int id) {
        return entities.get(id);
    }

    public Iterable<Entity> entitiesForRendering() {
        return entities.values();
    }

    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (entity instanceof Player player) players.add(player);
        }
        return players;
    }

    public Player getPlayerByUUID(java.util.UUID uuid) {
        for (Player player : players()) {
            if (player.getUUID().equals(uuid)) return player;
        }
        return null;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(box) && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    /** Ticks every entity except players, which their own side ticks. */
    public void tickEntities() {
        for (Entity entity : List.copyOf(entities.values())) {
            if (!(entity instanceof Player) && !entity.isRemoved()) entity.tick();
        }
    }

    // Effects: nothing is drawn or heard in the stand-in.

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    /**
     * Prints a line here instead of playing the sound.
     */
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch,
            boolean distanceDelay) {
        System.out.printf("[sound] %s at %.1f %.1f %.1f%n", sound.location(), x, y, z);
    }
}
