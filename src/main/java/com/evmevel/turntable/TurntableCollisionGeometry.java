/*
 * Collision math for a box rotated about a pivot around one face axis, done on plain doubles.
 * bounds() gives the rotated box's axis-aligned envelope, and intersects() runs an exact
 * separating-axis test against a stationary box. strips() uses the envelope as a broad check, then
 * replaces the rotated box with thin axis-aligned slabs, so callers that accept only axis-aligned
 * boxes get a close fit. The slabs are built by clipping the rotated rectangle with clip().
 */
package com.evmevel.turntable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TurntableCollisionGeometry {
  /**
   * Width of each strip. Strip edges fall on multiples of this value.
   */
  private static final double STEP = 1.0D / 32.0D;

  /**
   * Immutable bounds. The constructor does not check that each min is at most its max.
   */
  public static final class Box {
    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    public Box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
      this.minX = minX;
      this.minY = minY;
      this.minZ = minZ;
      this.maxX = maxX;
      this.maxY = maxY;
      this.maxZ = maxZ;
    }

    /**
     * Uses strict comparisons, so two boxes that only touch at a face do not count as
     * intersecting.
     */
    public boolean intersects(Box box) {
      return minX < box.maxX && maxX > box.minX
        && minY < box.maxY && maxY > box.minY
        && minZ < box.maxZ && maxZ > box.minZ;
    }
  }

  /**
   * rotate() turns points about the origin, so the box is shifted to pivot-relative coordinates,
   * rotated, and shifted back. Example: a unit box from 0 to 1 on x and z, pivot (0.5, y, 0.5),
   * UP, 45 degrees: its x range becomes about -0.207 to 1.207.
   */
  public static Box bounds(Box source, double x, double y, double z, TurntableGeometry.Face face, double angle) {
    double[] b = TurntableGeometry.bounds(new double[] {
      source.minX - x, source.minY - y, source.minZ - z,
      source.maxX - x, source.maxY - y, source.maxZ - z}, face, angle);
    return new Box(b[0] + x, b[1] + y, b[2] + z, b[3] + x, b[4] + y, b[5] + z);
  }

  // Separating-axis test between a box rotated about the pivot and a stationary box. A false answer means a separating axis was found.
  public static boolean intersects(Box source, double x, double y, double z, TurntableGeometry.Face face,
                                   double angle, Box obstacle) {
    // Only the centre needs rotating, because the half extents stay the same in the box's own
    // rotated frame. delta is the vector from the obstacle's centre to the rotated source centre.
    double[] center = TurntableGeometry.rotate(
      (source.minX + source.maxX) * 0.5D - x,
      (source.minY + source.maxY) * 0.5D - y,
      (source.minZ + source.maxZ) * 0.5D - z,
      face,
      angle);
    double[] delta = {
      center[0] + x - (obstacle.minX + obstacle.maxX) * 0.5D,
      center[1] + y - (obstacle.minY + obstacle.maxY) * 0.5D,
      center[2] + z - (obstacle.minZ + obstacle.maxZ) * 0.5D};
    double[] half = {
      (source.maxX - source.minX) * 0.5D,
      (source.maxY - source.minY) * 0.5D,
      (source.maxZ - source.minZ) * 0.5D};
    double[] obstacleHalf = {
      (obstacle.maxX - obstacle.minX) * 0.5D,
      (obstacle.maxY - obstacle.minY) * 0.5D,
      (obstacle.maxZ - obstacle.minZ) * 0.5D};
    // These are the source box's local axes after rotation. They are used both as test axes and to
    // project the source's half extents.
    double[][] axes = new double[3][];
    for (int i = 0; i < 3; i++) {
      axes[i] = TurntableGeometry.rotate(i == 0 ? 1.0D : 0.0D, i == 1 ? 1.0D : 0.0D,
        i == 2 ? 1.0D : 0.0D, face, angle);
    }
    // Tests the three world axes and the three rotated axes. The rotation is about a single
    // coordinate axis, so one rotated axis matches a world axis. Every edge cross product then
    // falls along one of these six directions, so no extra axes are needed.
    for (int i = 0; i < 6; i++) {
      double[] axis = i < 3
        ? new double[] {i == 0 ? 1.0D : 0.0D, i == 1 ? 1.0D : 0.0D, i == 2 ? 1.0D : 0.0D}
        : axes[i - 3];
      double distance = 0.0D;
      double radius = 0.0D;
      // radius is the sum of both boxes' projected half extents on the test axis. For the source,
      // each half extent is scaled by how far its rotated local axis lines up with the test axis.
      for (int j = 0; j < 3; j++) {
        distance += delta[j] * axis[j];
        radius += obstacleHalf[j] * Math.abs(axis[j]);
        double projection = 0.0D;
        for (int k = 0; k < 3; k++) {
          projection += axes[j][k] * axis[k];
        }
        radius += half[j] * Math.abs(projection);
      }
      // Subtracting 1.0E-7 counts boxes that are touching or almost touching as separated, which
      // matches the strict test in Box.intersects.
      if (Math.abs(distance) >= radius - 1.0E-7D) {
        return false;
      }
    }
    return true;
  }

  // Decompose a rotated box into axis-aligned strips no wider than 1/32.
  public static List<Box> strips(Box source, double x, double y, double z, TurntableGeometry.Face face, double angle, Box query) {
    // The envelope check lets queries far from the turntable return at once, without building the
    // polygon.
    Box broad = bounds(source, x, y, z, face, angle);
    if (!broad.intersects(query)) {
      return Collections.emptyList();
    }
    // At whole multiples of 90 degrees the rotated box is axis-aligned, so the envelope fits it
    // exactly. Example: 180 degrees gives 2.0 quarter turns and a single box.
    double quarterTurn = angle / 90.0D;
    if (Math.abs(quarterTurn - Math.rint(quarterTurn)) < 1.0E-8D) {
      return Collections.singletonList(broad);
    }
    double[] lo = {source.minX, source.minY, source.minZ};
    double[] hi = {source.maxX, source.maxY, source.maxZ};
    double[] min = {broad.minX, broad.minY, broad.minZ};
    double[] max = {broad.maxX, broad.maxY, broad.maxZ};
    // axisA and axisB are the two axes perpendicular to the rotation axis. The swap makes axisA
    // the narrower side of the envelope, so fewer strips are cut along it.
    int axisA = (face.axis() + 1) % 3;
    int axisB = (face.axis() + 2) % 3;
    if (max[axisA] - min[axisA] > max[axisB] - min[axisB]) {
      int swap = axisA; axisA = axisB; axisB = swap;
    }
    double[] pivot = {x, y, z};
    List<double[]> polygon = new ArrayList<>();
    // The corner order 0, 1, 3, 2 visits (lo, lo), (hi, lo), (hi, hi), (lo, hi), going around the
    // rectangle. clip() needs its vertices in order around the outline. The coordinate on the
    // rotation axis is left at lo and is never read.
    for (int corner : new int[] {0, 1, 3, 2}) {
      double[] point = lo.clone();
      point[axisA] = (corner & 1) == 0 ? lo[axisA] : hi[axisA];
      point[axisB] = (corner & 2) == 0 ? lo[axisB] : hi[axisB];
      double[] rotated = TurntableGeometry.rotate(
        point[0] - x, point[1] - y, point[2] - z, face, angle);
      // Each polygon vertex holds its world coordinates as (axisA, axisB). clip() reads slot 0 and
      // the height loop reads slot 1.
      polygon.add(new double[] {rotated[axisA] + pivot[axisA], rotated[axisB] + pivot[axisB]});
    }
    double[] qMin = {query.minX, query.minY, query.minZ};
    double[] qMax = {query.maxX, query.maxY, query.maxZ};
    // Snapping down to the STEP grid keeps strip edges fixed no matter what the query is. Example:
    // a start of 0.3 becomes floor(9.6) * 1/32 = 0.28125.
    double first = Math.floor(Math.max(min[axisA], qMin[axisA]) / STEP) * STEP;
    double last = Math.min(max[axisA], qMax[axisA]);
    List<Box> result = new ArrayList<>();
    for (double start = first; start < last; start += STEP) {
      // Clamping to the envelope keeps the first and last strips from reaching past the rotated
      // shape.
      double low = Math.max(start, min[axisA]);
      double high = Math.min(start + STEP, max[axisA]);
      List<double[]> clipped = clip(polygon, low, true);
      clipped = clip(clipped, high, false);
      // Slabs thinner than 1.0E-10, or ones the polygon does not reach, are dropped so that no
      // empty boxes are produced.
      if (clipped.isEmpty() || high - low < 1.0E-10D) continue;
      double bottom = Double.POSITIVE_INFINITY;
      double top = Double.NEGATIVE_INFINITY;
      for (double[] point : clipped) {
        bottom = Math.min(bottom, point[1]);
        top = Math.max(top, point[1]);
      }
      // On the rotation axis the extent comes from the unrotated source, because rotating about
      // that axis leaves the coordinate along it unchanged.
      double[] stripMin = lo.clone();
      double[] stripMax = hi.clone();
      stripMin[axisA] = low; stripMax[axisA] = high;
      stripMin[axisB] = bottom; stripMax[axisB] = top;
      Box strip = new Box(stripMin[0], stripMin[1], stripMin[2], stripMax[0], stripMax[1],
        stripMax[2]);
      // The slab range was limited by the query only along axisA, so each strip still has to be
      // checked against the query on the other axes.
      if (strip.intersects(query)) result.add(strip);
    }
    return result;
  }

  /**
   * Clips a convex polygon against one boundary on coordinate 0 (Sutherland–Hodgman). With min
   * true it keeps points at or above the boundary, otherwise points at or below it. Starting from
   * the last vertex closes the polygon.
   */
  private static List<double[]> clip(List<double[]> polygon, double boundary, boolean min) {
    List<double[]> result = new ArrayList<>();
    if (polygon.isEmpty()) return result;
    double[] previous = polygon.get(polygon.size() - 1);
    boolean previousInside = min ? previous[0] >= boundary : previous[0] <= boundary;
    for (double[] point : polygon) {
      boolean inside = min ? point[0] >= boundary : point[0] <= boundary;
      if (inside != previousInside) {
        // Both points cannot be on the same side here, so their coordinate-0 values differ and the
        // division is never by zero.
        double fraction = (boundary - previous[0]) / (point[0] - previous[0]);
        result.add(new double[] {
          boundary, previous[1] + fraction * (point[1] - previous[1])});
      }
      if (inside) result.add(point);
      previous = point;
      previousInside = inside;
    }
    return result;
  }

  private TurntableCollisionGeometry() {
  }
}
