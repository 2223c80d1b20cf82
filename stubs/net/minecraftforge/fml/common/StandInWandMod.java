// Stand-in for another mod's item (the mod knows it only by its registry domain): Better Builders Wands' wand_stone.
package net.minecraftforge.fml.common;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.registry.ForgeRegistries;

/**
 * What a builder's wand mod does at its pre-init: registers its wand item (`betterbuilderswands:wand_stone`), whose use
 * on a block places, against the clicked face, one more block of the kind clicked, taken from the player's inventory.
 */
public final class StandInWandMod {
    private StandInWandMod() {
    }

    static void preInit() {
        ForgeRegistries.ITEMS.register(new Wand().setRegistryName("betterbuilderswands", "wand_stone"));
    }

    private static final class Wand extends Item {
        Wand() {
            func_77625_d(1);
        }

        @Override
        public EnumActionResult func_180614_a(EntityPlayer player, World world, BlockPos pos, EnumHand hand, EnumFacing facing, float hitX, float hitY, float hitZ) {
            IBlockState clicked = world.func_180495_p(pos);
            BlockPos at = pos.func_177972_a(facing);
            Item kind = Item.func_150898_a(clicked.func_177230_c());
            if (!world.func_190527_a(clicked.func_177230_c(), at, false, facing, null)) return EnumActionResult.FAIL;
            for (ItemStack stack : player.field_71071_by.field_70462_a) {
                if (stack.func_190926_b() || stack.func_77973_b() != kind) continue;
                world.func_175656_a(at, clicked);
                stack.func_190918_g(1);
                return EnumActionResult.SUCCESS;
            }
            return EnumActionResult.FAIL;
        }
    }
}
