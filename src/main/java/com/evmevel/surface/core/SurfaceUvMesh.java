/*
 * Builds triangles in surface-local block coordinates centred on the surface middle, with texture
 * coordinates for one of three artwork modes. The mesh covers either the whole surface, optionally
 * as a disc, or one cell. Each source polygon gets UVs from its mode and is clipped against unit
 * texture tiles, many in mode 1 and only 0..1 otherwise. Each piece is then shifted so its UVs lie
 * within its tile and fan-triangulated, and degenerate pieces are dropped. cell separately clips
 * existing triangles to a position rectangle and interpolates their UVs.
 */
package com.evmevel.surface.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Pure surface-local UV mesh builder. */
public final class SurfaceUvMesh {
   /**
    * x and y are positions in blocks from the surface centre; u and v are texture coordinates. at
    * picks u for axis 0 and v otherwise, and between interpolates linearly, with t 0 at this
    * vertex and 1 at o.
    */
   public static final class Vertex {
      public final double x, y, u, v;
      Vertex(double x, double y, double u, double v) { this.x = x; this.y = y; this.u = u; this.v = v; }
      double at(int axis) { return axis == 0 ? u : v; }
      Vertex between(Vertex o, double t) {
         return new Vertex(x + (o.x - x) * t, y + (o.y - y) * t, u + (o.u - u) * t, v + (o.v - v) * t);
      }
   }

   /**
    * The whole surface spans -width/2..width/2, so width 3 gives x from -1.5 to 1.5.
    */
   public static List<Vertex[]> build(int width, int height, int mode, double aspectRatio, boolean circular) {
      return build(width, height, mode, aspectRatio, circular, -width / 2.0, -height / 2.0,
         width / 2.0, height / 2.0);
   }

   /**
    * UVs are still derived from the full surface size, so the cell shows its own share of the
    * artwork; width 4 and u 1 give x from -1 to 0.
    */
   public static List<Vertex[]> buildCell(int width, int height, int mode, double aspectRatio, int u, int v) {
      if (u < 0 || v < 0 || u >= width || v >= height)
         throw new IllegalArgumentException("Surface mesh cell");
      return build(width, height, mode, aspectRatio, false, u - width / 2.0, v - height / 2.0,
         u + 1 - width / 2.0, v + 1 - height / 2.0);
   }

   private static List<Vertex[]> build(int width, int height, int mode, double aspectRatio, boolean circular,
                                       double minX, double minY, double maxX, double maxY) {
      SurfaceArtwork.checkMode(mode);
      if (width < 1 || height < 1 || width > SurfaceLayout.MAX_SIZE || height > SurfaceLayout.MAX_SIZE
            || !Double.isFinite(aspectRatio) || aspectRatio <= 0)
         throw new IllegalArgumentException("Surface mesh bounds");
      double halfU = width / 2.0, halfV = height / 2.0;
      ArrayList<double[][]> sourcePolygons = new ArrayList<>();
      if (circular) {
         // The disc is 128 wedges around the centre, each 2π/128 wide; its radius depends only on
         // width.
         int segments = 128;
         double radius = width * .43;
         for (int i = 0; i < segments; i++) {
            double a0 = i * Math.PI / (segments / 2d), a1 = (i + 1) * Math.PI / (segments / 2d);
            sourcePolygons.add(new double[][]{{0, 0}, {Math.cos(a0) * radius, Math.sin(a0) * radius},
               {Math.cos(a1) * radius, Math.sin(a1) * radius}});
         }
      } else sourcePolygons.add(new double[][]{{minX, minY}, {maxX, minY}, {maxX, maxY}, {minX, maxY}});

      ArrayList<Vertex[]> result = new ArrayList<>();
      for (double[][] polygon : sourcePolygons) {
         ArrayList<Vertex> vertices = new ArrayList<>();
         for (double[] p : polygon) {
            double u, v;
            if (mode == 1) {
               // One texture repeat spans aspectRatio blocks in u when the ratio exceeds 1, or
               // 1/aspectRatio blocks in v otherwise, so UVs run past 1 and are split into tiles
               // below.
               u = (p[0] + halfU) / Math.max(1.0, aspectRatio);
               v = (p[1] + halfV) * Math.min(1.0, aspectRatio);
            } else if (mode == 2) {
               // Centre the artwork at its own aspect ratio; parts outside the 0..1 range are clipped away below.
               u = .5 + p[0] / (width * Math.min(1.0, aspectRatio * height / width));
               // Example: width 4, height 2, aspect 1 gives u = 0.5 + x / 2 over x -2..2, so u
               // runs -0.5..1.5 and both outer quarters are clipped, while v runs exactly 0..1.
               v = .5 + p[1] / (height * Math.min(1.0, width / (aspectRatio * height)));
            } else {
               // Stretches the artwork once over the whole area, giving UVs 0..1.
               u = (p[0] + halfU) / width; v = (p[1] + halfV) / height;
            }
            vertices.add(new Vertex(p[0], p[1], u, v));
         }
         // The UV bounds decide which texture tiles the mode 1 loop visits.
         double minU = Double.POSITIVE_INFINITY, minV = minU, maxUv = Double.NEGATIVE_INFINITY, maxVv = maxUv;
         for (Vertex vertex : vertices) {
            minU = Math.min(minU, vertex.u); maxUv = Math.max(maxUv, vertex.u);
            minV = Math.min(minV, vertex.v); maxVv = Math.max(maxVv, vertex.v);
         }
         // The epsilons stop a bound lying on an integer, or a hair beyond it from rounding, from
         // adding an empty extra tile; modes 0 and 2 only visit the tile 0..1.
         int first = mode == 1 ? (int)Math.floor(minU + 1e-9) : 0;
         int last = mode == 1 ? (int)Math.ceil(maxUv - 1e-9) : 1;
         for (int tu = first; tu < last; tu++) for (int tv = mode == 1 ? (int)Math.floor(minV + 1e-9) : 0;
               tv < (mode == 1 ? Math.ceil(maxVv - 1e-9) : 1); tv++) {
            // Four half-plane clips in UV space cut the polygon down to tile (tu, tv).
            List<Vertex> cell = clip(vertices, 0, tu, true);
            cell = clip(cell, 0, tu + 1, false);
            cell = clip(cell, 1, tv, true);
            cell = clip(cell, 1, tv + 1, false);
            if (cell.size() < 3) continue;
            ArrayList<Vertex> local = new ArrayList<>();
            // Subtracting the tile index moves each piece's UVs into 0..1.
            for (Vertex p : cell) local.add(new Vertex(p.x, p.y, p.u - tu, p.v - tv));
            // Fan triangulation is valid because clipping a convex polygon by half-planes keeps it
            // convex; near-zero area is measured in position space.
            for (int i = 1; i + 1 < local.size(); i++) {
               Vertex root = local.get(0), b = local.get(i), c = local.get(i + 1);
               double area = Math.abs((b.x - root.x) * (c.y - root.y) - (b.y - root.y) * (c.x - root.x));
               if (area > 1e-12) result.add(new Vertex[]{root, b, c});
            }
         }
      }
      return Collections.unmodifiableList(result);
   }

   /**
    * Clips a polygon against one UV half-plane, boundary inclusive. Starting from the last vertex
    * also handles the closing edge. An intersection is added whenever an edge crosses the bound,
    * and since a crossing means the two coordinates differ, t never divides by zero.
    */
   private static List<Vertex> clip(List<Vertex> input, int axis, double bound, boolean min) {
      ArrayList<Vertex> out = new ArrayList<>();
      if (input.isEmpty()) return out;
      Vertex previous = input.get(input.size() - 1);
      boolean previousInside = min ? previous.at(axis) >= bound : previous.at(axis) <= bound;
      for (Vertex current : input) {
         boolean currentInside = min ? current.at(axis) >= bound : current.at(axis) <= bound;
         if (previousInside != currentInside) {
            double t = (bound - previous.at(axis)) / (current.at(axis) - previous.at(axis));
            out.add(previous.between(current, t));
         }
         if (currentInside) out.add(current);
         previous = current; previousInside = currentInside;
      }
      return out;
   }

   /**
    * Clip a triangle mesh to one logical Surface cell in face-local coordinates.
    * UVs are interpolated along clipped edges.
    */
   public static List<Vertex[]> cell(List<Vertex[]> triangles, double minX, double minY,
                                     double maxX, double maxY) {
      ArrayList<Vertex[]> result = new ArrayList<>();
      for (Vertex[] triangle : triangles) {
         // Clips by x and y position rather than UV; each triangle is cut independently by the
         // four rectangle bounds.
         List<Vertex> clipped = clipPosition(Arrays.asList(triangle), 0, minX, true);
         clipped = clipPosition(clipped, 0, maxX, false);
         clipped = clipPosition(clipped, 1, minY, true);
         clipped = clipPosition(clipped, 1, maxY, false);
         for (int i = 1; i + 1 < clipped.size(); i++) {
            Vertex root = clipped.get(0), b = clipped.get(i), c = clipped.get(i + 1);
            if (Math.abs((b.x - root.x) * (c.y - root.y)
                  - (b.y - root.y) * (c.x - root.x)) > 1e-12)
               result.add(new Vertex[] {root, b, c});
         }
      }
      return Collections.unmodifiableList(result);
   }

   /**
    * Same clipping scheme as clip, but tests vertex position and interpolates the whole vertex, so
    * UVs follow the cut edges.
    */
   private static List<Vertex> clipPosition(List<Vertex> input, int axis, double bound, boolean min) {
      ArrayList<Vertex> out = new ArrayList<>();
      if (input.isEmpty()) return out;
      Vertex previous = input.get(input.size() - 1);
      double previousCoord = axis == 0 ? previous.x : previous.y;
      boolean previousInside = min ? previousCoord >= bound : previousCoord <= bound;
      for (Vertex current : input) {
         double currentCoord = axis == 0 ? current.x : current.y;
         boolean currentInside = min ? currentCoord >= bound : currentCoord <= bound;
         if (previousInside != currentInside) {
            double t = (bound - previousCoord) / (currentCoord - previousCoord);
            out.add(previous.between(current, t));
         }
         if (currentInside) out.add(current);
         previous = current; previousCoord = currentCoord; previousInside = currentInside;
      }
      return out;
   }

   private SurfaceUvMesh() {
   }
}
