/*
 * Placeable cockpit block whose design string is both its name and the value handed to each
 * TileEntityCockpit it creates. On placement it faces along the placer, and on the server
 * CockpitAssembly.install then builds the assembly around this position, with the placer passed on
 * when it is a player. Bounds, collision, ray tests and use go through CockpitAssembly in the same
 * way as for the filler parts. Its drop carries the tile's saved data, and pick-block reuses that
 * drop.
 */
package com.evmevel.blocks;

import com.evmevel.cockpit.CockpitAssembly;
import com.evmevel.tiles.TileEntityCockpit;

import java.util.List;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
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

public final class BlockCockpitPeripheral extends BlockVandorDirectional {
	/**
	 * Kept so each new tile entity is created with the design this block was registered under.
	 */
	public final String design;

	public BlockCockpitPeripheral(String design) {
		super(design);
		this.design = design;
		// Zero light opacity, matching the filler parts, so the cockpit casts no block shadow.
		func_149713_g(0);
	}

	@Override
	public IBlockState func_180642_a(World world, BlockPos pos, EnumFacing face, float x, float y, float z, int meta, EntityLivingBase placer) {
		// The clicked face and hit point are ignored; only the placer decides the facing.
		return func_176223_P().func_177226_a(FACING, DirectionalPlacement.alongPlayer(placer));
	}

	@Override
	public TileEntity createTileEntity(World world, IBlockState state) {
		return new TileEntityCockpit(design);
	}

	@Override
	public boolean hasTileEntity(IBlockState state) {
		return true;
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
		return CockpitAssembly.bounds(world, pos);
	}

	@Override
	public AxisAlignedBB func_180646_a(IBlockState state, IBlockAccess world, BlockPos pos) {
		// No single collision box; collision boxes come from CockpitAssembly in the list-filling
		// override.
		return null;
	}

	@Override
	public void func_185477_a(IBlockState state, World world, BlockPos pos, AxisAlignedBB mask, List<AxisAlignedBB> out, Entity entity, boolean actual) {
		CockpitAssembly.collision(world, pos, mask, out);
	}

	@Override
	public RayTraceResult func_180636_a(IBlockState state, World world, BlockPos pos, Vec3d start, Vec3d end) {
		return CockpitAssembly.ray(world, pos, start, end);
	}

	@Override
	public void func_180633_a(World world, BlockPos pos, IBlockState state, EntityLivingBase placer, ItemStack stack) {
		// Only the server side installs, so the assembly is built once and not again on the
		// client; a non-player placer is passed as null.
		if (!world.field_72995_K)
			CockpitAssembly.install(world, pos, placer instanceof EntityPlayer ? (EntityPlayer) placer : null);
	}

	@Override
	public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player, EnumHand hand, EnumFacing side, float x, float y, float z) {
		return CockpitAssembly.activate(world, pos, player, hand);
	}

	@Override
	public void getDrops(NonNullList<ItemStack> drops, IBlockAccess world, BlockPos pos, IBlockState state, int fortune) {
		// One stack of this block is always added, even when no cockpit tile exists at pos.
		ItemStack item = new ItemStack(this);
		TileEntity tile = world.func_175625_s(pos);
		if (tile instanceof TileEntityCockpit)
			item.func_77983_a("BlockEntityTag", tile.func_189515_b(new NBTTagCompound()));
		drops.add(item);
	}

	@Override
	public ItemStack getPickBlock(IBlockState state, RayTraceResult hit, World world, BlockPos pos, EntityPlayer player) {
		NonNullList<ItemStack> drops = NonNullList.func_191196_a();
		getDrops(drops, world, pos, state, 0);
		// Safe to index 0 because getDrops always adds exactly one stack.
		return drops.get(0);
	}
}
