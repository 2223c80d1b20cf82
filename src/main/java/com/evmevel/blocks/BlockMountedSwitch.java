/*
 * Gives a switch block an extended state carrying its mount, and takes its selection and collision
 * shapes from MountedControlGeometry. It also copies redstone channel settings between the tile
 * and item stacks. Picked and dropped stacks both come from configured, which stores the tile's
 * configuration under the RedstoneChannelSettings key. Placing such a stack reads that key back
 * into the new tile through readMount. Removal by a harvesting player is split, so the block stays
 * in place until func_180657_a has run.
 */
package com.evmevel.blocks;

import com.evmevel.tiles.TileEntityRedstoneChannel;

import java.util.List;

import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.NonNullList;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraftforge.common.property.ExtendedBlockState;
import net.minecraftforge.common.property.IExtendedBlockState;
import net.minecraftforge.common.property.IUnlistedProperty;

/**
 * Switch whose shape follows its mount and whose items keep the
 * redstone channel settings of the placed tile.
 */
public abstract class BlockMountedSwitch extends BlockVandorSwitch {
    protected BlockMountedSwitch(String name, boolean temporary) { super(name, temporary); }

    /**
     * FACING, ON and ROTATION are listed properties, while MOUNT is unlisted, so its value is
     * filled in per position by getExtendedState.
     */
    @Override protected BlockStateContainer func_180661_e() {
        return new ExtendedBlockState(this,
            new IProperty[] { FACING, ON, ROTATION }, new IUnlistedProperty[] { MountedControlGeometry.MOUNT });
    }

    @Override
    public IBlockState getExtendedState(IBlockState state, IBlockAccess world, BlockPos pos) {
        // The cast relies on func_180661_e building an ExtendedBlockState, whose states accept the
        // unlisted MOUNT property.
        return ((IExtendedBlockState) state).withProperty(MountedControlGeometry.MOUNT,
            MountedControlGeometry.mount(world, pos));
    }

    @Override
    public AxisAlignedBB func_185496_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        return MountedControlGeometry.bounds(state, world, pos);
    }

    @Override
    public AxisAlignedBB func_180646_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        // This second bounding-box query reuses the mount-based bounds, so both queries share one
        // shape.
        return func_185496_a(state, world, pos);
    }

    @Override
    public void func_185477_a(IBlockState state, World world, BlockPos pos, AxisAlignedBB mask,
                              List<AxisAlignedBB> output, Entity entity, boolean real) {
        // Each box from MountedControlGeometry.boxes is passed with the mask to func_185492_a,
        // which decides what goes into output; an empty box list adds nothing.
        for (AxisAlignedBB box : MountedControlGeometry.boxes(state, world, pos))
            func_185492_a(pos, mask, output, box);
    }

    /** Build a pick or drop stack carrying the tile's channel configuration. */
    private ItemStack configured(IBlockAccess world, BlockPos pos) {
        ItemStack stack = new ItemStack(this);
        TileEntity tile = world.func_175625_s(pos);
        // With no channel tile at pos, the stack is a bare item without the settings tag.
        if (tile instanceof TileEntityRedstoneChannel)
            stack.func_77983_a("RedstoneChannelSettings",
                ((TileEntityRedstoneChannel) tile).configuration());
        return stack;
    }

    @Override
    public ItemStack getPickBlock(IBlockState state, RayTraceResult target, World world,
                                  BlockPos pos, EntityPlayer player) {
        return configured(world, pos);
    }

    @Override
    public void getDrops(NonNullList<ItemStack> drops, IBlockAccess world, BlockPos pos,
                              IBlockState state, int fortune) {
        drops.add(configured(world, pos));
    }

    @Override
    public boolean removedByPlayer(IBlockState state, World world, BlockPos pos,
                                   EntityPlayer player, boolean canHarvest) {
        // When the player can harvest, super is skipped and true is returned, leaving the block
        // and its tile in place until func_180657_a calls func_175698_g on pos. Otherwise super
        // runs with canHarvest forced to false.
        return canHarvest || super.removedByPlayer(state, world, pos, player, false);
    }

    @Override
    public void func_180657_a(World world, EntityPlayer player, BlockPos pos,
                              IBlockState state, TileEntity tile, ItemStack tool) {
        super.func_180657_a(world, player, pos, state, tile, tool);
        // This call comes after super, so the tile is still present while super handles the
        // harvest.
        world.func_175698_g(pos);
    }

    @Override
    public void func_180633_a(World world, BlockPos pos, IBlockState state,
                              EntityLivingBase placer, ItemStack stack) {
        super.func_180633_a(world, pos, state, placer, stack);
        NBTTagCompound settings = stack.func_179543_a("RedstoneChannelSettings");
        TileEntity tile = world.func_175625_s(pos);
        // Settings are applied only when field_72995_K is false, the stack carries the tag and the
        // placed tile is a channel tile. A missing tag leaves the tile as super set it.
        if (!world.field_72995_K && settings != null && tile instanceof TileEntityRedstoneChannel)
            ((TileEntityRedstoneChannel) tile).readMount(settings);
    }
}
