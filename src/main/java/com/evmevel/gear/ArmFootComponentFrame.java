/*
 * Reads and writes an EnumFacing frame kept as a facing name under KEY in tile data, with DOWN
 * standing for an absent key. The frame methods get the value from a live GearTileEntity, from the
 * saved tag of a tile in a frozen copy world, or from a vehicle cell, and valid screens a tag
 * before it is parsed. A thread-local placement context, opened with placing and closed through
 * Placement, lets placement() and placementFacing() see the frame and facing chosen by an
 * enclosing caller on the same thread.
 */
package com.evmevel.gear;

import com.evmevel.copier.CopyWorld;
import com.evmevel.vehicle.VehicleStructure;

import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.WorldServer;

public final class ArmFootComponentFrame {
  public static final String KEY = "ArmFootComponentFrame";
  public static final String SOURCE_KEY = "GearSourceFootComponentFrame";

  /**
   * Set only by Placement; null means no placement context is open on this thread.
   */
  private static final ThreadLocal<EnumFacing> PLACEMENT = new ThreadLocal<>();
  private static final ThreadLocal<EnumFacing> FACING = new ThreadLocal<>();

  public static EnumFacing frame(IBlockAccess world, BlockPos pos) {
    TileEntity tile = world == null ? null : world.func_175625_s(pos);
    if (tile instanceof GearTileEntity) {
      return ((GearTileEntity) tile).componentFrame();
    }
    // Tiles other than GearTileEntity are read only when the world is a WorldServer and
    // CopyWorld.frozen reports the position; everywhere else the default DOWN is returned.
    if (tile != null && world instanceof WorldServer && CopyWorld.frozen((WorldServer) world, pos)) {
      NBTTagCompound data = tile.func_189515_b(new NBTTagCompound());
      // A malformed frame or source frame throws here rather than falling back to DOWN.
      if (!valid(data)) {
        throw new IllegalArgumentException("Unknown retained landing component frame");
      }
      return data.func_150297_b(KEY, 8)
          ? EnumFacing.valueOf(data.func_74779_i(KEY))
          : EnumFacing.DOWN;
    }
    return EnumFacing.DOWN;
  }

  static EnumFacing frame(VehicleStructure.Cell cell) {
    return cell.hasTileKey(KEY, 8) ? EnumFacing.valueOf(cell.tileString(KEY)) : EnumFacing.DOWN;
  }

  static boolean valid(NBTTagCompound data) {
    return valid(data, KEY) && valid(data, SOURCE_KEY);
  }

  /**
   * An absent key passes; a present key must have the checked tag type and a name that
   * EnumFacing.valueOf accepts, so a stored "SIDEWAYS" fails.
   */
  private static boolean valid(NBTTagCompound data, String key) {
    if (!data.func_74764_b(key)) {
      return true;
    }
    if (!data.func_150297_b(key, 8)) {
      return false;
    }
    try {
      EnumFacing.valueOf(data.func_74779_i(key));
      return true;
    } catch (IllegalArgumentException unknown) {
      return false;
    }
  }

  /**
   * DOWN is the default, so it is written by removing the key, and frame reads the absent key back
   * as DOWN.
   */
  static void write(NBTTagCompound data, EnumFacing frame) {
    if (frame == EnumFacing.DOWN) {
      data.func_82580_o(KEY);
    } else {
      data.func_74778_a(KEY, frame.name());
    }
  }

  /**
   * Only large wheel states drop the key for DOWN; every other state stores the name, even DOWN.
   */
  static void writeFoot(NBTTagCompound data, IBlockState state, EnumFacing frame) {
    if (ArmLooseGearData.largeWheel(state)) {
      write(data, frame);
    } else {
      data.func_74778_a(KEY, frame.name());
    }
  }

  public static BlockPos offset(EnumFacing frame, EnumFacing facing, int x, int z) {
    return ArmOrientation.vector(frame, LargeGearBlock.offset(facing, x, z));
  }

  /**
   * Outside any open Placement this returns DOWN, so posedPlacement is needed to tell an explicit
   * DOWN from no context.
   */
  static EnumFacing placement() {
    EnumFacing frame = PLACEMENT.get();
    return frame == null ? EnumFacing.DOWN : frame;
  }

  static boolean posedPlacement() {
    return PLACEMENT.get() != null;
  }

  static EnumFacing placementFacing() {
    return FACING.get();
  }

  public static Placement placing(EnumFacing frame) {
    return new Placement(frame, null);
  }

  /**
   * The check runs before the Placement constructor touches any thread state, so a rejected facing
   * leaves the outer context intact.
   */
  public static Placement placing(EnumFacing frame, EnumFacing facing) {
    if (facing == null || !facing.func_176740_k().func_176722_c()) {
      throw new IllegalArgumentException("Large Wheel facing must be horizontal in its own frame");
    }
    return new Placement(frame, facing);
  }

  /**
   * Use with try-with-resources: the constructor saves the thread's previous frame and facing and
   * installs the new ones, and close restores the saved values, so nested placements unwind to the
   * outer one.
   */
  public static final class Placement implements AutoCloseable {
    private final EnumFacing previous;
    private final EnumFacing previousFacing;
    private boolean closed;

    private Placement(EnumFacing frame, EnumFacing facing) {
      if (frame == null) {
        throw new NullPointerException();
      }
      previous = PLACEMENT.get();
      previousFacing = FACING.get();
      PLACEMENT.set(frame);
      // A frame-only placement clears any facing left by an outer placement until close restores
      // it.
      if (facing == null) {
        FACING.remove();
      } else {
        FACING.set(facing);
      }
    }

    @Override
    public void close() {
      // A second close is ignored, so it cannot overwrite state set by a later placement.
      if (closed) {
        return;
      }
      closed = true;
      if (previous == null) {
        PLACEMENT.remove();
      } else {
        PLACEMENT.set(previous);
      }
      if (previousFacing == null) {
        FACING.remove();
      } else {
        FACING.set(previousFacing);
      }
    }
  }

  private ArmFootComponentFrame() {}
}
