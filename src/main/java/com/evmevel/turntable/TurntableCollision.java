/*
 * Converts the game's AxisAlignedBB and Vec3d values into plain TurntableCollisionGeometry.Box
 * values and pivot coordinates, so the turntable collision math runs on doubles only. Both public
 * methods convert the source and the second box and pass the pivot's three fields as the x, y, z
 * pivot. boxes() then turns each returned strip back into an AxisAlignedBB, keeping the order.
 */
package com.evmevel.turntable;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.Vec3d;

public final class TurntableCollision {
  public static boolean intersects(AxisAlignedBB source, Vec3d pivot, TurntableGeometry.Face face, double angle, AxisAlignedBB obstacle) {
    return TurntableCollisionGeometry.intersects(
      box(source), pivot.field_72450_a, pivot.field_72448_b, pivot.field_72449_c, face, angle, box(obstacle));
  }

  /**
   * Returns an empty list when the rotated source misses the query, because strips() returns no
   * boxes in that case.
   */
  public static List<AxisAlignedBB> boxes(
    AxisAlignedBB source, Vec3d pivot, TurntableGeometry.Face face, double angle, AxisAlignedBB query) {
    List<TurntableCollisionGeometry.Box> strips = TurntableCollisionGeometry.strips(
      box(source), pivot.field_72450_a, pivot.field_72448_b, pivot.field_72449_c, face, angle, box(query));
    List<AxisAlignedBB> result = new ArrayList<>(strips.size());
    for (TurntableCollisionGeometry.Box strip : strips) {
      result.add(new AxisAlignedBB(strip.minX, strip.minY, strip.minZ, strip.maxX, strip.maxY, strip.maxZ));
    }
    return result;
  }

  /**
   * Copies the six bound fields in min-then-max order, matching the Box constructor's parameter
   * order.
   */
  private static TurntableCollisionGeometry.Box box(AxisAlignedBB bounds) {
    return new TurntableCollisionGeometry.Box(
      bounds.field_72340_a, bounds.field_72338_b, bounds.field_72339_c,
      bounds.field_72336_d, bounds.field_72337_e, bounds.field_72334_f);
  }

  private TurntableCollision() {
  }
}
