/*
 * Turns a set of cells on one face into a validated rectangle described in the face's u, v and
 * plane coordinates, and maps offsets back to world cells. The constructor sorts the cells and
 * checks that each one shares the root's plane. It rejects anything that is not a gap-free
 * rectangle up to 32 on a side, or a square when the surface is not independent. It also derives a
 * pivot from the block bounds. cell and volume both rebuild world coordinates through position,
 * which combines the face's u, v and normal vectors.
 */
package com.evmevel.surface.core;

import com.evmevel.turntable.TurntableGeometry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/** Stable analytical and renderer-free geometry for one connected face. */
public final class SurfaceLayout {
   public static final int MAX_SIZE = 32;
   public static final int MAX_CELLS = MAX_SIZE * MAX_SIZE;
   /**
    * Integer block position ordered by y, then z, then x; equals compares all three coordinates,
    * so duplicates collapse in hash sets.
    */
   public static final class Cell implements Comparable<Cell> {
      public final int x, y, z;
      public Cell(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }
      /**
       * addExact throws ArithmeticException on overflow instead of wrapping to the far side of the
       * world.
       */
      public Cell offset(int dx, int dy, int dz) {
         return new Cell(Math.addExact(x, dx), Math.addExact(y, dy), Math.addExact(z, dz));
      }
      @Override public int compareTo(Cell o) {
         int c = Integer.compare(y, o.y);
         if (c == 0) c = Integer.compare(z, o.z);
         return c == 0 ? Integer.compare(x, o.x) : c;
      }
      @Override public boolean equals(Object o) {
         return o instanceof Cell && x == ((Cell)o).x && y == ((Cell)o).y && z == ((Cell)o).z;
      }
      @Override public int hashCode() { return (y * 31 + z) * 31 + x; }
   }

   public final TurntableGeometry.Face face;
   public final List<Cell> cells;
   public final Cell root;
   public final int width, height, minU, minV, plane;
   public final double pivotX, pivotY, pivotZ;

   public SurfaceLayout(Collection<Cell> source, TurntableGeometry.Face face, boolean independent) {
      if (source.isEmpty()) throw new IllegalArgumentException("Surface area is empty");
      if (source.size() > MAX_CELLS)
         throw new IllegalArgumentException("Programmable Surfaces are limited to 32 x 32 blocks");
      this.face = Objects.requireNonNull(face);
      // The sort works on a copy, so the caller's collection is left untouched; root becomes the
      // lowest y, then z, then x.
      ArrayList<Cell> ordered = new ArrayList<>(source);
      Collections.sort(ordered);
      cells = Collections.unmodifiableList(ordered);
      root = ordered.get(0);
      // Extremes start at the opposite int limits so that the first cell sets both the minimum and
      // the maximum.
      int uMin = Integer.MAX_VALUE, vMin = uMin, uMax = Integer.MIN_VALUE, vMax = uMax;
      int xMin = Integer.MAX_VALUE, yMin = xMin, zMin = xMin;
      int xMax = Integer.MIN_VALUE, yMax = xMax, zMax = xMax;
      plane = face.plane(root.x, root.y, root.z);
      for (Cell cell : ordered) {
         int u = face.u(cell.x, cell.y, cell.z), v = face.v(cell.x, cell.y, cell.z);
         if (face.plane(cell.x, cell.y, cell.z) != plane)
            throw new IllegalArgumentException("Programmable Surfaces must lie in one plane");
         uMin = Math.min(uMin, u); uMax = Math.max(uMax, u);
         vMin = Math.min(vMin, v); vMax = Math.max(vMax, v);
         xMin = Math.min(xMin, cell.x); yMin = Math.min(yMin, cell.y); zMin = Math.min(zMin, cell.z);
         xMax = Math.max(xMax, cell.x); yMax = Math.max(yMax, cell.y); zMax = Math.max(zMax, cell.z);
      }
      // Spans are computed as long so extreme coordinates cannot wrap; for example u from -3 to 2
      // gives a width of 6.
      long longWidth = (long) uMax - uMin + 1, longHeight = (long) vMax - vMin + 1;
      // Area equal to cell count plus no duplicates proves a filled rectangle: an L of 5 cells
      // inside a 3 x 2 box fails because 6 differs from 5, and a duplicate cannot make up for a
      // hole.
      if (longWidth < 1 || longHeight < 1 || longWidth > MAX_SIZE || longHeight > MAX_SIZE
            || longWidth * longHeight != ordered.size()
            || new HashSet<>(ordered).size() != ordered.size() || (!independent && longWidth != longHeight))
         throw new IllegalArgumentException("Surface must be a filled " + (independent ? "rectangle" : "square")
               + " (found " + longWidth + " x " + longHeight + ", "
               + ordered.size() + " cells; maximum 32 x 32)");
      width = (int) longWidth; height = (int) longHeight; minU = uMin; minV = vMin;
      // Cell i spans [i,i+1] on each axis; the pivot is the centre of those bounds, offset half a block along the face normal.
      pivotX = ((double) xMin + xMax + 1.0) / 2.0 + face.x * .5;
      pivotY = ((double) yMin + yMax + 1.0) / 2.0 + face.y * .5;
      pivotZ = ((double) zMin + zMax + 1.0) / 2.0 + face.z * .5;
   }

   /**
    * Offsets are relative to the rectangle's minimum u and v and to its plane, so (0, 0, 0) is the
    * min-u, min-v corner; overflow throws.
    */
   public Cell cell(int u, int v, int n) {
      u = Math.addExact(minU, u);
      v = Math.addExact(minV, v);
      n = Math.addExact(plane, n);
      return position(face, u, v, n);
   }

   /**
    * Returns min x, y, z then max x, y, z of the block box covering the rectangle from plane + 1
    * to plane + colliderDepth along the normal, the space in front of the surface; depth must be
    * 1..16.
    */
   public static int[] volume(TurntableGeometry.Face face, int minU, int minV, int plane,
         int width, int height, int colliderDepth) {
      if (width < 1 || width > MAX_SIZE || height < 1 || height > MAX_SIZE
            || colliderDepth < 1 || colliderDepth > 16)
         throw new IllegalArgumentException("Surface volume bounds");
      int maxU = Math.addExact(minU, width - 1), maxV = Math.addExact(minV, height - 1);
      Cell a = position(face, minU, minV, Math.addExact(plane, 1));
      Cell b = position(face, maxU, maxV, Math.addExact(plane, colliderDepth));
      // Min and max are taken per axis because negative face vectors can put corner a above corner
      // b.
      return new int[] {Math.min(a.x, b.x), Math.min(a.y, b.y), Math.min(a.z, b.z),
            Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z)};
   }

   private static Cell position(TurntableGeometry.Face face, int u, int v, int n) {
      return new Cell(face.ux * u + face.vx * v + face.x * n,
            face.uy * u + face.vy * v + face.y * n,
            face.uz * u + face.vz * v + face.z * n);
   }

   /**
    * Only mode 2 on a non-square layout counts; a square layout is never independent.
    */
   public boolean independentArtwork(int textureMode) { return textureMode == 2 && width != height; }
}
