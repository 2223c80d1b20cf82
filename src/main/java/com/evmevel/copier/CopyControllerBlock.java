/*
 * Copier controller block that owns a CopyControllerTile and protects it while the tile reports
 * busy. On placement, the tile's actor comes from the placer, and player placers are also
 * authorized. A main-hand click opens GUI 26 for players that ConfigurationAccess.canEditDialog
 * accepts. While the tile is busy, removal by a player is refused and explosion resistance is
 * raised. The world/pos/state hook releases the tile when field_72995_K is false.
 */
package com.evmevel.copier;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.tiles.WorldActionAuthorization;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.world.Explosion;
import net.minecraft.world.World;

public final class CopyControllerBlock extends BlockVandorDirectional
{
	public CopyControllerBlock() { super("copy_controller"); }

	@Override public boolean hasTileEntity(IBlockState state) { return true; }
	@Override public TileEntity createTileEntity(World world, IBlockState state)
	{ return new CopyControllerTile(); }

	@Override
	public void func_180633_a(World world, BlockPos pos, IBlockState state,
			EntityLivingBase placer, ItemStack stack)
	{
		// After the parent handling, the placer's func_110124_au() goes into actor, and only
		// EntityPlayer placers are passed to authorize; any other tile at pos is left untouched.
		super.func_180633_a(world, pos, state, placer, stack);
		TileEntity tile = world.func_175625_s(pos);
		if (tile instanceof CopyControllerTile) {
			((CopyControllerTile)tile).actor = placer.func_110124_au();
			if (placer instanceof EntityPlayer)
				WorldActionAuthorization.authorize(tile, (EntityPlayer)placer);
			tile.func_70296_d();
		}
	}

	@Override
	public boolean func_180639_a(World world, BlockPos pos, IBlockState state,
			EntityPlayer player, EnumHand hand, EnumFacing face, float x, float y, float z)
	{
		// Off-hand clicks and clicks holding an ItemBlock return false, so the click is not
		// consumed here.
		if (hand != EnumHand.MAIN_HAND
				|| player.func_184586_b(hand).func_77973_b() instanceof ItemBlock) return false;
		// The GUI opens only where field_72995_K is false, but true is returned on both sides for
		// every other click.
		if (!world.field_72995_K && ConfigurationAccess.canEditDialog(player, world, pos))
			player.openGui(EvmeVel.instance, 26, world,
				pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
		return true;
	}

	@Override
	public boolean removedByPlayer(IBlockState state, World world, BlockPos pos, EntityPlayer player,
			boolean willHarvest)
	{
		TileEntity tile = world.func_175625_s(pos);
		// A busy controller returns false and stays in place; the message is sent only where
		// field_72995_K is false.
		if (tile instanceof CopyControllerTile && ((CopyControllerTile)tile).busy()) {
			if (!world.field_72995_K)
				player.func_146105_b(new TextComponentString(
					"Finish the copy transaction before removing its controller"), true);
			return false;
		}
		return super.removedByPlayer(state, world, pos, player, willHarvest);
	}

	@Override
	public void func_180663_b(World world, BlockPos pos, IBlockState state)
	{
		TileEntity tile = world.func_175625_s(pos);
		// Releases the tile before the parent handling runs; this is skipped where field_72995_K
		// is true.
		if (tile instanceof CopyControllerTile && !world.field_72995_K)
			((CopyControllerTile)tile).release();
		super.func_180663_b(world, pos, state);
	}

	@Override
	public float getExplosionResistance(World world, BlockPos pos, Entity exploder,
			Explosion explosion)
	{
		TileEntity tile = world.func_175625_s(pos);
		// A busy controller reports 6,000,000 resistance; otherwise the parent value applies.
		return tile instanceof CopyControllerTile && ((CopyControllerTile)tile).busy()
			? 6_000_000F : super.getExplosionResistance(world, pos, exploder, explosion);
	}
}
