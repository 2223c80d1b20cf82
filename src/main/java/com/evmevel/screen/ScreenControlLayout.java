/*
 * Maps a pointing ray onto a control screen's pixel canvas, and from there onto a control row or
 * slider step. A Projection is built from a block family and state by of, or from a display arm by
 * forArm. Its sample method brings both ends of the ray into the frame of the screen's surface
 * quad, either by rotating about the block centre for the facing or by inverting the arm pose.
 * samplePixels then intersects that segment with the quad and returns a Sample in 128-wide pixel
 * coordinates. The layout constants describe the same row, slider and button grid that
 * ScreenControlOverlay draws with literal values.
 */
package com.evmevel.screen;

import com.evmevel.display.DisplayArmGeometry;
import com.evmevel.render.InputSurfaceLayout;
import com.evmevel.render.ScreenSurface;

public final class ScreenControlLayout {
   public static final int WIDTH = 128;
   public static final int FULL_HEIGHT = 128;
   public static final int HALF_HEIGHT = 64;
   /**
    * Rows start 24 pixels down on a full 128-pixel canvas, below the header area, and 8 pixels
    * down on a half canvas. Rows are ROW_HEIGHT apart, and only their first ROW_INK pixels count
    * as hits.
    */
   public static final int FULL_ROW_TOP = 24;
   public static final int HALF_ROW_TOP = 8;
   public static final int SLIDER_LABEL = 11;
   public static final int SLIDER_LABEL_WIDTH = 50;
   public static final int ROW_LEFT = 6;
   public static final int ROW_RIGHT = 122;
   public static final int ROW_HEIGHT = 12;
   public static final int ROW_INK = 10;
   /**
    * The slider spans 60 pixels, split into SLIDER_STEPS segments of 15 pixels each.
    */
   public static final int SLIDER_LEFT = 60;
   public static final int SLIDER_RIGHT = 120;
   public static final int SLIDER_STEPS = 4;
   public static final int BUTTON_LEFT = 98;
   public static final int BUTTON_RIGHT = 120;

   /**
    * A hit position on the canvas: column runs across the 128-pixel width and line runs down the
    * canvas height, while top is the first-row offset copied from the projection.
    */
   public static final class Sample {
      public final double column;
      public final double line;
      private final int top;

      private Sample(double column, double line, int top) {
         this.column = column;
         this.line = line;
         this.top = top;
      }

      public int row(int count) {
         // A count of 0 makes every sample miss, and capacities above 12 are refused.
         if (count < 0 || count > 12) throw new IllegalArgumentException("Unsupported row capacity");
         int row = (int)Math.floor((line - (double)top) / 12.0D);
         return column >= 6.0D && column <= 122.0D && row >= 0 && row < count && line - (double)top - (double)(row * 12) < 10.0D
            ? row
            : -1;
      }

      /**
       * Ignores line, so the row has to be checked separately. Column 95 gives 35*4/60 = 2.33,
       * truncated to step 2, and a column outside [60,120) gives -1.
       */
      public int sliderStep() {
         return column < 60.0D || column >= 120.0D ? -1 : (int)((column - 60.0D) * 4.0D / 60.0D);
      }
   }

   /**
    * The shared no-hit result: its column of -1 fails both the row-band check and the slider
    * check.
    */
   private static final Sample MISS = new Sample(-1.0D, -1.0D, 24);

   /**
    * Pairs a surface quad with its canvas height and first-row offset. When an arm is attached,
    * its pose replaces the facing rotation in sample.
    */
   public static final class Projection {
      public final ScreenSurface.Quad surface;
      public final int height;
      public final int rowTop;
      private final int facing;
      private final DisplayArmGeometry arm;

      private Projection(ScreenSurface.Quad surface, int facing, boolean half) {
         this(surface, facing, half, null);
      }

      /**
       * A half projection gets the 64-pixel canvas with rows starting at 8; otherwise it gets the
       * 128-pixel canvas with rows starting at 24.
       */
      private Projection(ScreenSurface.Quad surface, int facing, boolean half, DisplayArmGeometry arm) {
         this.surface = surface;
         this.facing = facing;
         this.arm = arm;
         this.height = half ? HALF_HEIGHT : FULL_HEIGHT;
         this.rowTop = half ? HALF_ROW_TOP : FULL_ROW_TOP;
      }

      /**
       * Null for projections built by of, since they carry no arm.
       */
      public DisplayArmGeometry.Pose armPose() {
         return arm == null ? null : arm.display;
      }

      public Projection half(boolean top) {
         return half(top, false);
      }

      /**
       * Splits a full projection into its top or bottom half, keeping the facing and arm. When
       * framed is set, framedSplit is applied before halving. Calling this on a half projection
       * throws.
       */
      public Projection half(boolean top, boolean framed) {
         if (height != FULL_HEIGHT) throw new IllegalStateException("Only a full screen can be split");
         return new Projection(ScreenSurface.half(framed ? ScreenSurface.framedSplit(surface) : surface, top), facing, true, arm);
      }

      /**
       * Ray ends arrive in block-relative units and are multiplied by 16 before being compared
       * with the quad coordinates.
       */
      public Sample sample(double sx, double sy, double sz, double ex, double ey, double ez) {
         if (arm != null) {
            return ScreenControlLayout.posed(
               arm,
               surface,
               height,
               rowTop,
               new DisplayArmGeometry.Vec(sx * 16.0D, sy * 16.0D, sz * 16.0D),
               new DisplayArmGeometry.Vec(ex * 16.0D, ey * 16.0D, ez * 16.0D)
            );
         }
         // Rotates the start point about the block centre so the screen lies as it does for facing
         // 2, which has no case and stays unrotated. For example, facing 0 maps (x,y,z) to
         // (x,-z,y) and facing 4 maps it to (-z,y,x).
         double x = sx - 0.5D;
         double y = sy - 0.5D;
         double z = sz - 0.5D;
         double lx = x;
         double ly = y;
         double lz = z;
         switch (facing) {
            case 0:
               ly = -z;
               lz = y;
               break;
            case 1:
               lx = -x;
               ly = -z;
               lz = -y;
               break;
            case 3:
               lx = -x;
               lz = -z;
               break;
            case 4:
               lx = -z;
               lz = x;
               break;
            case 5:
               lx = z;
               lz = -x;
         }

         // Shifts the point back from the centre and scales it; the end point below gets the same
         // rotation, so the segment direction stays consistent.
         double ax = (lx + 0.5D) * 16.0D;
         double ay = (ly + 0.5D) * 16.0D;
         double az = (lz + 0.5D) * 16.0D;
         x = ex - 0.5D;
         y = ey - 0.5D;
         z = ez - 0.5D;
         lx = x;
         ly = y;
         lz = z;
         switch (facing) {
            case 0:
               ly = -z;
               lz = y;
               break;
            case 1:
               lx = -x;
               ly = -z;
               lz = -y;
               break;
            case 3:
               lx = -x;
               lz = -z;
               break;
            case 4:
               lx = -z;
               lz = x;
               break;
            case 5:
               lx = z;
               lz = -x;
         }

         return ScreenControlLayout.samplePixels(
            surface,
            height,
            rowTop,
            ax,
            ay,
            az,
            (lx + 0.5D) * 16.0D,
            (ly + 0.5D) * 16.0D,
            (lz + 0.5D) * 16.0D
         );
      }
   }

   /**
    * Returns null when the arm has no surface in that slot; slot 1 gets a half canvas and every
    * other slot a full one.
    */
   public static Projection forArm(DisplayArmGeometry arm, int slot) {
      return arm.hasSurface(slot) ? new Projection(arm.surface(slot), arm.screenFacing, slot == 1, arm) : null;
   }

   /**
    * Returns MISS rather than null for an empty slot, and treats only slot 0 as full. start and
    * end go to the pose unscaled, whereas Projection.sample multiplies them by 16 first.
    */
   public static Sample posed(DisplayArmGeometry arm, int slot, DisplayArmGeometry.Vec start, DisplayArmGeometry.Vec end) {
      if (!arm.hasSurface(slot)) return MISS;
      return posed(arm, arm.surface(slot), slot == 0 ? FULL_HEIGHT : HALF_HEIGHT, slot == 0 ? FULL_ROW_TOP : HALF_ROW_TOP, start, end);
   }

   private static Sample posed(
      DisplayArmGeometry arm, ScreenSurface.Quad surface, int height, int rowTop, DisplayArmGeometry.Vec start, DisplayArmGeometry.Vec end
   ) {
      // Inverting the arm's display pose brings both ray ends into the frame the surface quad is
      // defined in.
      DisplayArmGeometry.Vec a = arm.display.inverse(start);
      DisplayArmGeometry.Vec b = arm.display.inverse(end);
      return samplePixels(surface, height, rowTop, a.x, a.y, a.z, b.x, b.y, b.z);
   }

   /**
    * Intersects segment a to b with the quad's plane. Only the y and z parts of the normal are
    * used, so the plane is treated as parallel to the x axis.
    */
   private static Sample samplePixels(
      ScreenSurface.Quad surface, int height, int top, double ax, double ay, double az, double bx, double by, double bz
   ) {
      double dx = bx - ax;
      double dy = by - ay;
      double dz = bz - az;
      double denom = surface.ny * dy + surface.nz * dz;
      // A denominator at or above -1e-8 means the ray runs along the plane or moves with the
      // normal; only rays moving against the normal can hit.
      if (denom >= -1.0E-8D) return MISS;
      double t = (surface.ny * (surface.topRight.y - ay) + surface.nz * (surface.topRight.z - az)) / denom;
      // A t outside [0,1] puts the crossing before the start or beyond the end of the segment.
      if (t < 0.0D || t > 1.0D) return MISS;
      double hx = ax + dx * t;
      double hy = ay + dy * t;
      double hz = az + dz * t;
      // Column is 0 at topRight.x and 128 at topLeft.x. Hits beyond the quad give values outside
      // that range, which row and sliderStep reject.
      double column = (surface.topRight.x - hx) / (surface.topRight.x - surface.topLeft.x) * 128.0D;
      double sySpan = surface.bottomRight.y - surface.topRight.y;
      double szSpan = surface.bottomRight.z - surface.topRight.z;
      // Projects the hit onto the topRight-to-bottomRight edge and divides by that edge's squared
      // length, giving the fraction of the way down, which is then scaled by height. A hit halfway
      // down a full screen gives 0.5*128 = 64.
      double line = ((hy - surface.topRight.y) * sySpan + (hz - surface.topRight.z) * szSpan) / (sySpan * sySpan + szSpan * szSpan) * height;
      return new Sample(column, line, top);
   }

   /**
    * Same as the full form with shallowDiagonal set to false.
    */
   public static Projection of(ScreenFamily family, ScreenFamily.State state, int slot, boolean small, int wall, boolean ceiling, int ceilingPosition, boolean chipDeck) {
      return of(family, state, slot, small, wall, ceiling, ceilingPosition, chipDeck, false);
   }

   /**
    * Chooses the surface quad for a block-mounted screen. wall and ceilingPosition accept -1 to
    * mean the default; an unsupported slot or an out-of-range value throws.
    */
   public static Projection of(
      ScreenFamily family,
      ScreenFamily.State state,
      int slot,
      boolean small,
      int wall,
      boolean ceiling,
      int ceilingPosition,
      boolean chipDeck,
      boolean shallowDiagonal
   ) {
      ScreenRenderPose.requireState(family, state);
      if (family.supportsSlot(slot) && wall >= -1 && wall <= 2 && ceilingPosition >= -1 && ceilingPosition <= 2) {
         ScreenSurface.Quad quad;
         if (family.keyboard) {
            boolean full = family == ScreenFamily.INPUT;
            // A negative ceilingPosition defaults to 1 for the full input and 2 for the half
            // input. A negative wall defaults to 2 for an upper half input and 0 otherwise.
            InputSurfaceLayout.Mounted input = ceiling
               ? InputSurfaceLayout.ceilingInput(full, small, ceilingPosition < 0 ? (full ? 1 : 2) : ceilingPosition)
               : (
                  full
                     ? InputSurfaceLayout.fullInput(state.keyboard, state.upper, small)
                     : InputSurfaceLayout.halfInput(state.keyboard, state.upper, wall < 0 ? (state.upper ? 2 : 0) : wall, small)
               );
            quad = ScreenSurface.input(input.surface);
         } else if (family == ScreenFamily.HALF_DIAGONAL) {
            quad = ScreenSurface.halfDiagonal(state.upper);
         } else if (family == ScreenFamily.CONSOLE) {
            // Console slot 1 uses the half console's front input surface, and slot 0 uses the
            // console quad.
            quad = slot == 1 ? ScreenSurface.input(InputSurfaceLayout.halfConsoleFront()) : ScreenSurface.quad(ScreenSurface.Kind.CONSOLE, false);
         } else if (family == ScreenFamily.HALF_CONSOLE) {
            quad = ScreenSurface.input(slot == 1 ? InputSurfaceLayout.halfConsoleRear() : InputSurfaceLayout.halfConsoleFront());
            // With chipDeck set, only slot 0 of a half console is inset by 0.4, through the first
            // inset argument.
            if (slot == 0 && chipDeck) quad = ScreenSurface.inset(quad, 0.4D, 0.0D, 0.0D, 0.0D);
         } else if (family == ScreenFamily.DIAGONAL) {
            quad = ScreenSurface.diagonal(state.inverted, shallowDiagonal);
         } else {
            quad = ScreenSurface.quad(ScreenSurface.Kind.FLAT, state.inverted);
         }

         // No arm is passed, so sample applies the facing rotation; family.half decides which
         // canvas is used.
         return new Projection(quad, state.facing, family.half(slot));
      } else {
         throw new IllegalArgumentException("Invalid control surface pose");
      }
   }

   private ScreenControlLayout() {
   }
}
