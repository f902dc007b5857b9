// Stand-in for Minecraft's player: profile, inventory, abilities, game mode flags, a melee attack that lands a hit,
// and vanilla's pose choice with the room check.
package net.minecraft.world.entity.player;

import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends Avatar {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    private boolean creative;
    private boolean spectator;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = gameProfile;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public UUID getUUID() {
        return gameProfile.id();
    }

    public String getScoreboardName() {
        return gameProfile.name();
    }

    /** A chat line for this player only. */
    public void sendSystemMessage(Component message) {
        // Prints to standard output here instead of showing the line in chat.
        System.out.println("[chat] " + message.getString());
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    /** Sends changed abilities to the server; the stand-in has nothing to send. */
    public void onUpdateAbilities() {
    }

    @Override
    public ItemStack getMainHandItem() {
        return inventory.getSelectedItem();
    }

    @Override
    public void setMainHandItem(ItemStack stack) {
        inventory.setItem(inventory.getSelectedSlot(), stack);
    }

    @Override
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) setMainHandItem(stack);
        else super.setItemInHand(hand, stack);
    }

    /**
     * Only counts a hit on the target here, where vanilla deals damage and applies knockback,
     * sweeps and critical hits.
     */
    public void attack(Entity target) {
        target.hitsTaken++;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.PLAYER_HURT;
    }

    @Override
    public void tick() {
        super.tick();
        updatePlayerPose();
    }

    /** Swimming wins, then sneaking crouches, else the player stands; a pose without room falls back to crouching, then swimming. */
    public void updatePlayerPose() {
        // Skips vanilla's fall-flying, sleeping and spin-attack poses, and crouches even while
        // flying, which vanilla does not.
        Pose desired = isSwimming() ? Pose.SWIMMING : isShiftKeyDown() ? Pose.CROUCHING : Pose.STANDING;
        Pose pose = isSpectator() || isPassenger() || canPlayerFitWithinBlocksAndEntitiesWhen(desired) ? desired
                : canPlayerFitWithinBlocksAndEntitiesWhen(Pose.CROUCHING) ? Pose.CROUCHING : Pose.SWIMMING;
        setPose(pose);
    }

    protected boolean canPlayerFitWithinBlocksAndEntitiesWhen(Pose pose) {
        return level().noCollision(this, getDimensions(pose).makeBoundingBox(position()).deflate(1.0E-7));
    }

    /** While sneaking on the ground, trims the step so the player does not walk off a ledge. */
    @Override
    protected Vec3 maybeBackOffFromEdge(Vec3 movement, MoverType type) {
        if (abilities.flying || movement.y > 0.0 || !isShiftKeyDown() || !onGround()) return movement;
        double x = movement.x;
        double z = movement.z;
        while (x != 0.0 && unsupported(x, 0.0)) x = shrink(x);
        while (z != 0.0 && unsupported(0.0, z)) z = shrink(z);
        while (x != 0.0 && z != 0.0 && unsupported(x, z)) {
            x = shrink(x);
            z = shrink(z);
        }
        return new Vec3(x, movement.y, z);
    }

    private boolean unsupported(double x, double z) {
        AABB box = getBoundingBox();
        return level().noCollision(this, new AABB(box.minX + x, box.minY - 0.6, box.minZ + z, box.maxX + x, box.minY, box.maxZ + z));
    }

    private static double shrink(double step) {
        return Math.abs(step) < 0.05 ? 0.0 : step - Math.signum(step) * 0.05;
    }

    public boolean isCreative() {
        return creative;
    }

    public boolean isSpectator() {
        return spectator;
    }

    public void setGameMode(boolean creative, boolean spectator) {
        this.creative = creative;
        this.spectator = spectator;
    }
}
