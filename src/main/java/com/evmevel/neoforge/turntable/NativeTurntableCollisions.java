/*
 * Keeps a shared list of live turntable entities and adds their rotated collision boxes to the
 * collision shape lists the game queries. Callers register and unregister owners through update.
 * visit and appendExcept walk that list and skip entries that have been cleared, removed or belong
 * to another level. appendExcept checks each body's rotated overall extent against the query
 * before it looks at individual boxes. Each rotated box becomes strips clipped to the query
 * region. The client uses the visual angle and the server uses the position angle.
 */
package com.evmevel.neoforge.turntable;

import com.evmevel.turntable.TurntableCollisionGeometry;
import com.evmevel.turntable.TurntableGeometry;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class NativeTurntableCollisions {
  /**
   * Per-body limit on shapes added for one query; above it the body collapses to a single box.
   */
  private static final int MAX_QUERY_SHAPES = 8192;
  /**
   * Writers replace this immutable list under the class lock, so readers iterate a snapshot
   * without locking, and weak references let discarded entities drop out.
   */
  private static volatile List<WeakReference<NativeTurntableEntity>> active = List.of();

  /**
   * World-space collision boxes of one turntable, its pivot (x, y, z), the face it turns about,
   * and the union of all its boxes.
   */
  record Body(
      java.util.List<TurntableCollisionGeometry.Box> boxes,
      double x,
      double y,
      double z,
      TurntableGeometry.Face face,
      TurntableCollisionGeometry.Box extent) {
    Body(
        java.util.List<TurntableCollisionGeometry.Box> boxes,
        double x,
        double y,
        double z,
        TurntableGeometry.Face face) {
      // The copy keeps later changes to the caller's list out of the body, and the extent is
      // computed once here instead of on every query.
      this(java.util.List.copyOf(boxes), x, y, z, face, extent(boxes, x, y, z));
    }

    /**
     * Unions all boxes; for example (0,0,0)-(1,1,1) and (2,0,0)-(3,2,1) give (0,0,0)-(3,2,1), and
     * an empty list gives a zero-size box at the pivot.
     */
    private static TurntableCollisionGeometry.Box extent(
        java.util.List<TurntableCollisionGeometry.Box> boxes,
        double x,
        double y,
        double z) {
      TurntableCollisionGeometry.Box extent = null;
      for (TurntableCollisionGeometry.Box part : boxes) {
        extent = extent == null ? part : new TurntableCollisionGeometry.Box(
            Math.min(extent.minX, part.minX),
            Math.min(extent.minY, part.minY),
            Math.min(extent.minZ, part.minZ),
            Math.max(extent.maxX, part.maxX),
            Math.max(extent.maxY, part.maxY),
            Math.max(extent.maxZ, part.maxZ));
      }
      return extent == null
          ? new TurntableCollisionGeometry.Box(x, y, z, x, y, z)
          : extent;
    }

    /**
     * Collects the shapes of each visual cell at its offset from root; the pivot is relative to
     * root, and the face is the Face at the index of the normal's 3D data value.
     */
    static Body client(NativeTurntableVisual view, BlockPos root) {
      java.util.ArrayList<TurntableCollisionGeometry.Box> frozen = new java.util.ArrayList<>();
      for (NativeTurntableVisual.Cell cell : view.cells()) {
        NativeTurntableMotion.add(frozen, root.offset(cell.offset()), cell.state());
      }
      net.minecraft.world.phys.Vec3 pivot = view.pivot();
      return new Body(
          frozen,
          root.getX() + pivot.x,
          root.getY() + pivot.y,
          root.getZ() + pivot.z,
          TurntableGeometry.Face.values()[view.normal().get3DDataValue()]);
    }

    private TurntableCollisionGeometry.Box bounds(
        TurntableCollisionGeometry.Box part,
        double angle) {
      return TurntableCollisionGeometry.bounds(part, x, y, z, face, angle);
    }
  }

  /**
   * Keeps every live entry except owner, adding owner back when present, so owner never appears
   * twice and cleared references are pruned; the list is replaced only if owner was known, is
   * present, or entries were dropped.
   */
  static synchronized void update(NativeTurntableEntity owner, boolean present) {
    java.util.ArrayList<WeakReference<NativeTurntableEntity>> current =
        new java.util.ArrayList<>();
    boolean known = false;
    for (WeakReference<NativeTurntableEntity> reference : active) {
      NativeTurntableEntity candidate = reference.get();
      if (candidate == owner) known = true;
      if (candidate != null && candidate != owner) current.add(reference);
    }
    if (present) current.add(new WeakReference<>(owner));
    if (known || present || current.size() != active.size()) active = List.copyOf(current);
  }

  public static List<VoxelShape> append(Level level, AABB region, List<VoxelShape> original) {
    return appendExcept(level, region, original, null);
  }

  static void visit(Level level, Consumer<NativeTurntableEntity> visitor) {
    for (WeakReference<NativeTurntableEntity> reference : active) {
      NativeTurntableEntity owner = reference.get();

      if (owner != null && owner.getLevel() == level && !owner.isRemoved()) visitor.accept(owner);
    }
  }

  static List<VoxelShape> appendExcept(
      Level level,
      AABB region,
      List<VoxelShape> original,
      Body excluded) {
    // With nothing registered the caller's own list comes back untouched.
    if (active.isEmpty()) return original;
    TurntableCollisionGeometry.Box query = null;
    List<VoxelShape> combined = null;
    for (WeakReference<NativeTurntableEntity> reference : active) {
      NativeTurntableEntity owner = reference.get();
      if (owner == null || owner.getLevel() != level || owner.isRemoved()) continue;
      Body body = owner.body();
      if (body == null || body == excluded || body.boxes().isEmpty()) continue;
      // Built lazily so queries that reach no usable body skip the conversion.
      if (query == null) query = NativeTurntableMotion.box(region);
      double angle = level.isClientSide() ? owner.visualAngle() : owner.positionAngle();
      if (!body.bounds(body.extent(), angle).intersects(query)) continue;
      // Copied only on the first hit, so callers get the original list back when no shape is
      // added.
      if (combined == null) combined = new java.util.ArrayList<>(original);
      // Marks where this body's shapes begin so they alone can be rolled back.
      int start = combined.size();
      for (TurntableCollisionGeometry.Box part : body.boxes()) {
        if (!body.bounds(part, angle).intersects(query)) continue;
        java.util.List<TurntableCollisionGeometry.Box> strips = TurntableCollisionGeometry.strips(
            part, body.x(), body.y(), body.z(), body.face(), angle, query);
        for (TurntableCollisionGeometry.Box strip : strips) combined.add(shape(strip));
        // Too many strips for this body: replace them with its rotated bounding box.
        if (combined.size() - start > MAX_QUERY_SHAPES) {
          combined.subList(start, combined.size()).clear();
          combined.add(shape(body.bounds(body.extent(), angle)));
          break;
        }
      }
    }
    // Null means no body contributed anything.
    return combined == null ? original : combined;
  }

  private static VoxelShape shape(TurntableCollisionGeometry.Box b) {
    return Shapes.box(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
  }

  private NativeTurntableCollisions() {}
}
