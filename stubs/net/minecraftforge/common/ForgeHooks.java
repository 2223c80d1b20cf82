// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.common;

import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.world.World;

public class ForgeHooks {
    /** Middle click on a block: selects a hotbar slot already holding its pick stack, or in creative puts it
     *  in the held slot. */
    public static boolean onPickBlock(RayTraceResult target, EntityPlayer player, World world) {
        // Entity targets return false here, unlike Forge, which picks entities too.
        if (target == null || target.field_72313_a != RayTraceResult.Type.BLOCK) return false;
        IBlockState state = world.func_180495_p(target.func_178782_a());
        if (state.func_185904_a() == Material.field_151579_a) return false;
        ItemStack result = state.func_177230_c().getPickBlock(state, target, world, target.func_178782_a(), player);
        if (result.func_190926_b()) return false;
        InventoryPlayer inv = player.field_71071_by;
        // Searches only the hotbar; Forge also swaps matches from the main inventory.
        for (int slot = 0; slot < 9; slot++) {
            ItemStack s = inv.func_70301_a(slot);
            if (!s.func_190926_b() && s.func_77973_b() == result.func_77973_b() && s.func_77960_j() == result.func_77960_j()
                    && ItemStack.func_77970_a(s, result)) {
                inv.field_70461_c = slot;
                return true;
            }
        }
        if (!player.field_71075_bZ.field_75098_d) return false;
        inv.func_70299_a(inv.field_70461_c, result);
        return true;
    }
}
