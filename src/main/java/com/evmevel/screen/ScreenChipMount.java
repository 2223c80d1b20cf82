/*
 * Builds and caches where a chip sits on the four integrated screen families: a local frame of
 * center, width axis, height axis and normal in block coordinates, rotated to one of six facings.
 * frame looks up or fills a cache slot for the full pose by calling local and then rotate, and
 * local caches its unrotated frames by family, top, ceiling and dock. Frame precomputes a bounding
 * box and tests whether a line segment strikes its front face. Cache access is synchronized
 * because the arrays are filled lazily.
 */
package com.evmevel.screen;

import com.evmevel.render.InputSurfaceLayout;

public final class ScreenChipMount {
   /**
    * Sized for family ordinals 0 to 6, times 6 facings, 2 top, 2 ceiling and 3 docks (7 × 72 =
    * 504). LOCAL drops the facing factor, giving 7 × 12 = 84.
    */
   private static final ScreenChipMount.Frame[] FRAMES = new ScreenChipMount.Frame[504];
   /**
    * One entry per facing and top flag (6 × 2). Ceiling and dock do not affect the collapsed
    * diagonal pose.
    */
   private static final ScreenChipMount.Frame[] SHALLOW_FRAMES = new ScreenChipMount.Frame[12];
   private static final ScreenChipMount.Frame[] SHALLOW_LOCAL = new ScreenChipMount.Frame[]{shallow(false), shallow(true)};
   private static final ScreenChipMount.Frame[] LOCAL = new ScreenChipMount.Frame[84];

   private ScreenChipMount() {
   }

   public static boolean integrated(ScreenFamily family) {
      return family == ScreenFamily.CONSOLE || family == ScreenFamily.HALF_CONSOLE || family == ScreenFamily.DIAGONAL || family == ScreenFamily.HALF_DIAGONAL;
   }

   public static synchronized ScreenChipMount.Frame frame(ScreenFamily family, int facing, boolean top, boolean ceiling, int dock) {
      return frame(family, facing, top, ceiling, dock, false);
   }

   /**
    * collapseDiagonal only changes the result for DIAGONAL; other families ignore it. Facing must
    * be 0 to 5 and dock 0 to 2, or the call throws.
    */
   public static synchronized ScreenChipMount.Frame frame(ScreenFamily family, int facing, boolean top, boolean ceiling, int dock, boolean collapseDiagonal) {
      if (!integrated(family) || facing < 0 || facing > 5 || dock < 0 || dock > 2) {
         throw new IllegalArgumentException("Unsupported chip mounting pose");
      } else if (family == ScreenFamily.DIAGONAL && collapseDiagonal) {
         int index = facing * 2 + (top ? 1 : 0);
         ScreenChipMount.Frame cached = SHALLOW_FRAMES[index];
         if (cached == null) {
            cached = rotate(SHALLOW_LOCAL[top ? 1 : 0], facing);
            SHALLOW_FRAMES[index] = cached;
         }

         return cached;
      } else {
         // Example: ordinal 2, facing 3, top, no ceiling, dock 1 gives ((15 × 2 + 1) × 2 + 0) × 3
         // + 1 = 187.
         int index = (((family.ordinal() * 6 + facing) * 2 + (top ? 1 : 0)) * 2 + (ceiling ? 1 : 0)) * 3 + dock;
         ScreenChipMount.Frame cached = FRAMES[index];
         if (cached != null) {
            return cached;
         } else {
            ScreenChipMount.Frame local = local(family, top, ceiling, dock);
            cached = rotate(local, facing);
            FRAMES[index] = cached;
            return cached;
         }
      }
   }

   public static synchronized ScreenChipMount.Frame local(ScreenFamily family, boolean top, boolean ceiling, int dock) {
      return local(family, top, ceiling, dock, false);
   }

   public static synchronized ScreenChipMount.Frame local(ScreenFamily family, boolean top, boolean ceiling, int dock, boolean collapseDiagonal) {
      if (!integrated(family) || dock < 0 || dock > 2) {
         throw new IllegalArgumentException("Unsupported local chip mounting pose");
      } else if (family == ScreenFamily.DIAGONAL && collapseDiagonal) {
         return SHALLOW_LOCAL[top ? 1 : 0];
      } else {
         int index = ((family.ordinal() * 2 + (top ? 1 : 0)) * 2 + (ceiling ? 1 : 0)) * 3 + dock;
         ScreenChipMount.Frame cached = LOCAL[index];
         if (cached != null) {
            return cached;
         } else {
            ScreenChipMount.Point center;
            ScreenChipMount.Point normal;
            // Half-diagonal chips sit near the bottom or top edge facing straight up or down.
            // Console chips lie flat on the floor at a fixed point. Diagonal chips sit on a
            // 45-degree slope.
            if (family != ScreenFamily.HALF_DIAGONAL) {
               if (family != ScreenFamily.CONSOLE && family != ScreenFamily.HALF_CONSOLE) {
                  center = new ScreenChipMount.Point(0.5, top ? 0.86 : 0.14, 0.14);
                  float length = (float)Math.sqrt(2.0);
                  normal = new ScreenChipMount.Point(0.0, top ? -1.0 / length : 1.0 / length, -1.0 / length);
               } else {
                  // Only ceiling console poses use the dock, pushing the chip along z by the
                  // layout's ceiling start scaled by 1/16.
                  center = new ScreenChipMount.Point(0.22, 0.068, 0.24 + (ceiling ? InputSurfaceLayout.ceilingStart(16.0, dock) / 16.0 : 0.0));
                  normal = new ScreenChipMount.Point(0.0, 1.0, 0.0);
               }
            } else {
               center = new ScreenChipMount.Point(0.5, top ? 0.937 : 0.063, 0.25);
               normal = new ScreenChipMount.Point(0.0, top ? -1.0 : 1.0, 0.0);
            }

            // Example: for a console, the normal (0,1,0) crossed with the height axis (0,0,-1)
            // gives a width axis of (-1,0,0). For a bottom diagonal, it gives (0,-1/√2,-1/√2).
            ScreenChipMount.Point heightAxis = family == ScreenFamily.DIAGONAL ? new ScreenChipMount.Point(1.0, 0.0, 0.0) : new ScreenChipMount.Point(0.0, 0.0, -1.0);
            // The width axis is the cross product normal x heightAxis.
            ScreenChipMount.Point widthAxis = new ScreenChipMount.Point(normal.y * heightAxis.z - normal.z * heightAxis.y, normal.z * heightAxis.x - normal.x * heightAxis.z, normal.x * heightAxis.y - normal.y * heightAxis.x);
            cached = new ScreenChipMount.Frame(center, widthAxis, heightAxis, normal);
            LOCAL[index] = cached;
            return cached;
         }
      }
   }

   private static ScreenChipMount.Frame shallow(boolean top) {
      // Unlike the others, this frame is a thin strip, 0.0625 wide and 0.34 tall.
      return new ScreenChipMount.Frame(new ScreenChipMount.Point(0.5, top ? 0.9375 : 0.0625, 0.21875), new ScreenChipMount.Point(0.0, 0.0, top ? 1.0 : -1.0), new ScreenChipMount.Point(1.0, 0.0, 0.0), new ScreenChipMount.Point(0.0, top ? -1.0 : 1.0, 0.0), 0.0625, 0.34);
   }

   private static ScreenChipMount.Frame rotate(ScreenChipMount.Frame frame, int facing) {
      // The center is turned as a point about the block center, while the axes go through
      // direction so they turn as vectors.
      return new ScreenChipMount.Frame(rotate(frame.center, facing), direction(frame.u, facing), direction(frame.v, facing), direction(frame.normal, facing), frame.width, frame.height);
   }

   private static ScreenChipMount.Point direction(ScreenChipMount.Point point, int facing) {
      // Adding 0.5 cancels the centering shift inside rotate, so the vector turns about the origin
      // without being moved.
      ScreenChipMount.Point rotated = rotate(new ScreenChipMount.Point(point.x + 0.5, point.y + 0.5, point.z + 0.5), facing);
      return new ScreenChipMount.Point(rotated.x - 0.5, rotated.y - 0.5, rotated.z - 0.5);
   }

   private static ScreenChipMount.Point rotate(ScreenChipMount.Point point, int facing) {
      double x = point.x - 0.5;
      double y = point.y - 0.5;
      double z = point.z - 0.5;
      // Facing 2 is the identity, and out-of-range values fall through to it. Example: facing 3
      // maps (0.22, 0.068, 0.24) to (0.78, 0.068, 0.76).
      switch (facing) {
         case 0:
            return new ScreenChipMount.Point(point.x, 0.5 + z, 0.5 - y);
         case 1:
            return new ScreenChipMount.Point(0.5 - x, 0.5 - z, 0.5 - y);
         case 2:
         default:
            return point;
         case 3:
            return new ScreenChipMount.Point(0.5 - x, point.y, 0.5 - z);
         case 4:
            return new ScreenChipMount.Point(0.5 + z, point.y, 0.5 - x);
         case 5:
            return new ScreenChipMount.Point(0.5 - z, point.y, 0.5 + x);
      }
   }

   public static final class Frame {
      public final ScreenChipMount.Point center;
      public final ScreenChipMount.Point u;
      public final ScreenChipMount.Point v;
      public final ScreenChipMount.Point normal;
      public final double width;
      public final double height;
      /**
       * Stores the minimum x, y and z in slots 0 to 2 and the maxima in slots 3 to 5, which is the
       * order bound(axis) reads them in.
       */
      private final double[] bounds;

      private Frame(ScreenChipMount.Point center, ScreenChipMount.Point u, ScreenChipMount.Point v, ScreenChipMount.Point normal) {
         this(center, u, v, normal, 0.34, 0.34);
      }

      private Frame(ScreenChipMount.Point center, ScreenChipMount.Point u, ScreenChipMount.Point v, ScreenChipMount.Point normal, double width, double height) {
         this.bounds = new double[6];
         this.center = center;
         this.u = u;
         this.v = v;
         this.normal = normal;
         this.width = width;
         this.height = height;

         for(int i = 0; i < 3; ++i) {
            this.bounds[i] = Double.POSITIVE_INFINITY;
            this.bounds[i + 3] = Double.NEGATIVE_INFINITY;
         }

         // The box encloses the four corners of the face and the same corners pushed 0.09 along
         // the normal, so it covers the chip's depth.
         for(int sx = -1; sx <= 1; sx += 2) {
            for(int sy = -1; sy <= 1; sy += 2) {
               for(int depth = 0; depth < 2; ++depth) {
                  double x = center.x + u.x * ((double)sx * width / 2.0) + v.x * ((double)sy * height / 2.0) + normal.x * ((double)depth * 0.09);
                  double y = center.y + u.y * ((double)sx * width / 2.0) + v.y * ((double)sy * height / 2.0) + normal.y * ((double)depth * 0.09);
                  double z = center.z + u.z * ((double)sx * width / 2.0) + v.z * ((double)sy * height / 2.0) + normal.z * ((double)depth * 0.09);
                  this.bounds[0] = Math.min(this.bounds[0], x);
                  this.bounds[1] = Math.min(this.bounds[1], y);
                  this.bounds[2] = Math.min(this.bounds[2], z);
                  this.bounds[3] = Math.max(this.bounds[3], x);
                  this.bounds[4] = Math.max(this.bounds[4], y);
                  this.bounds[5] = Math.max(this.bounds[5], z);
               }
            }
         }
      }

      public double bound(int axis) {
         return this.bounds[axis];
      }

      /**
       * Treats the points as the start and end of a segment. A hit needs the segment to move
       * against the normal, to cross the face plane between its ends, and to land inside the face.
       */
      public boolean hit(double sx, double sy, double sz, double ex, double ey, double ez) {
         double dx = ex - sx;
         double dy = ey - sy;
         double dz = ez - sz;
         double denom = dx * this.normal.x + dy * this.normal.y + dz * this.normal.z;
         // Parallel segments, segments approaching from behind and NaN all fail this test, and it
         // also keeps the division below away from zero.
         if (!(denom >= -1.0E-8)) {
            double distance = ((this.center.x - sx) * this.normal.x + (this.center.y - sy) * this.normal.y + (this.center.z - sz) * this.normal.z) / denom;
            if (!(distance < 0.0) && !(distance > 1.0)) {
               double px = sx + dx * distance - this.center.x;
               double py = sy + dy * distance - this.center.y;
               double pz = sz + dz * distance - this.center.z;
               double u = px * this.u.x + py * this.u.y + pz * this.u.z;
               double v = px * this.v.x + py * this.v.y + pz * this.v.z;
               // The projection onto u and v assumes unit axes. The 0.025 margin widens a 0.34
               // face to accept up to 0.195 from the center on each side.
               return Math.abs(u) <= this.width / 2.0 + 0.025 && Math.abs(v) <= this.height / 2.0 + 0.025;
            } else {
               return false;
            }
         } else {
            return false;
         }
      }
   }

   public static final class Point {
      public final double x;
      public final double y;
      public final double z;

      private Point(double x, double y, double z) {
         this.x = x;
         this.y = y;
         this.z = z;
      }
   }
}
