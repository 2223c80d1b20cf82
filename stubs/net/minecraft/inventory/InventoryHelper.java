// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.inventory;

import java.util.Random;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.item.ItemStack;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public class InventoryHelper {
    private static final Random RANDOM = new Random();
    public static void func_180175_a(World world, BlockPos pos, IInventory inventory) { func_180174_a(world, pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p(), inventory); }
    public static void func_180176_a(World world, net.minecraft.entity.Entity at, IInventory inventory) { func_180174_a(world, at.field_70165_t, at.field_70163_u, at.field_70161_v, inventory); }
    private static void func_180174_a(World world, double x, double y, double z, IInventory inventory) {
        for (int i = 0; i < inventory.func_70302_i_(); i++) {
            ItemStack s = inventory.func_70301_a(i);
            if (!s.func_190926_b()) func_180173_a(world, x, y, z, s);
        }
    }
    public static void func_180173_a(World world, double x, double y, double z, ItemStack stack) {
        double ox = RANDOM.nextFloat() * 0.8F + 0.1F, oy = RANDOM.nextFloat() * 0.8F + 0.1F, oz = RANDOM.nextFloat() * 0.8F + 0.1F;
        while (!stack.func_190926_b()) {
            EntityItem item = new EntityItem(world, x + ox, y + oy, z + oz, stack.func_77979_a(RANDOM.nextInt(21) + 10));
            item.field_70159_w = RANDOM.nextGaussian() * 0.05; item.field_70181_x = RANDOM.nextGaussian() * 0.05 + 0.2; item.field_70179_y = RANDOM.nextGaussian() * 0.05;
            world.func_72838_d(item);
        }
    }
}
