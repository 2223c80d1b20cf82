/*
 * Places a cockpit block only after CockpitAssembly.available accepts the position, the new
 * state's FACING, the block's design, the player and the stack. Placement then uses a copy of the
 * stack whose BlockEntityTag holds the design and lacks the seat and screen entries.
 */
package com.evmevel.items;

import com.evmevel.blocks.BlockCockpit;
import com.evmevel.blocks.BlockCockpitPeripheral;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.cockpit.CockpitAssembly;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public final class ItemCockpit extends ItemBlock {
    public ItemCockpit(Block block) { super(block); }

    @Override
    public boolean placeBlockAt(ItemStack stack, EntityPlayer player, net.minecraft.world.World world,
            BlockPos pos, EnumFacing side, float x, float y, float z, IBlockState newState) {
        // The design is taken from the block being placed.
        String design = field_150939_a instanceof com.evmevel.blocks.BlockCockpit
                ? ((com.evmevel.blocks.BlockCockpit) field_150939_a).design
                : ((com.evmevel.blocks.BlockCockpitPeripheral) field_150939_a).design;
        // A false result stops placement and leaves the world unchanged, and the design comes from
        // whichever cockpit block type this item wraps.
        if (!CockpitAssembly.available(world, pos,
                newState.func_177229_b(com.evmevel.blocks.BlockVandorDirectional.FACING),
                design, player, stack)) return false;
        // Cosmetic state is reset on placement; only the design is written.
        ItemStack placed = stack.func_77946_l();
        NBTTagCompound tag = placed.func_190925_c("BlockEntityTag");
        tag.func_74778_a("CockpitDesign", design);
        tag.func_82580_o("CockpitSeatSlide");
        tag.func_82580_o("CockpitScreenLift");
        tag.func_82580_o("CockpitScreenButton");
        tag.func_82580_o("CockpitSeatButton");
        // The edited copy, not the held stack, goes to the superclass, so only the copy's tag
        // reaches the placed block.
        return super.placeBlockAt(placed, player, world, pos, side, x, y, z, newState);
    }
}
