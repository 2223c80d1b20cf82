/*
 * Declares the infuser block, which always carries a TileEntityMatterInfuser. A main-hand click
 * opens that tile's dialog on the server, and block removal on the server spills the tile's
 * inventory first, except while a vehicle transfer is moving the block.
 */
package com.evmevel.blocks;

import com.evmevel.EvmeVel;
import com.evmevel.GuiHandler;
import com.evmevel.tiles.TileEntityMatterInfuser;
import com.evmevel.vehicle.VehicleTransfer;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.InventoryHelper;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/**
 * The programmable matter infuser: its tile fills battery modules or makes matter ingots in
 * daylight. A click opens its dialog; breaking it drops its three slots.
 */
public final class BlockMatterInfuser extends BlockVandorDirectional {
    public BlockMatterInfuser() {
        super("programmable_matter_infuser");
    }

    @Override public boolean hasTileEntity(IBlockState state) { return true; }

    @Override
    public TileEntity createTileEntity(World world, IBlockState state) {
        return new TileEntityMatterInfuser();
    }

    /**
     * Off-hand clicks always return false, so at most the main hand's click opens the dialog.
     */
    @Override
    public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player, EnumHand hand,
            EnumFacing side, float x, float y, float z) {
        // Sneaking with an item in hand leaves the click to the item.
        if (hand != EnumHand.MAIN_HAND || player.func_70093_af() && !player.func_184586_b(hand).func_190926_b()) return false;
        // Only the server opens the dialog, through GuiHandler with the block coordinates. The
        // client still returns true, so the click counts as handled on both sides.
        if (!world.field_72995_K) player.openGui(EvmeVel.instance, GuiHandler.GUI_MATTER_INFUSER, world,
                pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
        return true;
    }

    @Override
    public void func_180663_b(World world, BlockPos pos, IBlockState state) {
        TileEntity tile = world.func_175625_s(pos);
        // The slots are not dropped while a vehicle transfer moves the block.
        if (!world.field_72995_K && !VehicleTransfer.isMutating(world) && tile instanceof TileEntityMatterInfuser) {
            // Spilling and the comparator update must come before the parent call, which removes
            // the tile entity the stacks are read from.
            InventoryHelper.func_180175_a(world, pos, (TileEntityMatterInfuser) tile);
            world.func_175666_e(pos, this);
        }
        super.func_180663_b(world, pos, state);
    }
}
