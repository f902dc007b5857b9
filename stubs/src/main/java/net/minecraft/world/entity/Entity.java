// Stand-in for Minecraft's entity: position, motion, flags, pose and dimensions, with block collision in move().
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private int id = ENTITY_COUNTER.incrementAndGet();
    private final UUID uuid = UUID.randomUUID();
    private final EntityType<?> type;
    private final SynchedEntityData entityData = new SynchedEntityData();
    private Level level;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean swimming;
    private boolean passenger;
    private boolean invisible;
    private boolean silent;
    private boolean noGravity;
    private float yRot;
    private float xRot;
    private Pose pose = Pose.STANDING;
    private EntityDimensions dimensions;
    private RemovalReason removalReason;
    public double xo;
    public double yo;
    public double zo;
    public float yRotO;
    public float xRotO;
    public int tickCount;
    public boolean noPhysics;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    /** Stand-in only: how many attacks have landed on this entity. */
    public int hitsTaken;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Level level() {
        return level;
    }

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    /** Places the entity and its previous-tick position at once, so it does not interpolate. */
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        xo = x;
        yo = y;
        zo = z;
        this.yRot = yRotO = yRot;
        this.xRot = xRotO = xRot;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position.x, position.y, position.z);
    }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (position.x - xo) * partialTick, yo + (position.y - yo) * partialTick, zo + (position.z - zo) * partialTick);
    }

    public Vec3 getEyePosition() {
        return position.add(0.0, getEyeHeight(), 0.0);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = position.x - x, dy = position.y - y, dz = position.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.getX(), other.getY(), other.getZ());
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        shiftKeyDown = down;
    }

    public boolean isSteppingCarefully() {
        return isShiftKeyDown();
    }

    public boolean isCrouching() {
        return pose == Pose.CROUCHING;
    }

    public boolean isDiscrete() {
        return isShiftKeyDown();
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean isSwimming() {
        return swimming;
    }

    public void setSwimming(boolean swimming) {
        this.swimming = swimming;
    }

    public boolean isVisuallySwimming() {
        return pose == Pose.SWIMMING;
    }

    /**
     * Nothing in this stub sets it, so entities never ride, unlike Minecraft, where it is true
     * while the entity has a vehicle.
     */
    public boolean isPassenger() {
        return passenger;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    /** Moves to the position and rotation; the stand-in has no network interpolation, so it goes at once. */
    public void moveOrInterpolateTo(Vec3 pos, float yRot, float xRot) {
        setPos(pos);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public void lerpHeadTo(float yHeadRot) {
        setYHeadRot(yHeadRot);
    }

    /** The stand-in world has no fluids and no fire. */
    public boolean isInWater() {
        return false;
    }

    public boolean isInLava() {
        return false;
    }

    public boolean isOnFire() {
        return false;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isPickable() {
        return false;
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public void remove(RemovalReason reason) {
        removalReason = reason;
    }

    public float getYRot() {
        return yRot;
    }

    public float getYRot(float partialTick) {
        return partialTick == 1.0F ? yRot : yRotO + (yRot - yRotO) * partialTick;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public float getXRot(float partialTick) {
        return partialTick == 1.0F ? xRot : xRotO + (xRot - xRotO) * partialTick;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public float getYHeadRot() {
        return 0.0F;
    }

    public void setYHeadRot(float yHeadRot) {
    }

    public float getViewXRot(float partialTick) {
        return getXRot(partialTick);
    }

    public float getViewYRot(float partialTick) {
        return getYRot(partialTick);
    }

    public Vec3 getViewVector(float partialTick) {
        return Vec3.directionFromRotation(getViewXRot(partialTick), getViewYRot(partialTick));
    }

    /** The unit look vector from the yaw and pitch, as vanilla computes it. */
    public Vec3 getLookAngle() {
        return Vec3.directionFromRotation(xRot, yRot);
    }


    public Pose getPose() {
        return pose;
    }

    /** As the game's synced pose does, a changed pose refreshes the dimensions. */
    public void setPose(Pose pose) {
        if (pose == this.pose) return;
        this.pose = pose;
        refreshDimensions();
    }

    /**
     * Every type and pose gets 0.6 by 1.8 here, with eye height 1.53 from scalable, unlike
     * Minecraft, which takes the size from the entity type.
     */
    public EntityDimensions getDimensions(Pose pose) {
        return EntityDimensions.scalable(0.6F, 1.8F);
    }

    public void refreshDimensions() {
        dimensions = getDimensions(pose);
    }

    private EntityDimensions dimensions() {
        if (dimensions == null) refreshDimensions();
        return dimensions;
    }

    public float getBbWidth() {
        return dimensions().width();
    }

    public float getBbHeight() {
        return dimensions().height();
    }

    public float getEyeHeight() {
        return dimensions().eyeHeight();
    }

    public AABB getBoundingBox() {
        return dimensions().makeBoundingBox(position);
    }

    public float maxUpStep() {
        return 0.0F;
    }

    public BlockState getBlockStateOn() {
        return level.getBlockState(BlockPos.containing(position.x, position.y - 0.2, position.z));
    }

    /**
     * Plays nothing in this stub, unlike Minecraft, which plays the sound at the entity unless it
     * is silent.
     */
    public void playSound(SoundEvent sound, float volume, float pitch) {
    }

    /** One tick: remembers the previous position and rotation. */
    public void tick() {
        xo = position.x;
        yo = position.y;
        zo = position.z;
        yRotO = yRot;
        xRotO = xRot;
        tickCount++;
    }

    /** Moves by the given offset, backing off ledges and stopping at blocks unless noPhysics is set. */
    public void move(MoverType type, Vec3 movement) {
        if (noPhysics) {
            setPos(position.add(movement));
            return;
        }
        // In this stub, unlike Minecraft, the entity never steps up onto a block by maxUpStep, and
        // no fall damage or block reaction follows the move.
        movement = maybeBackOffFromEdge(movement, type);
        Vec3 allowed = collide(movement);
        setPos(position.add(allowed));
        horizontalCollision = allowed.x != movement.x || allowed.z != movement.z;
        verticalCollision = allowed.y != movement.y;
        onGround = verticalCollision && movement.y < 0.0;
        if (horizontalCollision) {
            setDeltaMovement(allowed.x != movement.x ? 0.0 : deltaMovement.x, deltaMovement.y, allowed.z != movement.z ? 0.0 : deltaMovement.z);
        }
        // A vertical collision always zeroes vertical motion here, while in Minecraft the block
        // landed on decides, which is how slime blocks bounce.
        if (verticalCollision) setDeltaMovement(deltaMovement.x, 0.0, deltaMovement.z);
    }

    protected Vec3 maybeBackOffFromEdge(Vec3 movement, MoverType type) {
        return movement;
    }

    private Vec3 collide(Vec3 movement) {
        return collideBoundingBox(this, movement, getBoundingBox(), level, List.of());
    }

    /** Clips the movement of the box against the level's blocks and the extra boxes, Y first, then X and Z. */
    public static Vec3 collideBoundingBox(Entity entity, Vec3 movement, AABB box, Level level, List<VoxelShape> extra) {
        List<AABB> boxes = new ArrayList<>();
        for (VoxelShape shape : level.getBlockCollisions(entity, box.expandTowards(movement))) boxes.addAll(shape.toAabbs());
        for (VoxelShape shape : extra) boxes.addAll(shape.toAabbs());
        double dy = movement.y;
        for (AABB b : boxes) dy = clip(dy, box.minY, box.maxY, b.minY, b.maxY, overlaps(box.minX, box.maxX, b.minX, b.maxX) && overlaps(box.minZ, box.maxZ, b.minZ, b.maxZ));
        box = box.move(0.0, dy, 0.0);
        // X always goes before Z here, unlike Minecraft, which clips Z before X when the Z
        // movement is larger, so sliding along a corner can end differently.
        double dx = movement.x;
        for (AABB b : boxes) dx = clip(dx, box.minX, box.maxX, b.minX, b.maxX, overlaps(box.minY, box.maxY, b.minY, b.maxY) && overlaps(box.minZ, box.maxZ, b.minZ, b.maxZ));
        box = box.move(dx, 0.0, 0.0);
        double dz = movement.z;
        for (AABB b : boxes) dz = clip(dz, box.minZ, box.maxZ, b.minZ, b.maxZ, overlaps(box.minX, box.maxX, b.minX, b.maxX) && overlaps(box.minY, box.maxY, b.minY, b.maxY));
        return new Vec3(dx, dy, dz);
    }

    private static boolean overlaps(double min, double max, double otherMin, double otherMax) {
        return min < otherMax - 1.0E-7 && max > otherMin + 1.0E-7;
    }

    private static double clip(double move, double min, double max, double otherMin, double otherMax, boolean inLine) {
        if (!inLine) return move;
        if (move > 0.0 && max <= otherMin + 1.0E-7) return Math.min(move, otherMin - max);
        if (move < 0.0 && min >= otherMax - 1.0E-7) return Math.max(move, otherMax - min);
        return move;
    }

    public enum RemovalReason {
        KILLED, DISCARDED
    }
}
