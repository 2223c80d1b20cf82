// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health = 20.0F;
    private InteractionHand usedHand;
    private int useItemRemaining;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) { super(type, level); }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override protected void readAdditionalSaveData(CompoundTag tag) { if (tag.contains("Health")) health = tag.getFloat("Health"); }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { tag.putFloat("Health", health); }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public boolean hasItemInSlot(EquipmentSlot slot) { return !getItemBySlot(slot).isEmpty(); }
    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }
    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }
    public ItemStack getOffhandItem() { return getItemInHand(InteractionHand.OFF_HAND); }
    public float getHealth() { return health; }
    /**
     * Clamped only at zero here, and the maximum is a fixed 20, while Minecraft clamps to the
     * max-health attribute.
     */
    public void setHealth(float h) { health = Math.max(0, h); }
    public float getMaxHealth() { return 20.0F; }
    @Override public boolean isAlive() { return !isRemoved() && health > 0; }
    public boolean isBaby() { return false; }
    /**
     * Always 1 here, while Minecraft reads the scale attribute.
     */
    @Override public double getScale() { return 1.0; }
    public float getAgeScale() { return isBaby() ? 0.5F : 1.0F; }
    public boolean isSleeping() { return false; }
    public boolean isFallFlying() { return false; }
    @Override public void setYBodyRot(float v) { yBodyRot = v; }
    @Override public void setYHeadRot(float v) { yHeadRot = v; }
    @Override public float getYHeadRot() { return yHeadRot; }
    /** Off a vehicle, the server puts the rider where the vehicle lets it off. */
    @Override public void stopRiding() {
        Entity vehicle = getVehicle();
        super.stopRiding();
        if (vehicle != null && getVehicle() == null && !level().isClientSide) {
            net.minecraft.world.phys.Vec3 at = vehicle.getDismountLocationForPassenger(this);
            dismountTo(at.x, at.y, at.z);
        }
    }
    public void dismountTo(double x, double y, double z) { teleportTo(x, y, z); }
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || usedHand != null) return;
        usedHand = hand;
        useItemRemaining = stack.getUseDuration(this);
    }
    public boolean isUsingItem() { return usedHand != null; }
    public ItemStack getUseItem() { return usedHand == null ? ItemStack.EMPTY : getItemInHand(usedHand); }
    public InteractionHand getUsedItemHand() { return usedHand == null ? InteractionHand.MAIN_HAND : usedHand; }
    public int getUseItemRemainingTicks() { return useItemRemaining; }
    public void stopUsingItem() { usedHand = null; useItemRemaining = 0; }
    public void releaseUsingItem() {
        if (usedHand != null) { ItemStack s = getUseItem(); s.releaseUsing(level(), this, useItemRemaining); }
        stopUsingItem();
    }
    @Override public void tick() {
        super.tick();
        yBodyRotO = yBodyRot; yHeadRotO = yHeadRot;
        // Here use finishes on either side, for every item, once the countdown ends. Minecraft
        // finishes it only on the server, and not for items used on release. It also stops the use
        // when the held stack changes.
        if (usedHand != null) {
            ItemStack s = getUseItem();
            if (s.isEmpty()) stopUsingItem();
            else { s.onUseTick(level(), this, useItemRemaining); if (--useItemRemaining <= 0) { ItemStack done = s.finishUsingItem(level(), this); setItemInHand(usedHand, done); stopUsingItem(); } }
        }
    }
}
