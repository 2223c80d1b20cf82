/*
 * Rotates the block states and tile data of structure cells by an integer basis and checks that a
 * placed structure matches its source under that basis. axes validates a row-major basis through
 * ArmGridMapping.of. state and data pick a handler by cell kind: typed core payloads, loose gear
 * feet, couplers or plain blocks. validate replays both over each source and placed cell pair in
 * order, and yawBasis conjugates a basis by quarter turns about the vertical axis.
 */
package com.evmevel.gear;

import com.evmevel.coupler.BlockCoupler;
import com.evmevel.coupler.BlockCouplerSlab;
import com.evmevel.coupler.CouplerFrameData;
import com.evmevel.coupler.TileCoupler;
import com.evmevel.vehicle.VehicleStructure;

import net.minecraft.block.BlockSlab;
import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;

final class ArmGridTiles {
  private ArmGridTiles() {}

  static Vec3d[] axes(int[] m) {
    if (m == null || m.length != 9) throw new IllegalArgumentException("Invalid attachment basis");
    // Each vector is a column of the basis, the image of one local axis.
    Vec3d[] out = {new Vec3d(m[0], m[3], m[6]), new Vec3d(m[1], m[4], m[7]),
        new Vec3d(m[2], m[5], m[8])};
    if (ArmGridMapping.of(BlockPos.field_177992_a, Vec3d.field_186680_a, out) == null) {
      throw new IllegalArgumentException("Invalid attachment basis");
    }
    return out;
  }

  static IBlockState state(VehicleStructure.Cell cell, int[] basis) {
    return state(cell, cell.state, basis);
  }

  /**
   * Null means the state can't be carried through this basis; a state of a different block from
   * the cell's is refused first.
   */
  static IBlockState state(VehicleStructure.Cell cell, IBlockState state, int[] basis) {
    if (state.func_177230_c() != cell.state.func_177230_c()) return null;
    Vec3d[] axes = axes(basis);
    if (ArmCorePayload.typed(cell)) return ArmCorePayload.state(cell, state, basis);
    if (ArmLooseGearData.foot(state)) {
      // Feet map only their own stored state, not a substituted one.
      return state == cell.state ? ArmLooseGearData.state(cell, basis) : null;
    }
    if (!(state.func_177230_c() instanceof BlockCoupler)) {
      // Plain blocks turn only when the cell has no tile data and the state passes func_185917_h.
      return !cell.hasTileData() && state.func_185917_h() ? ArmPayload.rotateState(state, axes) : null;
    }
    // Slab couplers must expose exactly three properties and other couplers two, so other variants
    // are refused.
    if (state.func_177227_a().size()
        != (state.func_177230_c() instanceof BlockCouplerSlab ? 3 : 2)) return null;
    ResourceLocation id = TileEntity.func_190559_a(TileCoupler.class);
    if (!cell.hasTileData() || id == null || !id.toString().equals(cell.tileString("id"))) {
      return null;
    }
    // CouplerFrameData.up is called only to reject cells whose frame data it can't read.
    try {
      CouplerFrameData.up(cell);
    } catch (IllegalArgumentException malformed) {
      return null;
    }
    EnumFacing face = state.func_177229_b(BlockCoupler.FACING);
    // The face's axis selects the basis column and its sign scales it: EAST under a basis taking
    // local X to (0, 0, -1) becomes NORTH.
    Vec3d out = axes[face.func_176740_k() == EnumFacing.Axis.X
        ? 0 : face.func_176740_k() == EnumFacing.Axis.Y ? 1 : 2]
        .func_186678_a(face.func_176743_c() == EnumFacing.AxisDirection.POSITIVE ? 1 : -1);
    EnumFacing mapped = EnumFacing.func_176737_a((float) out.field_72450_a,
        (float) out.field_72448_b, (float) out.field_72449_c);
    if (state.func_177230_c() instanceof BlockCouplerSlab) {
      // A slab must keep its vertical axis vertical and its facing horizontal; when local up maps
      // to world down, TOP and BOTTOM swap.
      if (Math.abs(axes[1].field_72448_b) != 1 || !mapped.func_176740_k().func_176722_c()) {
        return null;
      }
      if (axes[1].field_72448_b < 0) {
        state = state.func_177226_a(BlockCouplerSlab.HALF,
            state.func_177229_b(BlockCouplerSlab.HALF) == BlockSlab.EnumBlockHalf.TOP
                ? BlockSlab.EnumBlockHalf.BOTTOM : BlockSlab.EnumBlockHalf.TOP);
      }
    }
    state = state.func_177226_a(BlockCoupler.FACING, mapped);
    // The state must come back unchanged from func_176201_c and func_176203_a, so only states the
    // block can store are returned.
    return state.func_177230_c().func_176203_a(state.func_177230_c().func_176201_c(state)) == state
        ? state : null;
  }

  static NBTTagCompound data(VehicleStructure.Cell cell, int[] basis) {
    return data(cell, basis, true);
  }

  private static NBTTagCompound data(VehicleStructure.Cell cell, int[] basis, boolean framed) {
    if (ArmCorePayload.typed(cell)) return ArmCorePayload.data(cell, basis);
    if (ArmLooseGearData.foot(cell.state)) return ArmLooseGearData.data(cell, basis);
    // Unframed data must not carry CouplerFrameUp, since only the framed path maps it through
    // CouplerFrameData.mapped.
    if (cell.state.func_177230_c() instanceof BlockCoupler) {
      if (!framed) {
        if (cell.hasTileKey("CouplerFrameUp")) {
          throw new IllegalArgumentException("Coupler frame requires versioned mapping");
        }
        return cell.tileData();
      }
      return CouplerFrameData.mapped(cell.state, cell.tileData(), basis);
    }
    return cell.tileData();
  }

  static void validate(VehicleStructure source, VehicleStructure placed, int[] basis) {
    validate(source, placed, basis, true);
  }

  static void validate(VehicleStructure source, VehicleStructure placed, int[] basis,
      boolean framed) {
    axes(basis);
    // Cells are paired by index, so both lists must be in the same order; the first cell of each
    // is the anchor.
    if (source.cells.isEmpty() || source.cells.size() != placed.cells.size()) {
      throw new IllegalArgumentException("Invalid typed attachment size");
    }
    BlockPos first = source.cells.get(0).pos;
    BlockPos target = placed.cells.get(0).pos;
    for (int i = 0; i < source.cells.size(); i++) {
      VehicleStructure.Cell a = source.cells.get(i);
      VehicleStructure.Cell b = placed.cells.get(i);
      BlockPos d = a.pos.func_177973_b(first);
      // The target plus the basis times the cell's offset from the first: with basis {0,0,-1,
      // 0,1,0, 1,0,0}, offset (1, 0, 0) is expected at target + (0, 0, 1).
      BlockPos expected = target.func_177982_a(
          basis[0] * d.func_177958_n() + basis[1] * d.func_177956_o() + basis[2] * d.func_177952_p(),
          basis[3] * d.func_177958_n() + basis[4] * d.func_177956_o() + basis[5] * d.func_177952_p(),
          basis[6] * d.func_177958_n() + basis[7] * d.func_177956_o() + basis[8] * d.func_177952_p());
      // States are compared by reference.
      if (!expected.equals(b.pos) || state(a, basis) != b.state
          || a.hasTileData() != b.hasTileData()) {
        throw new IllegalArgumentException("Invalid ordered attachment state mapping");
      }
      if (!framed && b.state.func_177230_c() instanceof BlockCoupler
          && b.hasTileKey("CouplerFrameUp")) {
        throw new IllegalArgumentException("Coupler frame requires versioned mapping");
      }
      if (a.hasTileData()) {
        NBTTagCompound data = data(a, basis, framed);
        // The mapped tag's x, y and z are moved by the cell's own displacement before the exact
        // comparison with the placed tag.
        BlockPos shift = b.pos.func_177973_b(a.pos);
        data.func_74768_a("x", data.func_74762_e("x") + shift.func_177958_n());
        data.func_74768_a("y", data.func_74762_e("y") + shift.func_177956_o());
        data.func_74768_a("z", data.func_74762_e("z") + shift.func_177952_p());
        if (!data.equals(b.tileData())) {
          throw new IllegalArgumentException("Typed attachment altered original Coupler data");
        }
      }
    }
  }

  /**
   * Computes Y * basis * Y-transpose for the quarter-turn matrix Y; floorMod makes -1 act as 3, a
   * whole number of turns returns a copy, and the identity basis stays the identity for any turns.
   */
  static int[] yawBasis(int[] basis, int turns) {
    int[] y;
    switch (Math.floorMod(turns, 4)) {
      case 1: y = new int[]{0, 0, -1, 0, 1, 0, 1, 0, 0}; break;
      case 2: y = new int[]{-1, 0, 0, 0, 1, 0, 0, 0, -1}; break;
      case 3: y = new int[]{0, 0, 1, 0, 1, 0, -1, 0, 0}; break;
      default: return basis.clone();
    }
    int[] result = new int[9];
    for (int r = 0; r < 3; r++) for (int c = 0; c < 3; c++)
      for (int a = 0; a < 3; a++) for (int b = 0; b < 3; b++)
        result[r * 3 + c] += y[r * 3 + a] * basis[a * 3 + b] * y[c * 3 + b];
    return result;
  }
}
