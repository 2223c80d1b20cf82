// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.entity.item;

import net.minecraft.inventory.EntityEquipmentSlot;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.NonNullList;
import net.minecraft.world.World;

public class EntityArmorStand extends net.minecraft.entity.EntityLivingBase {
    private final NonNullList<ItemStack> handItems = NonNullList.func_191197_a(2, ItemStack.field_190927_a);
    private final NonNullList<ItemStack> armorItems = NonNullList.func_191197_a(4, ItemStack.field_190927_a);
    private boolean marker, small, showArms, noBasePlate;

    public EntityArmorStand(World world) { super(world); func_70105_a(0.5F, 1.975F); }
    public EntityArmorStand(World world, double x, double y, double z) { this(world); func_70107_b(x, y, z); }
    @Override public ItemStack func_184582_a(EntityEquipmentSlot slot) { return (slot.func_188453_a() == EntityEquipmentSlot.Type.HAND ? handItems : armorItems).get(slot.func_188454_b()); }
    @Override public void func_184201_a(EntityEquipmentSlot slot, ItemStack stack) { (slot.func_188453_a() == EntityEquipmentSlot.Type.HAND ? handItems : armorItems).set(slot.func_188454_b(), stack); }
    @Override public Iterable<ItemStack> func_184193_aE() { return armorItems; }
    public boolean func_181026_s() { return marker; }
    /**
     * Only stores the flag here, while Minecraft also shrinks a marker's bounding box to zero
     * size.
     */
    public void func_181027_m(boolean v) { marker = v; }
    public boolean func_175410_n() { return small; }
    public boolean func_175402_q() { return showArms; }
    public boolean func_175414_r() { return noBasePlate; }
    @Override public boolean func_70067_L() { return !marker && super.func_70067_L(); }
    @Override public boolean func_70104_M() { return false; }
    /**
     * Ignores the small flag here, while Minecraft uses half the height instead of 0.9 for a small
     * stand.
     */
    @Override public float func_70047_e() { return field_70131_O * 0.9F; }
    /**
     * Saves only the equipment and four flags here, while Minecraft also writes Invisible,
     * DisabledSlots and Pose.
     */
    @Override protected void func_70014_b(NBTTagCompound tag) {
        super.func_70014_b(tag);
        tag.func_74782_a("ArmorItems", list(armorItems)); tag.func_74782_a("HandItems", list(handItems));
        tag.func_74757_a("Marker", marker); tag.func_74757_a("Small", small); tag.func_74757_a("ShowArms", showArms); tag.func_74757_a("NoBasePlate", noBasePlate);
    }
    private static NBTTagList list(NonNullList<ItemStack> stacks) {
        NBTTagList l = new NBTTagList();
        for (ItemStack s : stacks) l.func_74742_a(s.func_190926_b() ? new NBTTagCompound() : s.func_77955_b(new NBTTagCompound()));
        return l;
    }
    private static void read(NBTTagList l, NonNullList<ItemStack> into) {
        for (int i = 0; i < into.size(); i++) into.set(i, i < l.func_74745_c() && l.func_150305_b(i).func_74764_b("id") ? new ItemStack(l.func_150305_b(i)) : ItemStack.field_190927_a);
    }
    @Override protected void func_70037_a(NBTTagCompound tag) {
        super.func_70037_a(tag);
        if (tag.func_150297_b("ArmorItems", 9)) read(tag.func_150295_c("ArmorItems", 10), armorItems);
        if (tag.func_150297_b("HandItems", 9)) read(tag.func_150295_c("HandItems", 10), handItems);
        // Pose, invisibility and disabled slots are not restored here, unlike Minecraft.
        marker = tag.func_74767_n("Marker"); small = tag.func_74767_n("Small"); showArms = tag.func_74767_n("ShowArms"); noBasePlate = tag.func_74767_n("NoBasePlate");
    }
}
