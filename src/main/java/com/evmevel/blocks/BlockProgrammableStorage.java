/*
 * Defines a programmable block that holds an inventory in a TileEntityProgrammableStorage.
 * Right-clicking with the main hand opens GUI 10 on the server, or falls back to the parent's
 * configuration handling when a player who can configure it is sneaking. Breaking the block
 * scatters its items into the world, while the configured drop carries no item list. Comparators
 * read a signal from how full the inventory is.
 */
package com.evmevel.blocks;

import com.evmevel.EvmeVel;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.tiles.TileEntityProgrammableStorage;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.InventoryHelper;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public class BlockProgrammableStorage extends BlockProgrammableBlock {
  public BlockProgrammableStorage() {
    super("programmable_storage");
  }

  @Override
  public TileEntity func_149915_a(World world, int meta) {
    return new TileEntityProgrammableStorage();
  }

  @Override
  public IBlockState func_176203_a(int meta) {
    // Only horizontal facings are kept: meta 9 gives 9 & 7 = 1, which is UP, so the state falls
    // back to NORTH.
    EnumFacing facing = EnumFacing.func_82600_a(meta & 7);
    return func_176223_P().func_177226_a(FACING,
        facing.func_176740_k() == EnumFacing.Axis.Y ? EnumFacing.NORTH : facing);
  }

  @Override
  public IBlockState func_180642_a(World world, BlockPos pos, EnumFacing face, float hitX,
      float hitY, float hitZ, int meta, EntityLivingBase placer) {
    // The block faces back toward the placer; a player looking north places it facing south.
    return func_176223_P().func_177226_a(FACING, placer.func_174811_aO().func_176734_d());
  }

  @Override
  public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player,
      EnumHand hand, EnumFacing face, float hitX, float hitY, float hitZ) {
    if (hand != EnumHand.MAIN_HAND)
      return false;

    if (player.func_70093_af() && ConfigurationAccess.canConfigure(player))
      return super.func_180639_a(world, pos, state, player, hand, face, hitX, hitY, hitZ);

    // 10 is the GUI id of the storage screen
    if (!world.field_72995_K)
      player.openGui(EvmeVel.instance, 10, world,
          pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());

    // Returning true on both client and server marks the click as handled even though only the
    // server opens the screen.
    return true;
  }

  @Override
  public ItemStack createConfiguredDrop(TileEntity tile) {
    ItemStack stack = super.createConfiguredDrop(tile);
    // The item list is removed from the drop's tile data because breaking the block already spills
    // those items into the world.
    if (stack.func_179543_a("BlockEntityTag") != null)
      stack.func_179543_a("BlockEntityTag").func_82580_o("Items");
    return stack;
  }

  @Override
  public void func_180663_b(World world, BlockPos pos, IBlockState state) {
    TileEntity tile = world.func_175625_s(pos);
    if (!world.field_72995_K && tile instanceof TileEntityProgrammableStorage) {
      // The items are spilled before the parent's break handling runs, while the tile entity is
      // still reachable.
      InventoryHelper.func_180175_a(world, pos, (TileEntityProgrammableStorage) tile);
      world.func_175666_e(pos, this);
    }
    super.func_180663_b(world, pos, state);
  }

  /**
   * Neighbor changes are ignored here, so whatever the parent does on a neighbor update is
   * replaced by nothing.
   */
  @Override
  public void func_189540_a(IBlockState state, World world, BlockPos pos, Block block,
      BlockPos from) {
  }

  public boolean func_149740_M(IBlockState state) {
    return true;
  }

  public int func_180641_l(IBlockState state, World world, BlockPos pos) {
    TileEntity tile = world.func_175625_s(pos);
    // A missing or foreign tile entity yields 0; otherwise the comparator signal comes from how
    // full the inventory is.
    return tile instanceof TileEntityProgrammableStorage
        ? Container.func_94526_b((TileEntityProgrammableStorage) tile)
        : 0;
  }
}
