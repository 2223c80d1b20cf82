/*
 * Defines a horizontally facing block whose tile entity drives two display-only state flags. The
 * meta value stores only the facing, while the inlet and running flags are rebuilt from the
 * TileEntityAPU each time the world state is read, so they are never saved in meta. Clicking with
 * the main hand opens configuration screen 35 on the server when ConfigurationAccess allows it,
 * and neighbour changes on the server ask the tile to re-check its inlet.
 */
package com.evmevel.blocks;

import com.evmevel.EvmeVel;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.tiles.TileEntityAPU;

import net.minecraft.block.Block;
import net.minecraft.block.properties.PropertyBool;
import net.minecraft.block.properties.PropertyDirection;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.Mirror;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

public final class BlockAPU extends BlockVandor
{
	/**
	 * Only the four horizontal directions are allowed, which is why the facing fits in two bits of
	 * meta.
	 */
	public static final PropertyDirection FACING = PropertyDirection.func_177712_a("facing", EnumFacing.Plane.HORIZONTAL);
	public static final PropertyBool INLET = PropertyBool.func_177716_a("inlet");
	public static final PropertyBool RUNNING = PropertyBool.func_177716_a("running");

	public BlockAPU()
	{
		super("apu");
		func_149711_c(3.0F);
		func_149752_b(10.0F);
		// INLET and RUNNING start false here and are overwritten from the tile entity when the
		// world state is read.
		func_180632_j(field_176227_L.func_177621_b().func_177226_a(FACING, EnumFacing.NORTH).func_177226_a(INLET, false).func_177226_a(RUNNING, false));
	}

	protected BlockStateContainer func_180661_e()
	{
		return new BlockStateContainer(this, FACING, INLET, RUNNING);
	}

	@Override
	public IBlockState func_176203_a(int meta)
	{
		// Only the low two bits carry the facing, so meta 6 gives 6 & 3 = 2; the other properties
		// fall back to their defaults.
		return func_176223_P().func_177226_a(FACING, EnumFacing.func_176731_b(meta & 3));
	}

	@Override
	public int func_176201_c(IBlockState state)
	{
		return ((EnumFacing)state.func_177229_b(FACING)).func_176736_b();
	}

	@Override
	public IBlockState func_176221_a(IBlockState state, IBlockAccess world, BlockPos pos)
	{
		TileEntity tile = world.func_175625_s(pos);
		// If the tile is missing or of another type, both flags read false instead of failing on
		// the cast.
		return state.func_177226_a(INLET, tile instanceof TileEntityAPU && ((TileEntityAPU)tile).inletConnected())
			.func_177226_a(RUNNING, tile instanceof TileEntityAPU && ((TileEntityAPU)tile).running());
	}

	@Override
	public IBlockState func_180642_a(World world, BlockPos pos, EnumFacing face, float x, float y, float z, int meta, EntityLivingBase player)
	{
		// The player's horizontal facing is reversed, so the front of the block points back at the
		// player who placed it.
		return func_176223_P().func_177226_a(FACING, player.func_174811_aO().func_176734_d());
	}

	public IBlockState func_185499_a(IBlockState state, Rotation rotation)
	{
		return state.func_177226_a(FACING, rotation.func_185831_a((EnumFacing)state.func_177229_b(FACING)));
	}

	public IBlockState func_185471_a(IBlockState state, Mirror mirror)
	{
		return state.func_185907_a(mirror.func_185800_a((EnumFacing)state.func_177229_b(FACING)));
	}

	@Override
	public boolean hasTileEntity(IBlockState state)
	{
		return true;
	}

	@Override
	public TileEntity createTileEntity(World world, IBlockState state)
	{
		return new TileEntityAPU();
	}

	@Override
	public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player, EnumHand hand, EnumFacing side, float x, float y, float z)
	{
		// Off-hand clicks are ignored, and a sneaking player holding an item gets false so that
		// item's own use can run.
		if(hand != EnumHand.MAIN_HAND || player.func_70093_af() && !player.func_184586_b(hand).func_190926_b())
		{
			return false;
		}
		// The screen opens only on the server and only when ConfigurationAccess allows this player
		// at this position; the method still returns true on the client or when access is denied,
		// so the click is consumed either way.
		if(!world.field_72995_K && ConfigurationAccess.canEditDialog(player, world, pos))
		{
			player.openGui(EvmeVel.instance, 35, world, pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
		}
		return true;
	}

	@Override
	public void func_189540_a(IBlockState state, World world, BlockPos pos, Block block, BlockPos from)
	{
		// The inlet is checked only on the server; the client picks up the result through the
		// tile-derived state flags.
		if(world.field_72995_K)
		{
			return;
		}
		TileEntity tile = world.func_175625_s(pos);
		if(tile instanceof TileEntityAPU)
		{
			((TileEntityAPU)tile).checkInlet();
		}
	}
}
