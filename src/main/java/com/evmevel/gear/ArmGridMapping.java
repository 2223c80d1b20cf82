/*
 * Turns an arm payload's transform at a given progress into an exact integer block mapping, or
 * rejects it. resolve samples the transform at the origin and at the three unit points, and of
 * accepts the result only when the offset is integral and the three differences form a signed axis
 * permutation with determinant 1. cell and facing then apply the stored matrix to local cells and
 * directions.
 */
package com.evmevel.gear;

import com.evmevel.vehicle.VehicleStructure;

import net.minecraft.block.state.IBlockState;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;

/** Exact mapping from assembly-local cells into an arm's world grid. */
public final class ArmGridMapping {
  private final BlockPos corner;
  /**
   * Row-major 3x3 matrix: axes[row * 3 + c] is the row component of the image of local axis c.
   */
  private final int[] axes;

  private ArmGridMapping(BlockPos corner, int[] axes) {
    this.corner = corner.func_185334_h();
    this.axes = axes;
  }

  /**
   * Returns null for missing inputs or a progress outside [0, 1], NaN included.
   */
  static ArmGridMapping resolve(ArmPayload payload, GearTileEntity arm, double progress) {
    if (payload == null || arm == null || arm.assembly() == null
        || !Double.isFinite(progress) || progress < 0.0 || progress > 1.0) return null;
    Vec3d zero = payload.transform(arm, progress, 0.0, 0.0, 0.0);
    Vec3d[] columns = new Vec3d[]{
        payload.transform(arm, progress, 1.0, 0.0, 0.0).func_178788_d(zero),
        payload.transform(arm, progress, 0.0, 1.0, 0.0).func_178788_d(zero),
        payload.transform(arm, progress, 0.0, 0.0, 1.0).func_178788_d(zero)
    };
    return of(arm.func_174877_v(), zero, columns);
  }

  static ArmGridMapping of(BlockPos root, Vec3d zero, Vec3d[] columns) {
    double[] origin = new double[]{zero.field_72450_a, zero.field_72448_b, zero.field_72449_c};
    for (double value : origin) {
      // Each offset component must lie within a million of the root and within 1e-8 of an integer.
      if (!Double.isFinite(value) || Math.abs(value) > 1e6
          || Math.abs(value - Math.rint(value)) > 1e-8) return null;
    }
    if (columns.length != 3) return null;
    int[] m = new int[9];
    for (int c = 0; c < 3; c++) {
      double[] values = new double[]{columns[c].field_72450_a, columns[c].field_72448_b,
          columns[c].field_72449_c};
      int length = 0;
      for (int row = 0; row < 3; row++) {
        double value = values[row];
        if (!Double.isFinite(value) || Math.abs(value) > 1.00000001
            || Math.abs(value - Math.rint(value)) > 1e-8) return null;
        m[row * 3 + c] = (int) Math.rint(value);
        length += Math.abs(m[row * 3 + c]);
      }
      // Integer entries whose absolute values sum to 1 leave exactly one ±1 per column.
      if (length != 1) return null;
    }
    for (int a = 0; a < 3; a++) for (int b = a + 1; b < 3; b++) {
      // Dot product of columns a and b; zero for every pair means the ±1 entries sit in different
      // rows.
      if (m[a] * m[b] + m[3 + a] * m[3 + b] + m[6 + a] * m[6 + b] != 0) return null;
    }
    int determinant = m[0] * (m[4] * m[8] - m[5] * m[7])
        - m[1] * (m[3] * m[8] - m[5] * m[6])
        + m[2] * (m[3] * m[7] - m[4] * m[6]);
    // A determinant of -1 would be a mirror image, which is refused.
    if (determinant != 1) return null;
    return new ArmGridMapping(new BlockPos(Math.addExact(root.func_177958_n(), (int) Math.rint(zero.field_72450_a)),
        Math.addExact(root.func_177956_o(), (int) Math.rint(zero.field_72448_b)),
        Math.addExact(root.func_177952_p(), (int) Math.rint(zero.field_72449_c))), m);
  }

  public BlockPos cell(BlockPos local) {
    return new BlockPos(coordinate(0, corner.func_177958_n(), local),
        coordinate(1, corner.func_177956_o(), local), coordinate(2, corner.func_177952_p(), local));
  }

  /**
   * Adds the matrix product to the corner, then subtracts 1 where the row's axis points
   * negatively, because a flipped unit cell spans [-p-1, -p]: local x = 2 under x -> -x lands at
   * corner - 3, not corner - 2. Overflow throws ArithmeticException.
   */
  private int coordinate(int row, int origin, BlockPos p) {
    int at = row * 3;
    int result = Math.addExact(origin,
        Math.addExact(Math.multiplyExact(axes[at], p.func_177958_n()),
        Math.addExact(Math.multiplyExact(axes[at + 1], p.func_177956_o()),
        Math.multiplyExact(axes[at + 2], p.func_177952_p()))));
    return Math.addExact(result, Math.min(0, axes[at]) + Math.min(0, axes[at + 1])
        + Math.min(0, axes[at + 2]));
  }

  public EnumFacing facing(EnumFacing local) {
    int x = local.func_82601_c();
    int y = local.func_96559_d();
    int z = local.func_82599_e();
    return EnumFacing.func_176737_a(axes[0] * x + axes[1] * y + axes[2] * z,
        axes[3] * x + axes[4] * y + axes[5] * z, axes[6] * x + axes[7] * y + axes[8] * z);
  }

  int[] basis() {
    return axes.clone();
  }

  /**
   * For a signed permutation, an all-1 diagonal can only be the identity.
   */
  public boolean rotates() {
    return axes[0] != 1 || axes[4] != 1 || axes[8] != 1;
  }

  /**
   * The identity keeps the cell's state; otherwise ArmGridTiles.state may return null for a state
   * it can't turn.
   */
  public IBlockState state(VehicleStructure.Cell cell) {
    return rotates() ? ArmGridTiles.state(cell, axes) : cell.state;
  }
}
