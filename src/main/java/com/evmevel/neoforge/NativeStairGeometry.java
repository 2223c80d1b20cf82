/*
 * Adapts the shared StairGeometry calculations to Minecraft Vec3, AABB and VoxelShape types
 * through the POINTS and BOXES adapters, and memoises the full geometry of each stair pose. A pose
 * is a horizontal facing, an upper flag, a shape and a tread value whose low five bits form a mask
 * and whose upper bits are the roll. Each pose maps to one slot of a 600-entry atomic array: hits
 * are read without locking, and misses are built under CACHE_LOCK with a second check. Every
 * stored entry is charged an estimated retained cost against an 8 MiB budget, and slots are
 * cleared round-robin until the new entry fits.
 */
package com.evmevel.neoforge;

import com.evmevel.persistence.StairState;
import com.evmevel.render.StairGeometry;

import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class NativeStairGeometry {
  public static final StairGeometry.Points<Vec3> POINTS = new StairGeometry.Points<>() {
    @Override public Vec3 create(double x, double y, double z) {
      return NativeStairGeometry.point(x, y, z);
    }
    @Override public double x(Vec3 value) { return value.x; }
    @Override public double y(Vec3 value) { return value.y; }
    @Override public double z(Vec3 value) { return value.z; }
  };
  private static final StairGeometry.Boxes<AABB> BOXES = new StairGeometry.Boxes<>() {
    @Override public AABB create(double x0, double y0, double z0, double x1, double y1, double z1) {
      return new AABB(x0, y0, z0, x1, y1, z1);
    }
    @Override public double minX(AABB value) { return value.minX; }
    @Override public double minY(AABB value) { return value.minY; }
    @Override public double minZ(AABB value) { return value.minZ; }
    @Override public double maxX(AABB value) { return value.maxX; }
    @Override public double maxY(AABB value) { return value.maxY; }
    @Override public double maxZ(AABB value) { return value.maxZ; }
  };

  private record Geometry(List<AABB> boxes, AABB bounds, VoxelShape shape,
      int solidFaces, int retainedCost) {
  }
  /**
   * The cache is limited to a total estimated cost of 8 MiB, counted in bytes.
   */
  static final int CACHE_BUDGET = 8 * 1024 * 1024;
  static final int CACHE_OVERHEAD = 4928;
  private static final AtomicReferenceArray<Geometry> CACHE = new AtomicReferenceArray<>(600);
  private static final Object CACHE_LOCK = new Object();
  /**
   * cacheBytes starts at the fixed overhead rather than zero, and clearCache restores that
   * baseline.
   */
  private static int cacheBytes = CACHE_OVERHEAD, cacheSize, nextVictim;

  private NativeStairGeometry() {
  }

  private static Vec3 point(double x, double y, double z) {
    return new Vec3(x == 0 ? 0 : x, y == 0 ? 0 : y, z == 0 ? 0 : z);
  }

  public static Vec3 transform(Vec3 value, Direction facing, boolean upper, int roll) {
    // Negative zeros are turned into positive zeros before the shared transform sees them.
    double x = value.x == 0 ? 0 : value.x, y = value.y == 0 ? 0 : value.y;
    double z = value.z == 0 ? 0 : value.z;
    return StairGeometry.transform(x, y, z, facing.get3DDataValue(), upper, roll, POINTS);
  }

  public static Direction unrolledFace(Direction facing, boolean upper, int roll, Direction side) {
    return Direction.from3DDataValue(StairGeometry.unrolledFace(facing.get3DDataValue(),
        upper, roll, side.get3DDataValue(), POINTS));
  }

  public static double height(int x, int z, int progress, StairGeometry.Shape shape) {
    return StairGeometry.height(x, z, progress, shape);
  }

  public static List<AABB> boxes(Direction facing, boolean upper,
      StairGeometry.Shape shape, int tread) {
    return geometry(facing, upper, shape, tread).boxes();
  }

  public static AABB bounds(Direction facing, boolean upper,
      StairGeometry.Shape shape, int tread) {
    return geometry(facing, upper, shape, tread).bounds();
  }

  public static VoxelShape shape(Direction facing, boolean upper,
      StairGeometry.Shape shape, int tread) {
    return geometry(facing, upper, shape, tread).shape();
  }

  public static boolean solidFace(Direction facing, boolean upper,
      StairGeometry.Shape shape, int tread, Direction side) {
    // Each side's solid flag is the bit at that side's 3D data value, set when the geometry is
    // built.
    return (geometry(facing, upper, shape, tread).solidFaces()
        & 1 << side.get3DDataValue()) != 0;
  }

  private static Geometry geometry(Direction facing, boolean upper, StairGeometry.Shape shape, int tread) {
    int mask = tread & 0x1f, roll = tread >> 5;
    // Stairs must face horizontally, so UP and DOWN are rejected along with a null shape or an
    // invalid mask and roll.
    if (facing.getAxis() == Direction.Axis.Y || shape == null || !StairState.valid(mask, roll)) {
      throw new IllegalArgumentException("Invalid stair pose");
    }
    // Only the mask's lowest set bit enters the key, through its trailing-zero count.
    int maskIndex = Integer.numberOfTrailingZeros(mask);
    // Horizontal data values 2 to 5 become 0 to 3. Example: EAST (5), lower, shape ordinal 2, mask
    // bit 1 and roll 1 give ((3*2+1)*5+2)*15+1*3+1 = 559. This stays below 600 while the ordinal
    // and bit index are at most 4 and the roll at most 2.
    int key = (((facing.get3DDataValue() - 2) * 2 + (upper ? 0 : 1)) * 5 +
        shape.ordinal()) * 15 + maskIndex * 3 + roll;
    Geometry value = CACHE.get(key);
    if (value != null) return value;
    synchronized (CACHE_LOCK) {
      // The second read under the lock stops two threads that both missed from building and
      // charging the same pose twice.
      value = CACHE.get(key);
      if (value != null) return value;
      List<AABB> boxes = List.copyOf(StairGeometry.boxes(
          facing.get3DDataValue(), upper, shape, tread, POINTS, BOXES));
      // Bounds start from the first box, so an empty box list throws NoSuchElementException here.
      AABB bounds = boxes.getFirst();
      for (AABB box : boxes) bounds = bounds.minmax(box);
      int solid = 0;
      for (Direction side : Direction.values()) {
        if (StairGeometry.solidFace(boxes, side.get3DDataValue(), BOXES)) {
          solid |= 1 << side.get3DDataValue();
        }
      }
      // The union is given the budget left after the fixed overhead as its limit.
      VoxelShape union = NativeVoxelShapes.union(boxes, CACHE_BUDGET - CACHE_OVERHEAD);
      int cost = NativeVoxelShapes.retainedCost(union, boxes.size());
      value = new Geometry(boxes, bounds, union, solid, cost);
      // Each pass clears one slot and advances the victim index with wraparound. Empty slots are
      // passed over without changing the counters, and the new key's own slot is still empty at
      // this point.
      while (cacheBytes + cost > CACHE_BUDGET) {
        Geometry removed = CACHE.getAndSet(nextVictim, null);
        nextVictim = (nextVictim + 1) % CACHE.length();
        if (removed != null) {
          cacheBytes -= removed.retainedCost;
          cacheSize--;
        }
      }
      CACHE.set(key, value);
      cacheBytes += cost;
      cacheSize++;
      return value;
    }
  }

  static long cacheCost() {
    synchronized (CACHE_LOCK) {
      return cacheBytes;
    }
  }

  static long cachedPoses() {
    synchronized (CACHE_LOCK) {
      return cacheSize;
    }
  }

  static void clearCache() {
    synchronized (CACHE_LOCK) {
      for (int index = 0; index < CACHE.length(); index++) CACHE.set(index, null);
      cacheBytes = CACHE_OVERHEAD;
      nextVictim = 0;
      cacheSize = 0;
    }
  }
}
