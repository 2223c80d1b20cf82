// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.entity;

import net.minecraft.inventory.EntityEquipmentSlot;
import net.minecraft.item.ItemStack;
import net.minecraft.util.NonNullList;
import net.minecraft.world.World;

public abstract class EntityLiving extends EntityLivingBase {
    private final NonNullList<ItemStack> hands = NonNullList.func_191197_a(2, ItemStack.field_190927_a);
    private final NonNullList<ItemStack> armor = NonNullList.func_191197_a(4, ItemStack.field_190927_a);
    /**
     * A plain field, neither synced nor saved, unlike Minecraft, which keeps NoAI in the data
     * manager and in NBT.
     */
    private boolean noAI;
    public EntityLiving(World world) { super(world); }
    @Override public ItemStack func_184582_a(EntityEquipmentSlot slot) { return (slot.func_188453_a() == EntityEquipmentSlot.Type.HAND ? hands : armor).get(slot.func_188454_b()); }
    @Override public void func_184201_a(EntityEquipmentSlot slot, ItemStack stack) { (slot.func_188453_a() == EntityEquipmentSlot.Type.HAND ? hands : armor).set(slot.func_188454_b(), stack); }
    @Override public Iterable<ItemStack> func_184193_aE() { return armor; }
    public void func_94061_f(boolean v) { noAI = v; }
    public boolean func_175446_cd() { return noAI; }
}
