/*
 * Serves as either an autopilot or a waypoint block, chosen once by the constructor flag, and
 * creates the matching tile entity. Both variants open configuration screen 15 for players
 * ConfigurationAccess allows, unless the tile is a LegacyAutopilotRecovery. Only waypoints give
 * redstone power, a full 15 while their local signal is on, and a scheduled tick either ends the
 * waypoint's pulse or makes the autopilot depart. When the tile is a LegacyAutopilotRecovery,
 * every way of removing the block (drops, harvesting, non-harvest removal and pick-block) produces
 * an item that carries that tile's saved data.
 */
package com.evmevel.blocks;

import com.evmevel.EvmeVel;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.rack.LegacyAutopilotRecovery;
import com.evmevel.redstone.TransmitterSlots;
import com.evmevel.tiles.TileEntityAutopilot;
import com.evmevel.tiles.TileEntityWaypoint;
import com.evmevel.tiles.WorldActionAuthorization;
import com.evmevel.vehicle.VehicleAutopilot;

import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.NonNullList;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

/**
Autopilot or waypoint block, selected by the constructor flag.
*/
public final class BlockAutopilot extends BlockVandorDirectional
{
	private final boolean waypoint;

	public BlockAutopilot(boolean waypoint)
	{
		super(waypoint ? "waypoint" : "autopilot");
		this.waypoint = waypoint;
		if(!waypoint)
		{
			// The autopilot variant passes null to the same tab setter that the screen block uses
			// with the mod's tab, so it is given no tab.
			func_149647_a(null);
		}
	}

	@Override
	public boolean hasTileEntity(IBlockState state)
	{
		return true;
	}

	@Override
	public TileEntity createTileEntity(World world, IBlockState state)
	{
		// The flag is the only thing that decides the tile type, so each instance always creates
		// the same kind.
		return waypoint ? new TileEntityWaypoint() : new TileEntityAutopilot();
	}

	@Override
	public void func_180633_a(World world, BlockPos pos, IBlockState state, EntityLivingBase placer, ItemStack stack)
	{
		super.func_180633_a(world, pos, state, placer, stack);
		if(placer instanceof EntityPlayer)
		{
			// Authorization is given to the placing player only; other placers such as dispensers
			// leave the tile without it.
			WorldActionAuthorization.authorize(world.func_175625_s(pos), (EntityPlayer)placer);
		}
	}

	@Override
	public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player, EnumHand hand, EnumFacing side, float x, float y, float z)
	{
		// A tile in recovery state refuses the click entirely, so no screen can open on old data.
		if(world.func_175625_s(pos) instanceof LegacyAutopilotRecovery)
		{
			return false;
		}
		if(hand == EnumHand.MAIN_HAND && ConfigurationAccess.canEditDialog(player, world, pos))
		{
			if(!world.field_72995_K)
			{
				player.openGui(EvmeVel.instance, 15, world, pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
			}
			// True is returned on both sides once access passes, although the screen opens only on
			// the server.
			return true;
		}
		return false;
	}

	@Override
	public void func_189540_a(IBlockState state, World world, BlockPos pos, Block block, BlockPos from)
	{
		TileEntity tile = world.func_175625_s(pos);
		// The waypoint check is needed because a TileEntityWaypoint would otherwise also match the
		// autopilot type test.
		if(tile instanceof TileEntityAutopilot && !(tile instanceof TileEntityWaypoint))
		{
			((TileEntityAutopilot)tile).refreshPower();
		}
	}

	// Only waypoints provide redstone power.
	@Override
	public boolean func_149744_f(IBlockState state)
	{
		return waypoint;
	}

	@Override
	public int func_180656_a(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing side)
	{
		TileEntity raw = world.func_175625_s(pos);
		// The output is all or nothing and ignores the side: 15 only when local redstone is
		// enabled, the tile is a waypoint and it holds a local signal.
		return TransmitterSlots.localRedstone(world, pos) && raw instanceof TileEntityWaypoint && ((TileEntityWaypoint)raw).hasLocalRedstoneSignal() ? 15 : 0;
	}

	@Override
	public void func_180650_b(World world, BlockPos pos, IBlockState state, Random random)
	{
		TileEntity raw = world.func_175625_s(pos);
		// The waypoint is tested first so that a waypoint tile is never sent down the autopilot
		// departure path.
		if(raw instanceof TileEntityWaypoint)
		{
			((TileEntityWaypoint)raw).endPulse();
		}
		else if(raw instanceof TileEntityAutopilot)
		{
			VehicleAutopilot.depart((TileEntityAutopilot)raw);
		}
	}

	private ItemStack recoveryItem(TileEntity tile)
	{
		ItemStack stack = new ItemStack(this);
		if(tile instanceof LegacyAutopilotRecovery)
		{
			NBTTagCompound raw = tile.func_189515_b(new NBTTagCompound());
			// Identity and position are stripped so the item's tag can be placed at a new position
			// without carrying the old one.
			for(String key : new String[] {"id", "x", "y", "z"})
			{
				raw.func_82580_o(key);
			}
			stack.func_77983_a("BlockEntityTag", raw);
		}
		return stack;
	}

	@Override
	public ItemStack getPickBlock(IBlockState state, RayTraceResult hit, World world, BlockPos pos, EntityPlayer player)
	{
		return recoveryItem(world.func_175625_s(pos));
	}

	@Override
	public void getDrops(NonNullList<ItemStack> drops, IBlockAccess world, BlockPos pos, IBlockState state, int fortune)
	{
		TileEntity tile = world.func_175625_s(pos);
		if(tile instanceof LegacyAutopilotRecovery) drops.add(recoveryItem(tile));
		else super.getDrops(drops, world, pos, state, fortune);
	}

	@Override
	public boolean removedByPlayer(IBlockState state, World world, BlockPos pos, EntityPlayer player, boolean willHarvest)
	{
		// With willHarvest false, as when nothing will be harvested, no drop path runs, so the
		// recovery item is spawned here while the tile still exists, before the parent method
		// removes it.
		if(!world.field_72995_K && !willHarvest && world.func_175625_s(pos) instanceof LegacyAutopilotRecovery)
		{
			func_180635_a(world, pos, recoveryItem(world.func_175625_s(pos)));
		}
		return super.removedByPlayer(state, world, pos, player, willHarvest);
	}

	@Override
	public void func_180657_a(World world, EntityPlayer player, BlockPos pos, IBlockState state, TileEntity tile, ItemStack tool)
	{
		// The tile passed in is used because the block may already be gone from the world;
		// recovery tiles skip the parent's normal drops.
		if(tile instanceof LegacyAutopilotRecovery) func_180635_a(world, pos, recoveryItem(tile));
		else super.func_180657_a(world, player, pos, state, tile, tool);
	}
}
