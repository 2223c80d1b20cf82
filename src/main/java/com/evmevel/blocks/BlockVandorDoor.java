/*
 * Keeps a two-high door's state consistent from whichever half is touched. Neighbour changes and
 * updateRedstoneState read the lower half's TileEntitySpaceDoor and combine redstone, channel,
 * trigger and security inputs into one open flag. They hand that flag to setPowered, which is the
 * only place block state is written. The inherited open call func_176512_a is routed through
 * setPowered too, keeping the current powered flag. Every path first maps the given half to the
 * lower one with lower() and stops if that cell is not this block.
 */
package com.evmevel.blocks;

import com.evmevel.EvmeVel;
import com.evmevel.persistence.SpaceDoorData;
import com.evmevel.tiles.TileEntitySpaceDoor;

import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.block.BlockDoor;
import net.minecraft.block.SoundType;
import net.minecraft.block.material.Material;
import net.minecraft.block.properties.PropertyBool;
import net.minecraft.block.properties.PropertyDirection;
import net.minecraft.block.properties.PropertyEnum;
import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Items;
import net.minecraft.init.SoundEvents;
import net.minecraft.item.Item;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/**
 * The mod's two-high doors. The lower half keeps facing and open, the upper half hinge and powered.
 * Redstone, wireless channels and security readers decide the open state through the lower half's
 * tile; the door never opens by hand unless a subclass says so.
 */
public class BlockVandorDoor extends BlockDoor {
  /**
   * Aliases of BlockDoor's inherited properties, so other code can name them through this class.
   */
  public static final PropertyDirection FACING = field_176520_a;
  public static final PropertyBool OPEN = field_176519_b;
  public static final PropertyEnum<BlockDoor.EnumHingePosition> HINGE = field_176521_M;
  public static final PropertyEnum<BlockDoor.EnumDoorHalf> HALF = field_176523_O;

  public BlockVandorDoor(String name) {
    super(Material.field_151573_f);
    setRegistryName("evmevel", name);
    func_149663_c("evmevel." + name);
    func_149647_a(EvmeVel.VANDOR_LABS_TAB);
    func_149711_c(5.0F);
    func_149752_b(10.0F);
    func_149672_a(SoundType.field_185852_e);
  }

  /** Whether a door of the other block may form a double door with this one. */
  protected boolean canPairWith(BlockVandorDoor other) {
    // By default only the very same block instance pairs, so two different door blocks never form
    // a double door unless a subclass widens this.
    return other == this;
  }

  protected static BlockPos lower(IBlockState state, BlockPos pos) {
    // An upper half maps to the cell below and a lower half to pos itself; the state must carry
    // HALF.
    return state.func_177229_b(HALF) == BlockDoor.EnumDoorHalf.UPPER ? pos.func_177977_b() : pos;
  }

  /**
   * Power is a redstone signal at either half or an active wireless channel. Security doors follow
   * their readers; trigger 0 keeps the current open state, other triggers follow the signal.
   */
  public void updateRedstoneState(World world, BlockPos pos, IBlockState state) {
    // Returns at once when world.field_72995_K is set, as func_189540_a does, so open state is
    // decided only on the other side.
    if (world.field_72995_K) return;
    BlockPos lower = lower(state, pos);
    IBlockState base = world.func_180495_p(lower);
    // If the lower cell holds another block, nothing is read or written.
    if (base.func_177230_c() != this) return;
    TileEntity raw = world.func_175625_s(lower);
    // A missing or foreign tile counts as null: no channel power, trigger 1 and no security mode.
    TileEntitySpaceDoor tile = raw instanceof TileEntitySpaceDoor ? (TileEntitySpaceDoor) raw : null;
    // A signal at the lower cell or the cell above it, or an active channel on the tile, makes the
    // door powered.
    boolean powered = world.func_175640_z(lower) || world.func_175640_z(lower.func_177984_a())
        || tile != null && tile.isChannelSignalPowered();
    int trigger = tile == null ? 1 : tile.getTrigger();
    // Precedence: security mode above 0 uses securityOpen and ignores power; otherwise trigger 0
    // keeps the lower half's current OPEN, and any other trigger asks SpaceDoorData.openForSignal.
    // Example: no tile plus a redstone signal gives trigger 1 and open = openForSignal(1, true).
    boolean open = tile != null && tile.securityMode() > 0 ? tile.securityOpen()
        : trigger == 0 ? base.func_177229_b(OPEN) : SpaceDoorData.openForSignal(trigger, powered);
    // powered is still written when security or trigger 0 decided open, so the upper half always
    // mirrors the signal.
    setPowered(world, lower, base, powered, open);
  }

  /** Writes open to the lower half and powered to the upper half; a change of open plays the door sound. */
  protected void setPowered(World world, BlockPos pos, IBlockState state, boolean powered, boolean open) {
    // The passed state only locates the lower half; the lower state is re-read from the world
    // before comparing.
    BlockPos lower = lower(state, pos);
    IBlockState base = world.func_180495_p(lower);
    if (base.func_177230_c() != this) return;
    // changed gates both the OPEN write and the sound, so repeated calls with the same open value
    // write nothing to the lower half and stay silent.
    boolean changed = base.func_177229_b(OPEN) != open;
    if (changed) world.func_180501_a(lower, base.func_177226_a(OPEN, open), 10);
    BlockPos upper = lower.func_177984_a();
    IBlockState top = world.func_180495_p(upper);
    // The upper half's powered flag field_176522_N is written only when it differs and only if the
    // cell above is this door.
    if (top.func_177230_c() == this && top.func_177229_b(field_176522_N) != powered)
      world.func_180501_a(upper, top.func_177226_a(field_176522_N, powered), 10);
    // Both halves are refreshed together after the writes, and open chooses which of the two
    // sounds plays at the lower half.
    if (changed) {
      world.func_175704_b(lower, upper);
      world.func_184133_a(null, lower, open ? SoundEvents.field_187611_cI : SoundEvents.field_187608_cH,
          SoundCategory.BLOCKS, 1.0F, 1.0F);
    }
  }

  @Override
  public void func_176512_a(World world, BlockPos pos, boolean open) {
    // Finds the lower half from whichever half was given and keeps the upper half's current
    // powered flag, false if the upper half is missing. The new open value then goes through
    // setPowered, so the changed check and the sound behave as for redstone.
    IBlockState state = world.func_180495_p(pos);
    if (state.func_177230_c() != this) return;
    BlockPos lower = lower(state, pos);
    IBlockState upper = world.func_180495_p(lower.func_177984_a());
    boolean powered = upper.func_177230_c() == this && upper.func_177229_b(field_176522_N);
    setPowered(world, lower, world.func_180495_p(lower), powered, open);
  }

  /** Only the lower half drops the door. */
  @Override
  public Item func_180660_a(IBlockState state, Random rand, int fortune) {
    return state.func_177229_b(HALF) == BlockDoor.EnumDoorHalf.UPPER ? Items.field_190931_a : Item.func_150898_a(this);
  }

  /** A half without its partner goes; otherwise the power is re-evaluated. */
  @Override
  public void func_189540_a(IBlockState state, World world, BlockPos pos, Block block, BlockPos from) {
    if (world.field_72995_K) return;
    boolean upper = state.func_177229_b(HALF) == BlockDoor.EnumDoorHalf.UPPER;
    BlockPos other = upper ? pos.func_177977_b() : pos.func_177984_a();
    // The partner is judged only when func_175667_e holds for its cell; otherwise this half stays
    // and the power is re-evaluated.
    if (world.func_175667_e(other) && world.func_180495_p(other).func_177230_c() != this) {
      world.func_175698_g(pos);
      return;
    }
    // A neighbour change at either half re-evaluates the whole door, since updateRedstoneState
    // maps pos to the lower half itself.
    updateRedstoneState(world, pos, state);
  }
}
