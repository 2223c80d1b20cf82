/*
 * Defines a directional battery block that keeps its facing in metadata, emits redstone from its
 * tile entity, and carries that tile's saved state through its item form. Placement either
 * restores saved tile data from the stack or calls place on a fresh TileEntityBattery. Every drop
 * path (harvest, non-harvest removal, pick-block) builds its stack through drop, so the item keeps
 * the battery's state. Neighbor updates and right-clicks are handed to the tile entity and
 * ResourcePorts.
 */
package com.evmevel.blocks;

import com.evmevel.ports.ResourcePorts;
import com.evmevel.redstone.StorageChannelOutput;
import com.evmevel.tiles.TileEntityBattery;

import net.minecraft.block.Block;
import net.minecraft.block.properties.PropertyEnum;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumBlockRenderType;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.Mirror;
import net.minecraft.util.NonNullList;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

public final class BlockBattery extends BlockVandor {
	public static final PropertyEnum<EnumFacing> FACING = BlockAnimatedScreenSelector.FACING;

	public BlockBattery() {
		super("battery_block");
		// The default facing is NORTH until placement replaces it with the direction from
		// DirectionalPlacement.towardView.
		func_180632_j(field_176227_L.func_177621_b().func_177226_a(FACING, EnumFacing.NORTH));
	}

	@Override
	protected BlockStateContainer func_180661_e() {
		return new BlockStateContainer(this, FACING);
	}

	@Override
	public IBlockState func_176203_a(int meta) {
		// Meta 0–3 are horizontal indices, 4 is UP and 5 is DOWN; for example meta 2 decodes to
		// NORTH through the horizontal lookup.
		return func_176223_P().func_177226_a(FACING,
			meta == 4 ? EnumFacing.UP : meta == 5 ? EnumFacing.DOWN : EnumFacing.func_176731_b(meta));
	}

	@Override
	public int func_176201_c(IBlockState state) {
		EnumFacing face = (EnumFacing)state.func_177229_b(FACING);
		// Inverse of the meta decoding above, so that UP and DOWN, which have no horizontal index,
		// get the spare values 4 and 5.
		return face == EnumFacing.UP ? 4 : face == EnumFacing.DOWN ? 5 : face.func_176736_b();
	}

	@Override
	public IBlockState func_180642_a(World world, BlockPos pos, EnumFacing face, float x, float y, float z, int meta, EntityLivingBase player) {
		return func_176223_P().func_177226_a(FACING, DirectionalPlacement.towardView(player));
	}

	@Override
	public IBlockState func_185499_a(IBlockState state, Rotation rotation) {
		return state.func_177226_a(FACING, rotation.func_185831_a((EnumFacing)state.func_177229_b(FACING)));
	}

	@Override
	public IBlockState func_185471_a(IBlockState state, Mirror mirror) {
		return state.func_177226_a(FACING, mirror.func_185803_b((EnumFacing)state.func_177229_b(FACING)));
	}

	@Override
	public boolean func_149662_c(IBlockState state) { return false; }

	@Override
	public boolean func_149686_d(IBlockState state) { return false; }

	@Override
	public boolean func_149744_f(IBlockState state) { return true; }

	@Override
	public int func_180656_a(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing side) {
		// The level comes from the tile entity at this position, so the side being queried makes
		// no difference.
		return StorageChannelOutput.localLevel(world.func_175625_s(pos));
	}

	@Override
	public int func_176211_b(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing side) {
		// Strong power equals weak power, so the battery powers blocks through solid neighbours as
		// well.
		return func_180656_a(state, world, pos, side);
	}

	@Override
	public EnumBlockRenderType func_149645_b(IBlockState state) {
		return EnumBlockRenderType.ENTITYBLOCK_ANIMATED;
	}

	@Override
	public boolean hasTileEntity(IBlockState state) { return true; }

	@Override
	public TileEntity createTileEntity(World world, IBlockState state) {
		return new TileEntityBattery();
	}

	@Override
	public void func_180633_a(World world, BlockPos pos, IBlockState state, EntityLivingBase player, ItemStack stack) {
		super.func_180633_a(world, pos, state, player, stack);
		// Runs only on the server, where the tile entity's real state lives.
		if (world.field_72995_K)
			return;
		// Stacks carrying saved tile data restore it themselves; only fresh batteries are initialised here.
		if (stack.func_77942_o() && stack.func_77978_p().func_150297_b("BlockEntityTag", 10))
			return;
		TileEntity tile = world.func_175625_s(pos);
		// The FACING chosen at placement is passed to the tile so its orientation matches the
		// block.
		if (tile instanceof TileEntityBattery)
			((TileEntityBattery)tile).place((EnumFacing)state.func_177229_b(FACING));
	}

	@Override
	public void func_189540_a(IBlockState state, World world, BlockPos pos, Block block, BlockPos from) {
		// Skips the client and unloaded positions, so the tile lookup never forces a chunk to
		// load.
		if (world.field_72995_K || !world.func_175667_e(pos))
			return;
		TileEntity tile = world.func_175625_s(pos);
		if (tile instanceof TileEntityBattery)
			((TileEntityBattery)tile).neighborChanged();
	}

	private ItemStack drop(TileEntity tile) {
		ItemStack stack = new ItemStack(this);
		if (tile instanceof TileEntityBattery) {
			// The tile's full saved tag is written into a new compound and becomes the item's
			// BlockEntityTag.
			NBTTagCompound tag = tile.func_189515_b(new NBTTagCompound());
			// The id and coordinates are removed so the tag holds only battery state and never the
			// old position.
			tag.func_82580_o("id");
			tag.func_82580_o("x");
			tag.func_82580_o("y");
			tag.func_82580_o("z");
			stack.func_77983_a("BlockEntityTag", tag);
		}
		return stack;
	}

	@Override
	public void getDrops(NonNullList<ItemStack> drops, IBlockAccess world, BlockPos pos, IBlockState state, int fortune) {
		// Looks the tile up in the world, so this path works only while the tile entity still
		// exists.
		drops.add(drop(world.func_175625_s(pos)));
	}

	@Override
	public boolean removedByPlayer(IBlockState state, World world, BlockPos pos, EntityPlayer player, boolean willHarvest) {
		// Covers removal without harvesting on the server; the harvesting case is handled by the
		// harvest method below.
		if (!world.field_72995_K && !willHarvest) {
			TileEntity tile = world.func_175625_s(pos);
			// An item is dropped only when the tile reports inert; otherwise the block is removed
			// and nothing drops.
			if (tile instanceof TileEntityBattery && ((TileEntityBattery)tile).inert())
				func_180635_a(world, pos, drop(tile));
		}
		return super.removedByPlayer(state, world, pos, player, willHarvest);
	}

	@Override
	public void func_180657_a(World world, EntityPlayer player, BlockPos pos, IBlockState state, TileEntity tile, ItemStack tool) {
		// Uses the tile passed in rather than a world lookup and does not call the superclass, so
		// there is exactly one drop.
		func_180635_a(world, pos, drop(tile));
	}

	@Override
	public ItemStack getPickBlock(IBlockState state, RayTraceResult hit, World world, BlockPos pos, EntityPlayer player) {
		// Pick-block returns the same state-carrying stack as a real drop.
		return drop(world.func_175625_s(pos));
	}

	@Override
	public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player, EnumHand hand, EnumFacing side, float x, float y, float z) {
		// Returning false when a block item is held lets the click place that block instead of
		// opening the ports.
		if (player.func_184586_b(hand).func_77973_b() instanceof ItemBlock)
			return false;
		return ResourcePorts.open(player, world, pos);
	}
}
