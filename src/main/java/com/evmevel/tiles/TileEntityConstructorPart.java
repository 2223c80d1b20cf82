/*
 * Marks one cell of a multiblock built around a TileEntityConstructor, storing the root as an
 * offset from itself and whether a programmable block must be put back when the structure breaks.
 * Once a second on the server it checks the root, and restores the saved block when the root is
 * not a formed constructor and no arm transaction locks this position. While the root is loaded,
 * capability queries on this cell are answered by the root, with per-part energy and fluid inlets
 * cached here. Saved data keeps the frame contents, while the client sync tag carries only the
 * offset and the matter flag.
 */
package com.evmevel.tiles;

import com.evmevel.blocks.BlockProgrammableBlock;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.gear.ArmTransactions;

import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.server.SPacketUpdateTileEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ITickable;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.energy.CapabilityEnergy;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.capability.CapabilityFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandler;

public final class TileEntityConstructorPart extends TileEntity implements ITickable {
  /**
   * Root position minus this position; the origin default makes a part with no owner point at
   * itself.
   */
  private BlockPos offset = BlockPos.field_177992_a;
  /**
   * True when a programmable block, not air, stood here and restoreFrame must put it back.
   */
  private boolean matter;
  /**
   * Counts server ticks so the owner check runs on every twentieth one.
   */
  private int ticks;

  public static final String FRAME_FACING = "ConstructorFrameFacing";
  public static final String FRAME_DATA = "ConstructorFrameData";
  private EnumFacing frameFacing = EnumFacing.NORTH;
  /**
   * Saved tile data of the replaced block; when null, facing is neither saved nor read back.
   */
  private NBTTagCompound frameData;
  /**
   * Root that observerInput was made for; a different root instance gets a new handler.
   */
  private TileEntityConstructor observer;
  private IEnergyStorage observerInput;
  /**
   * Root and side that fuelInput was made for; a change in either rebuilds the inlet.
   */
  private TileEntityConstructor fuelOwner;
  private EnumFacing fuelFace;
  private IFluidHandler fuelInput;

  public static final class Frame {
    private final EnumFacing facing;
    private final NBTTagCompound data;

    public Frame(EnumFacing facing, NBTTagCompound data) {
      this.facing = facing;
      this.data = data;
    }
  }

  public void owner(BlockPos root, boolean matter) {
    owner(root, matter, EnumFacing.NORTH, null);
  }

  /**
   * A null frame means no programmable block stood here, so a later restore leaves air.
   */
  public void owner(BlockPos root, Frame frame) {
    if (frame == null) owner(root, false);
    else owner(root, true, frame.facing, frame.data);
  }

  public void owner(BlockPos root, boolean matter, EnumFacing facing, NBTTagCompound data) {
    // A part at (10, 64, 10) with root (8, 64, 12) keeps (-2, 0, 2), and owner() adds it back to
    // give (8, 64, 12).
    offset = root.func_177973_b(field_174879_c);
    this.matter = matter;
    frameFacing = facing;
    frameData = data;
    func_70296_d();
    // Only the server pushes the change; the block update with flag 3 resends this tile to
    // clients.
    if (field_145850_b != null && !field_145850_b.field_72995_K)
      field_145850_b.func_184138_a(field_174879_c, field_145850_b.func_180495_p(field_174879_c), field_145850_b.func_180495_p(field_174879_c), 3);
  }

  // Puts back the block this part replaced: air, or a programmable block with its saved tile data.
  public void restoreFrame(int flags) {
    if (!matter) {
      field_145850_b.func_180501_a(field_174879_c, Blocks.field_150350_a.func_176223_P(), flags);
      return;
    }
    IBlockState state = ModBlocks.PROGRAMMABLE_BLOCK.func_176223_P().func_177226_a(BlockProgrammableBlock.FACING, frameFacing);
    // Tile data is applied only when the block was set and data exists; otherwise the new block
    // keeps its default tile.
    if (field_145850_b.func_180501_a(field_174879_c, state, flags) && frameData != null) {
      TileEntity raw = field_145850_b.func_175625_s(field_174879_c);
      if (!(raw instanceof TileEntityAnimatedScreenSelector)) return;
      // Works on a copy with x, y, z rewritten to this position, so the data loads here and
      // frameData stays unchanged.
      NBTTagCompound moved = frameData.func_74737_b();
      moved.func_74768_a("x", field_174879_c.func_177958_n());
      moved.func_74768_a("y", field_174879_c.func_177956_o());
      moved.func_74768_a("z", field_174879_c.func_177952_p());
      raw.func_145839_a(moved);
      raw.func_70296_d();
      field_145850_b.func_184138_a(field_174879_c, state, state, flags);
    }
  }

  @Override
  public void func_73660_a() {
    // Server only, every 20 ticks, and it waits while the root's chunk is unloaded instead of
    // treating the root as gone; ticks only advance once the world checks pass.
    if (field_145850_b == null || field_145850_b.field_72995_K || ++ticks % 20 != 0 || !field_145850_b.func_175667_e(owner())) return;
    if (ArmTransactions.locked(field_145850_b, field_174879_c)) return;
    TileEntity root = field_145850_b.func_175625_s(owner());
    if (root instanceof TileEntityConstructor && ((TileEntityConstructor) root).formed()) return;
    // Reached when the root is missing, not a constructor or not formed; replacing the block
    // removes this tile.
    restoreFrame(3);
  }

  /**
   * Yields the root only while this tile is valid, both positions are loaded and the world still
   * maps this position to this instance; otherwise null, and capability queries fall to the
   * superclass.
   */
  TileEntityConstructor machineOwner() {
    if (field_145850_b == null || func_145837_r() || !field_145850_b.func_175668_a(field_174879_c, false) ||
        !field_145850_b.func_175668_a(owner(), false) || field_145850_b.func_175625_s(field_174879_c) != this) return null;
    TileEntity raw = field_145850_b.func_175625_s(owner());
    return raw instanceof TileEntityConstructor ? (TileEntityConstructor) raw : null;
  }

  private <T> T machineCapability(Capability<T> cap, EnumFacing side) {
    TileEntityConstructor root = machineOwner();
    if (root == null) return null;
    // Energy on the bottom face uses an observer input created once per root instance and reused
    // later.
    if (cap == CapabilityEnergy.ENERGY && side == EnumFacing.DOWN && root.acceptsObserverPower(this)) {
      if (root != observer) {
        observer = root;
        observerInput = root.createObserverInput(this);
      }
      return CapabilityEnergy.ENERGY.cast(observerInput);
    }
    // Only the last queried side keeps its inlet, so alternating sides rebuilds it each time.
    if (cap == CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY && root.acceptsMaxwellFuel(this, side)) {
      if (root != fuelOwner || side != fuelFace) {
        fuelOwner = root;
        fuelFace = side;
        fuelInput = root.maxwellInlet(this, side);
      }
      return CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY.cast(fuelInput);
    }
    return root.synthesisCapability(cap, field_174879_c, side);
  }

  @Override public boolean hasCapability(Capability<?> cap, EnumFacing side) {
    // Checking goes through machineCapability, so it can create and cache an inlet.
    return machineCapability(cap, side) != null || super.hasCapability(cap, side);
  }

  @Override public <T> T getCapability(Capability<T> cap, EnumFacing side) {
    T result = machineCapability(cap, side);
    return result != null ? result : super.getCapability(cap, side);
  }

  public BlockPos owner() { return field_174879_c.func_177971_a(offset); }
  public boolean frameMatter() { return matter; }

  @Override public NBTTagCompound func_189515_b(NBTTagCompound tag) {
    super.func_189515_b(tag);
    // Written as the packed relative offset, not the absolute root.
    tag.func_74772_a("ConstructorOwner", offset.func_177986_g());
    tag.func_74757_a("ConstructorMatter", matter);
    if (frameData != null) {
      tag.func_74768_a(FRAME_FACING, frameFacing.func_176745_a());
      tag.func_74782_a(FRAME_DATA, frameData.func_74737_b());
    }
    return tag;
  }

  @Override public NBTTagCompound func_189517_E_() {
    NBTTagCompound update = new NBTTagCompound();
    // Holds base tile data, offset and matter only, so on the client frameData reads back null and
    // facing NORTH.
    super.func_189515_b(update);
    update.func_74772_a("ConstructorOwner", offset.func_177986_g());
    update.func_74757_a("ConstructorMatter", matter);
    return update;
  }

  @Override public SPacketUpdateTileEntity func_189518_D_() {
    return new SPacketUpdateTileEntity(field_174879_c, 0, func_189517_E_());
  }

  @Override public void onDataPacket(NetworkManager manager, SPacketUpdateTileEntity packet) {
    func_145839_a(packet.func_148857_g());
  }

  @Override public void func_145839_a(NBTTagCompound tag) {
    super.func_145839_a(tag);
    // A missing key reads as 0, the packed origin, so the part points at itself.
    offset = BlockPos.func_177969_a(tag.func_74763_f("ConstructorOwner"));
    matter = tag.func_74767_n("ConstructorMatter");
    // Kept only for matter parts with a compound (type 10) stored; the copy keeps it apart from
    // the tag.
    frameData = matter && tag.func_150297_b(FRAME_DATA, 10) ? tag.func_74775_l(FRAME_DATA).func_74737_b() : null;
    frameFacing = frameData == null ? EnumFacing.NORTH :
        EnumFacing.func_82600_a(tag.func_74762_e(FRAME_FACING));
  }
}
