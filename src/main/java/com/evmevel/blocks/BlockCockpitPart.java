/*
 * Filler block for the extra positions a cockpit assembly covers. It creates a
 * TileEntityCockpitPart, reports itself as neither opaque nor a full cube, and hands its bounds,
 * collision, ray tests, right-click use and neighbour updates to CockpitAssembly, which answers
 * for the whole assembly at that position. Breaking it tears the assembly down unless a canopy
 * sharing the assembly now stands there. It drops nothing, and pick-block returns whatever the
 * root's block would give.
 */
package com.evmevel.blocks;

import com.evmevel.cockpit.CockpitAssembly;
import com.evmevel.tiles.TileEntityCockpit;
import com.evmevel.tiles.TileEntityCockpitPart;

import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.NonNullList;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

public final class BlockCockpitPart extends BlockVandor {
	public BlockCockpitPart() {
		super("cockpit_part");
		// A null creative tab keeps this filler out of the creative menu listings.
		func_149647_a(null);
		// Zero light opacity lets light pass through the filler as it does through the rest of the
		// cockpit.
		func_149713_g(0);
	}

	@Override
	public boolean hasTileEntity(IBlockState state) {
		return true;
	}

	@Override
	public TileEntity createTileEntity(World world, IBlockState state) {
		return new TileEntityCockpitPart();
	}

	@Override
	public boolean func_149662_c(IBlockState state) {
		return false;
	}

	@Override
	public boolean func_149686_d(IBlockState state) {
		return false;
	}

	@Override
	public AxisAlignedBB func_185496_a(IBlockState state, IBlockAccess world, BlockPos pos) {
		// The selection box is taken from the assembly, so it need not match this single block's
		// cube.
		return CockpitAssembly.bounds(world, pos);
	}

	@Override
	public AxisAlignedBB func_180646_a(IBlockState state, IBlockAccess world, BlockPos pos) {
		// Null means no single collision box here; the real boxes are added by the list-filling
		// override below.
		return null;
	}

	@Override
	public void func_185477_a(IBlockState state, World world, BlockPos pos, AxisAlignedBB mask, List<AxisAlignedBB> out, Entity entity, boolean actual) {
		// The entity and the actual flag are not passed on, so every entity gets the same boxes
		// for a given mask.
		CockpitAssembly.collision(world, pos, mask, out);
	}

	@Override
	public RayTraceResult func_180636_a(IBlockState state, World world, BlockPos pos, Vec3d start, Vec3d end) {
		return CockpitAssembly.ray(world, pos, start, end);
	}

	@Override
	public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player, EnumHand hand, EnumFacing side, float x, float y, float z) {
		// Clicking any filler acts like clicking the assembly, so a use works from whichever
		// position the player aims at.
		return CockpitAssembly.activate(world, pos, player, hand);
	}

	@Override
	public void func_180663_b(World world, BlockPos pos, IBlockState state) {
		// The assembly stays when a canopy belonging to it has taken this position.
		if (!(world.func_180495_p(pos).func_177230_c() instanceof BlockCanopy) || !CockpitAssembly.shares(world, pos, (BlockCanopy) world.func_180495_p(pos).func_177230_c())) {
			// Runs before super, so the assembly is torn down while this position's tile is still
			// present.
			CockpitAssembly.remove(world, pos);
		}
		super.func_180663_b(world, pos, state);
	}

	@Override
	public void func_189540_a(IBlockState state, World world, BlockPos pos, Block block, BlockPos neighbor) {
		// Which neighbour changed and what it became are ignored; every update triggers the same
		// restore above pos.
		CockpitAssembly.restoreAbove(world, pos);
	}

	/**
	 * Left empty so breaking a filler yields no item of its own.
	 */
	@Override
	public void getDrops(NonNullList<ItemStack> drops, IBlockAccess world, BlockPos pos, IBlockState state, int fortune) {
	}

	@Override
	public ItemStack getPickBlock(IBlockState state, RayTraceResult hit, World world, BlockPos pos, EntityPlayer player) {
		// Null when no root cockpit tile can be found for this position.
		TileEntityCockpit root = CockpitAssembly.root(world, pos);
		// With no root, the empty stack is returned; otherwise the root block's own pick logic
		// runs at the root position, so the player gets the cockpit item rather than a filler.
		return root == null ? ItemStack.field_190927_a : world.func_180495_p(root.func_174877_v()).func_177230_c().getPickBlock(world.func_180495_p(root.func_174877_v()), hit, world, root.func_174877_v(), player);
	}
}
