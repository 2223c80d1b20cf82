// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    private boolean marker, small;
    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) { super(type, level); }
    public boolean isMarker() { return marker; }
    public void setMarker(boolean v) { marker = v; }
    public boolean isSmall() { return small; }
    public void setSmall(boolean v) { small = v; }
    @Override public boolean isBaby() { return small; }
    /** Armour in hand goes on (what was there comes back); an empty hand takes what is worn where the stand is clicked. */
    @Override public net.minecraft.world.InteractionResult interactAt(net.minecraft.world.entity.player.Player player, net.minecraft.world.phys.Vec3 at, net.minecraft.world.InteractionHand hand) {
        net.minecraft.world.item.ItemStack held = player.getItemInHand(hand);
        if (marker) return net.minecraft.world.InteractionResult.PASS;
        // Click heights ignore the small flag here, while Minecraft rescales the click for small
        // stands.
        net.minecraft.world.entity.EquipmentSlot slot = held.getItem() instanceof net.minecraft.world.item.ArmorItem armor ? armor.getEquipmentSlot()
                : !held.isEmpty() ? null : at.y < 0.5 ? net.minecraft.world.entity.EquipmentSlot.FEET : at.y < 0.9 ? net.minecraft.world.entity.EquipmentSlot.LEGS
                : at.y < 1.6 ? net.minecraft.world.entity.EquipmentSlot.CHEST : net.minecraft.world.entity.EquipmentSlot.HEAD;
        if (slot == null || held.isEmpty() && !hasItemInSlot(slot)) return net.minecraft.world.InteractionResult.PASS;
        if (!level().isClientSide) {
            net.minecraft.world.item.ItemStack worn = getItemBySlot(slot);
            setItemSlot(slot, held.copyWithCount(1));
            held.shrink(1);
            if (held.isEmpty()) player.setItemInHand(hand, worn); else player.getInventory().placeItemBackInInventory(worn);
        }
        return net.minecraft.world.InteractionResult.sidedSuccess(level().isClientSide);
    }
    /** A player's hit knocks the stand down (a marker takes none). */
    @Override public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        // One player hit removes the stand and drops nothing. In Minecraft a survival player must
        // hit twice quickly, and the stand drops itself and its gear.
        if (level().isClientSide || isRemoved() || marker || !(source.getEntity() instanceof net.minecraft.world.entity.player.Player)) return false;
        kill();
        return true;
    }
}
