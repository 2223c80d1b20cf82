/*
 * Stores fluid per tank block and exposes all connected tanks along the block's facing axis as one
 * fluid handler. members() gathers that group by a breadth-first walk over each cell's
 * connected-square part and its two axis neighbours, then orders it along the axis; fill and drain
 * work cell by cell in that order. Every content, shape or texture change invalidates
 * HexTankGroups for the world, and content and shape changes also resend the tile to clients.
 * Content changes publish the fullness channel, which is registered after loading and unregistered
 * on invalidation or chunk unload.
 */
package com.evmevel.tiles;

import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.redstone.StorageChannelOutput;
import com.evmevel.render.ConnectedSquare;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidTank;
import net.minecraftforge.fluids.capability.CapabilityFluidHandler;
import net.minecraftforge.fluids.capability.FluidTankProperties;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidTankProperties;

public final class TileEntityHexTank extends TileEntityAnimatedScreenSelector implements IFluidHandler {
  /**
   * Per cell; a merged group reports cell count times this.
   */
  public static final int CAPACITY = 16_000;
  public final StorageChannelOutput fullnessOutput = new StorageChannelOutput(this);
  private boolean blockShape;

  public boolean isBlockShape() {
    return blockShape;
  }

  public void setBlockShape(boolean blockShape) {
    if (this.blockShape == blockShape) return;
    this.blockShape = blockShape;
    syncContents();
  }

  public final FluidTank tank = new FluidTank(CAPACITY) {
    // Every change to this cell's own tank resyncs it and republishes the fullness channel.
    @Override protected void onContentsChanged() { syncContents(); fullnessOutput.publish(); }
  };

  @Override protected void finishLoading() { RedstoneChannels.register(fullnessOutput); }
  @Override public void func_145843_s() { RedstoneChannels.unregister(fullnessOutput); super.func_145843_s(); }
  @Override public void onChunkUnload() { RedstoneChannels.unregister(fullnessOutput); super.onChunkUnload(); }
  @Override public ChannelList transmittedChannels() { return ChannelList.EMPTY; }

  private void syncContents() {
    // Cached groups for the whole world are dropped, then the tile is marked dirty and, on the
    // server, resent with flag 3.
    HexTankGroups.invalidate(field_145850_b);
    func_70296_d();
    if (field_145850_b != null && !field_145850_b.field_72995_K) field_145850_b.func_184138_a(field_174879_c, field_145850_b.func_180495_p(field_174879_c), field_145850_b.func_180495_p(field_174879_c), 3);
  }

  @Override public void setHousingTexture(int texture) {
    super.setHousingTexture(texture);
    HexTankGroups.invalidate(field_145850_b);
  }

  @Override public void setMainTextureLayout(int layout) {
    super.setMainTextureLayout(layout);
    HexTankGroups.invalidate(field_145850_b);
  }

  // Collects the connected tanks on the same axis (up to 256), ordered along that axis.
  private List<TileEntityHexTank> members() {
    // Without a world the group is just this tank.
    if (field_145850_b == null) return Collections.singletonList(this);
    EnumFacing axis = field_145850_b.func_180495_p(field_174879_c).func_177229_b(BlockAnimatedScreenSelector.FACING);
    // The walk steps along the positive direction of the facing's axis and its opposite.
    EnumFacing step = EnumFacing.func_181076_a(EnumFacing.AxisDirection.POSITIVE, axis.func_176740_k());
    LinkedHashMap<BlockPos, TileEntityHexTank> result = new LinkedHashMap<>();
    ArrayDeque<TileEntityHexTank> pending = new ArrayDeque<>();
    pending.add(this);
    // The cap is checked before each dequeue, so at most 256 cells are collected and any beyond
    // are not reached.
    while (!pending.isEmpty() && result.size() < 256) {
      TileEntityHexTank cell = pending.removeFirst();
      // The queue itself is not checked, so a cell can be queued twice; putIfAbsent drops repeats.
      if (result.putIfAbsent(cell.func_174877_v(), cell) != null) continue;
      ConnectedSquare.Part part = HexTankGroups.part(cell);
      BlockPos root = HexTankGroups.root(cell, part);
      // Each position of the part.size by part.size square, laid out from its root along the
      // axis's right and up directions, joins if it is a loaded tank on the same axis.
      for (int x = 0; x < part.size; x++)
        for (int y = 0; y < part.size; y++) {
          BlockPos at = root.func_177967_a(HexTankGroups.right(axis.func_176740_k()), x).func_177967_a(HexTankGroups.up(axis.func_176740_k()), y);
          if (!result.containsKey(at) && same(at, axis)) pending.add((TileEntityHexTank) field_145850_b.func_175625_s(at));
        }
      // Neighbours just before and after the cell along the axis join too, chaining squares into a
      // column.
      for (EnumFacing direction : new EnumFacing[]{step, step.func_176734_d()}) {
        BlockPos at = cell.func_174877_v().func_177972_a(direction);
        if (!result.containsKey(at) && same(at, axis)) pending.add((TileEntityHexTank) field_145850_b.func_175625_s(at));
      }
    }
    List<TileEntityHexTank> ordered = new ArrayList<>(result.values());
    // Sorts by the coordinate on the axis, then by packed position within one layer; on axis Y a
    // cell at y 64 comes before one at y 65.
    ordered.sort(Comparator.comparingInt((TileEntityHexTank cell) ->
        axis.func_176740_k() == EnumFacing.Axis.X ? cell.func_174877_v().func_177958_n() :
            axis.func_176740_k() == EnumFacing.Axis.Y ? cell.func_174877_v().func_177956_o() : cell.func_174877_v().func_177952_p())
        .thenComparingLong(cell -> cell.func_174877_v().func_177986_g()));
    return ordered;
  }

  @Override public AxisAlignedBB getRenderBoundingBox() { return new AxisAlignedBB(field_174879_c).func_186662_g(3D); }

  private boolean same(BlockPos at, EnumFacing facing) {
    // Compares only the axis, so tanks facing opposite ways on one axis still join.
    return field_145850_b.func_175667_e(at) && field_145850_b.func_175625_s(at) instanceof TileEntityHexTank &&
        field_145850_b.func_180495_p(at).func_177229_b(BlockAnimatedScreenSelector.FACING).func_176740_k() == facing.func_176740_k();
  }

  private EnumFacing.Axis portAxis() {
    return field_145850_b == null ? EnumFacing.Axis.Y :
        field_145850_b.func_180495_p(field_174879_c).func_177229_b(BlockAnimatedScreenSelector.FACING).func_176740_k();
  }

  @Override public IFluidTankProperties[] getTankProperties() {
    List<TileEntityHexTank> group = members();
    FluidStack fluid = null;
    boolean mixed = false;
    int amount = 0;
    // Sums all cells and notes whether more than one fluid is present.
    for (TileEntityHexTank cell : group) {
      FluidStack f = cell.tank.getFluid();
      if (f == null) continue;
      if (fluid == null) fluid = f.copy();
      else if (!fluid.isFluidEqual(f)) mixed = true;
      amount += f.amount;
    }
    // With mixed fluids each cell is reported separately with its own copy and capacity.
    if (mixed) {
      List<IFluidTankProperties> properties = new ArrayList<>();
      for (TileEntityHexTank cell : group)
        properties.add(new FluidTankProperties(cell.tank.getFluid() == null ? null : cell.tank.getFluid().copy(), CAPACITY));
      return properties.toArray(new IFluidTankProperties[0]);
    }
    // Otherwise one entry: cells holding 4000 water, nothing and 1000 water report 5000 water
    // against 48000.
    if (fluid != null) fluid.amount = amount;
    return new IFluidTankProperties[]{new FluidTankProperties(fluid, group.size() * CAPACITY)};
  }

  @Override public int fill(FluidStack resource, boolean commit) {
    if (resource == null || resource.amount <= 0) return 0;
    List<TileEntityHexTank> group = members();
    // One cell holding a different fluid makes the whole group refuse the fill.
    for (TileEntityHexTank cell : group)
      if (cell.tank.getFluid() != null && !cell.tank.getFluid().isFluidEqual(resource)) return 0;
    int remaining = resource.amount;
    // Fills in axis order: 20000 into two empty cells puts 16000 in the first and 4000 in the
    // second, returning 20000; with commit false the cells only simulate.
    for (TileEntityHexTank cell : group) {
      FluidStack part = resource.copy();
      part.amount = remaining;
      remaining -= cell.tank.fill(part, commit);
      if (remaining == 0) break;
    }
    return resource.amount - remaining;
  }

  @Override public FluidStack drain(FluidStack request, boolean commit) {
    if (request == null || request.amount <= 0) return null;
    FluidStack result = null;
    int remaining = request.amount;
    // Cells of the requested fluid are drained in axis order and summed into one stack; other
    // fluids are skipped, and null means nothing came out.
    for (TileEntityHexTank cell : members()) {
      FluidStack f = cell.tank.getFluid();
      if (f == null || !f.isFluidEqual(request)) continue;
      FluidStack part = cell.tank.drain(remaining, commit);
      if (part == null) continue;
      if (result == null) result = part.copy();
      else result.amount += part.amount;
      remaining -= part.amount;
      if (remaining == 0) break;
    }
    return result;
  }

  @Override public FluidStack drain(int max, boolean commit) {
    if (max <= 0) return null;
    for (TileEntityHexTank cell : members())
      if (cell.tank.getFluid() != null) {
        // The first non-empty cell in axis order picks the fluid, then the drain by stack takes up
        // to max from every matching cell.
        FluidStack request = cell.tank.getFluid().copy();
        request.amount = max;
        return drain(request, commit);
      }
    return null;
  }

  @Override public NBTTagCompound func_189515_b(NBTTagCompound tag) {
    super.func_189515_b(tag);
    tag.func_74757_a("BlockShape", blockShape);
    tag.func_74782_a("Tank", tank.writeToNBT(new NBTTagCompound()));
    return tag;
  }

  @Override public void func_145839_a(NBTTagCompound tag) {
    super.func_145839_a(tag);
    blockShape = tag.func_74767_n("BlockShape");
    // Cleared first so a tag without Tank leaves the cell empty instead of keeping old fluid.
    tank.setFluid(null);
    if (tag.func_150297_b("Tank", 10)) tank.readFromNBT(tag.func_74775_l("Tank"));
    HexTankGroups.invalidate(field_145850_b);
  }

  @Override public boolean hasCapability(Capability<?> cap, EnumFacing side) {
    // Fluid is offered on a null side or the two faces along the axis; other faces report none
    // even if the superclass has it.
    return cap == CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY ?
        side == null || side.func_176740_k() == portAxis() : super.hasCapability(cap, side);
  }

  @Override public <T> T getCapability(Capability<T> cap, EnumFacing side) {
    if (cap == CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY)
      return hasCapability(cap, side) ? CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY.cast(this) : null;
    return super.getCapability(cap, side);
  }
}
