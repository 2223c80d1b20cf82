/*
 * Places a segmented door block and, unless the stack carries its own BlockEntityTag, sets the new
 * tile's depth position. That position comes from the tile it was placed against, or else from the
 * click point.
 */
package com.evmevel.segmented;

import com.evmevel.render.PanelDepthPolicy;

import net.minecraft.block.state.IBlockState;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** Gives a newly placed segment the depth position of its support, or one derived from the click point. */
public final class SegmentedDoorItem extends ItemBlock {
    public SegmentedDoorItem(SegmentedDoorBlock block) { super(block); }

    /**
     * When func_77640_w gives null, the item is listed in no creative tab.
     */
    @Override
    public CreativeTabs[] getCreativeTabs() { return func_77640_w() == null ? new CreativeTabs[0] : super.getCreativeTabs(); }

    @Override
    public boolean placeBlockAt(ItemStack stack, EntityPlayer player, World world, BlockPos pos, EnumFacing side, float hitX, float hitY, float hitZ, IBlockState state) {
        // This is the tile behind the clicked face; its position is reused only when its facing
        // matches the block being placed.
        SegmentedDoorTile other = SegmentedDoorTile.at(world, pos.func_177972_a(side.func_176734_d()));
        int edge = other != null && other.facing() == state.func_177229_b(SegmentedDoorBlock.FACING)
                ? other.settings.position : PanelDepthPolicy.fromPlacement(state.func_177229_b(SegmentedDoorBlock.FACING).func_176745_a(), side.func_176745_a(), hitX, hitZ);
        // If placement fails, false is returned and no settings are touched.
        if (!super.placeBlockAt(stack, player, world, pos, side, hitX, hitY, hitZ, state)) return false;
        SegmentedDoorTile tile = SegmentedDoorTile.at(world, pos);
        // Stacks with a BlockEntityTag keep the position stored in that tag.
        if (tile != null && stack.func_179543_a("BlockEntityTag") == null) {
            tile.settings = tile.settings.position(edge); tile.func_70296_d();
        }
        return true;
    }
}
