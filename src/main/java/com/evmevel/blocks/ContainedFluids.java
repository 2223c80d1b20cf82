/*
 * Keeps up to two fluids per owning tile as NBT snapshots, index 0 and 1, and a single counter
 * shared by every instance that rises whenever any instance's contents or geometry change, so
 * caches elsewhere can tell they are stale. While both sides are empty, the instance points at one
 * shared empty array. set stores a copy, marks the owner dirty and, inside a world, schedules
 * DoorWaterGush, refreshes the position and sends a block update with flag 3. read reloads from a
 * save and turns a legacy Waterlogged flag into 1000 units of water. The cached geometry fields
 * are reset whenever contents change.
 */
package com.evmevel.blocks;

import com.evmevel.tiles.TileEntitySpaceDoor;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

/**
 * Fluids carried by one container. Side 0 is the logged fluid;
 * side 1 is an extra fluid.
 */
public final class ContainedFluids {
  // Shared revision, bumped whenever any container's fluids or geometry change.
  private static final AtomicLong REVISION = new AtomicLong();
  public static long revision() { return REVISION.get(); }

  /** Shared empty state used while no side holds a fluid. */
  private static final NBTTagCompound[] EMPTY = new NBTTagCompound[2];
  private final TileEntity owner;
  /**
   * Invariant: the shared EMPTY array is never written; set swaps in a fresh array first and swaps
   * EMPTY back once both sides are null.
   */
  private NBTTagCompound[] sides = EMPTY;
  /** Cached fluid geometry and the state, mapping and position it was built for. */
  WaterloggedParts.Volume geometry;
  IBlockState geometryState;
  int geometryMapping;
  BlockPos geometryPos;
  /**
   * Long.MIN_VALUE marks the geometry as not built for any tick.
   */
  long geometryTick = Long.MIN_VALUE;

  /**
   * Drops this container's cached geometry.
   */
  public void invalidateLocalGeometry() {
    geometry = null;
    geometryTick = Long.MIN_VALUE;
  }

  /**
   * Drops this container's cached geometry and bumps the shared revision.
   */
  public void invalidateGeometry() {
    invalidateLocalGeometry();
    REVISION.incrementAndGet();
  }

  public ContainedFluids(TileEntity owner) {
    this.owner = owner;
  }

  public boolean any() {
    return sides[0] != null || sides[1] != null;
  }

  public FluidStack get(int side) {
    // Decodes a new FluidStack each call, so changing the result leaves the stored snapshot
    // untouched; sides other than 0 or 1 throw.
    return sides[side] == null ? null : FluidStack.loadFluidStackFromNBT(sides[side]);
  }

  public boolean occupied(int side) {
    return sides[side] != null;
  }

  public void set(int side, FluidStack stack) {
    if (sides == EMPTY) {
      sides = new NBTTagCompound[2];
    }
    // A null stack clears the side; a non-null one is copied before being written.
    sides[side] = stack == null ? null : stack.copy().writeToNBT(new NBTTagCompound());
    if (!any()) {
      sides = EMPTY;
    }
    // The revision rises on every set, even when the new value equals the old.
    REVISION.incrementAndGet();
    owner.func_70296_d();
    geometryTick = Long.MIN_VALUE;
    // Without a world, such as before placement, only the data, revision and dirty flag change.
    if (owner.func_145831_w() != null) {
      World world = owner.func_145831_w();
      BlockPos pos = owner.func_174877_v();
      DoorWaterGush.schedule(world, pos);
      world.func_175664_x(pos);
      world.func_184138_a(pos, world.func_180495_p(pos), world.func_180495_p(pos), 3);
      invalidateClient();
    }
  }

  public void write(NBTTagCompound tag) {
    NBTTagCompound sideTag = new NBTTagCompound();
    for (int i = 0; i < 2; i++) {
      // Empty sides are left out of the tag, which read treats as null.
      if (sides[i] != null)
        sideTag.func_74782_a("Side" + i, sides[i].func_74737_b());
    }
    tag.func_74782_a("ContainedFluids", sideTag);
  }

  public void read(NBTTagCompound tag) {
    // The previous snapshots are kept so the revision only rises when loaded data differs.
    NBTTagCompound s0 = sides[0], s1 = sides[1];
    sides = new NBTTagCompound[2];
    // Type 10 is a compound tag, so a side stored as any other type reads as empty.
    for (int i = 0; i < 2; i++)
      sides[i] = tag.func_74775_l("ContainedFluids").func_150297_b("Side" + i, 10)
          ? tag.func_74775_l("ContainedFluids").func_74775_l("Side" + i).func_74737_b()
          : null;
    // Older saves only carry a plain waterlogged flag.
    if (!tag.func_150297_b("ContainedFluids", 10) && tag.func_74767_n("Waterlogged"))
      sides[0] = new FluidStack(FluidRegistry.WATER, 1000)
          .writeToNBT(new NBTTagCompound());
    if (!any()) {
      sides = EMPTY;
    }
    // NBT compounds compare by content, so reloading identical data, as in a repeated sync, does
    // not bump the revision.
    if (!Objects.equals(s0, sides[0]) || !Objects.equals(s1, sides[1])) {
      REVISION.incrementAndGet();
      invalidateClient();
    }
    // Geometry is dropped on every read, even when the contents did not change.
    geometryTick = Long.MIN_VALUE;
    geometry = null;
  }

  private void invalidateClient() {
    // Re-rendering only happens in a client world.
    if (owner.func_145831_w() != null && owner.func_145831_w().field_72995_K) {
      BlockPos pos = owner.func_174877_v();
      // The box spans one block around the position; for a space door it reaches two blocks up so
      // the block above is redrawn too.
      owner.func_145831_w().func_175704_b(
          pos.func_177982_a(-1, -1, -1),
          pos.func_177982_a(1, owner instanceof TileEntitySpaceDoor ? 2 : 1, 1));
    }
  }
}
