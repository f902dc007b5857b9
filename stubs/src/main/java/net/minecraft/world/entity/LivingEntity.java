// Stand-in for Minecraft's living entity: health, effects, equipment, arm swing, and a plain walk/fall step in aiStep.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Only a movement speed attribute is present here, so getAttribute gives null for any other, such
 * as max health, which vanilla living entities carry.
 */
public abstract class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new HashMap<>();
    private boolean fallFlying;
    private float health = 20.0F;
    private boolean baby;
    private SwingDescription swing;
    private int swingTime;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    public boolean jumping;

    protected LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
        attributes.put(Attributes.MOVEMENT_SPEED, new AttributeInstance(Attributes.MOVEMENT_SPEED));
    }

    /**
     * Sets a flat upward speed of 0.42 here, without vanilla's jump boost effect, block jump
     * factor or forward push while sprinting.
     */
    public void jumpFromGround() {
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x, 0.42, motion.z);
    }

    @Override
    public void setSprinting(boolean sprinting) {
        super.setSprinting(sprinting);
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.get(attribute);
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public void setMainHandItem(ItemStack stack) {
        setItemSlot(EquipmentSlot.MAINHAND, stack);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    /**
     * Always the right arm here, where vanilla players and mobs can be left-handed.
     */
    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    public boolean isFallFlying() {
        return fallFlying;
    }

    public boolean isAutoSpinAttack() {
        return false;
    }

    public boolean isBaby() {
        return baby;
    }

    public void setBaby(boolean baby) {
        this.baby = baby;
    }

    public float getScale() {
        return baby ? 0.5F : 1.0F;
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.clamp(health, 0.0F, getMaxHealth());
    }

    /**
     * Fixed at 20 here, where vanilla reads the max health attribute.
     */
    public float getMaxHealth() {
        return 20.0F;
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && !isDeadOrDying();
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return effects.containsKey(effect);
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return effects.get(effect);
    }

    /**
     * Replaces any instance of the same effect outright, where vanilla merges the new instance
     * into the existing one.
     */
    public void addEffect(MobEffectInstance instance) {
        effects.put(instance.getEffect(), instance);
    }

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    /** Starts an arm swing; false when the hand is already mid-swing. */
    public boolean swing(InteractionHand hand, SwingAnimation animation, boolean onlyMainHand) {
        if (swing != null && swingTime < swing.animation().duration() / 2) return false;
        swing = new SwingDescription(hand, animation);
        swingTime = 0;
        return true;
    }

    public SwingDescription currentSwing() {
        return swing;
    }

    /** 0..1 progress of the current arm swing. */
    public float getSwingAnimation(float partialTick) {
        if (swing == null) return 0.0F;
        return Math.min(1.0F, (swingTime + partialTick) / swing.animation().duration());
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    /** Vanilla climbs ladders and vines; the stand-in level has neither. */
    public boolean onClimbable() {
        return false;
    }

    /** A damage event from the server: starts the hurt flash and plays the hurt sound. */
    public void handleDamageEvent(DamageSource source) {
        hurtDuration = 10;
        hurtTime = hurtDuration;
        SoundEvent sound = getHurtSound(source);
        if (sound != null) playSound(sound, 1.0F, 1.0F);
    }

    protected SoundEvent getHurtSound(DamageSource source) {
        return null;
    }

    /**
     * Ignores the pose and getScale here, so babies keep full size and sleepers their standing
     * size, where vanilla scales the size and uses a sleeping size.
     */
    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return getDefaultDimensions(pose);
    }

    /**
     * The same 0.6 by 1.8 box for every entity type here, where vanilla uses each type's own size.
     */
    public EntityDimensions getDefaultDimensions(Pose pose) {
        return EntityDimensions.scalable(0.6F, 1.8F);
    }

    @Override
    public void tick() {
        super.tick();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        if (hurtTime > 0) hurtTime--;
        if (isDeadOrDying()) deathTime++;
        if (swing != null && ++swingTime >= swing.animation().duration()) swing = null;
        aiStep();
        walkAnimation.update((float) Math.hypot(getX() - xo, getZ() - zo));
    }

    /** Jump when asked, then move: gravity, ladders cap the fall, ground friction. */
    public void aiStep() {
        if (jumping && onGround()) jumpFromGround();
        Vec3 motion = getDeltaMovement();
        if (onClimbable()) {
            motion = new Vec3(motion.x, Math.max(motion.y, -0.15), motion.z);
            if (horizontalCollision) motion = new Vec3(motion.x, 0.2, motion.z);
            setDeltaMovement(motion);
        }
        move(MoverType.SELF, getDeltaMovement());
        motion = getDeltaMovement();
        double friction = onGround() ? 0.546 : 0.91;
        double gravity = isNoGravity() ? 0.0 : 0.08;
        setDeltaMovement(motion.x * friction, noPhysics ? motion.y * 0.6 : (motion.y - gravity) * 0.98, motion.z * friction);
    }

    public record SwingDescription(InteractionHand hand, SwingAnimation animation) {
    }
}
