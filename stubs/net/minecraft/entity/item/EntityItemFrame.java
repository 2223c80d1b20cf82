// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.entity.item;

import net.minecraft.entity.EntityHanging;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public class EntityItemFrame extends EntityHanging {
    private ItemStack item = ItemStack.field_190927_a;
    private int rotation;
    public EntityItemFrame(World world) { super(world); }
    public EntityItemFrame(World world, BlockPos pos, EnumFacing facing) { super(world, pos); func_174859_a(facing); }
    @Override public int func_82329_d() { return 12; }
    @Override public int func_82330_g() { return 12; }
    public ItemStack func_82335_i() { return item; }
    /**
     * Minecraft also links the copy to this frame and updates comparators.
     */
    public void func_82334_a(ItemStack stack) { item = stack.func_77946_l(); if (!item.func_190926_b()) item.func_190920_e(1); }
    public int func_82333_j() { return rotation; }
    /**
     * Floors into 0 to 7 here, so -1 gives 7, while Minecraft keeps r % 8 and gives -1.
     */
    public void func_82336_g(int r) { rotation = Math.floorMod(r, 8); }
    @Override protected void func_70014_b(NBTTagCompound tag) {
        if (!item.func_190926_b()) tag.func_74782_a("Item", item.func_77955_b(new NBTTagCompound()));
        tag.func_74774_a("ItemRotation", (byte) rotation);
        super.func_70014_b(tag);
    }
    @Override protected void func_70037_a(NBTTagCompound tag) {
        item = tag.func_150297_b("Item", 10) ? new ItemStack(tag.func_74775_l("Item")) : ItemStack.field_190927_a;
        rotation = tag.func_74771_c("ItemRotation");
        super.func_70037_a(tag);
    }
}
