/*
 * Works out which neighbouring block positions continue a joined screen, and where each block sits
 * on the 2D lattice that JoinedRectangles uses. basis turns a family and State into a right face,
 * an up face and a row step. Basis then gives the neighbour offsets by index and the lattice cell
 * of any block position.
 */
package com.evmevel.screen;

import com.evmevel.surface.JoinedRectangles;

public final class ScreenJoinGeometry {
   private ScreenJoinGeometry() {
   }

   /**
    * Unit offsets per face index: faces 0 and 1 are -Y and +Y, 2 and 3 are -Z and +Z, and 4 and 5
    * are -X and +X.
    */
   private static final int[] X = new int[]{0, 0, 0, 0, -1, 1};
   private static final int[] Y = new int[]{-1, 1, 0, 0, 0, 0};
   private static final int[] Z = new int[]{0, 0, -1, 1, 0, 0};

   /**
    * The half families and the small INPUT never join.
    */
   public static boolean supports(ScreenFamily family, boolean small) {
      return family != ScreenFamily.HALF_CONSOLE && family != ScreenFamily.HALF_INPUT && family != ScreenFamily.HALF_DIAGONAL
         && (family != ScreenFamily.INPUT || !small);
   }

   public static ScreenJoinGeometry.Basis basis(ScreenFamily family, ScreenFamily.State state, boolean ceiling) {
      return basis(family, state, ceiling, false);
   }

   public static ScreenJoinGeometry.Basis basis(ScreenFamily family, ScreenFamily.State state, boolean ceiling, boolean shallow) {
      if (family == null || state == null || family.horizontal && state.facing < 2) {
         throw new IllegalArgumentException("Screen join orientation");
      }
      int face = state.facing;
      // Side faces take the next face from clockwise as right and +Y as up. Faces 0 and 1 take +X
      // as right, with +Z as up for face 0 and -Z for face 1. Keyboard families in keyboard state,
      // or on a ceiling, use the opposite face as up instead.
      int right = face >= 2 ? clockwise(face) : 5;
      int up = face >= 2 ? 1 : (face == 1 ? 2 : 3);
      if (family.keyboard && (state.keyboard || ceiling)) {
         up = opposite(face);
      }
      // Diagonal screens step between rows along "up" plus a face normal, following the slope.
      int normal = family == ScreenFamily.DIAGONAL ? (state.inverted ? face : opposite(face)) : -1;
      // For example, DIAGONAL facing 2 without inversion has normal 3, so its row step is (0,1,1).
      // Shallow diagonals get only 2 steps, which drops the row neighbours.
      return new ScreenJoinGeometry.Basis(right, up, X[up] + (normal < 0 ? 0 : X[normal]), Y[up] + (normal < 0 ? 0 : Y[normal]), Z[up] + (normal < 0 ? 0 : Z[normal]), family == ScreenFamily.DIAGONAL && shallow ? 2 : 4);
   }

   private static int opposite(int face) {
      return face == 0 ? 1 : (face == 1 ? 0 : (face == 2 ? 3 : (face == 3 ? 2 : (face == 4 ? 5 : 4))));
   }

   private static int clockwise(int face) {
      return face == 2 ? 5 : (face == 5 ? 3 : (face == 3 ? 4 : 2));
   }

   public static final class Basis {
      public final int right;
      public final int up;
      public final int steps;
      private final int rowX;
      private final int rowY;
      private final int rowZ;

      private Basis(int right, int up, int rowX, int rowY, int rowZ, int steps) {
         this.right = right;
         this.up = up;
         this.rowX = rowX;
         this.rowY = rowY;
         this.rowZ = rowZ;
         this.steps = steps;
      }

      private void step(int index) {
         if (index < 0 || index >= this.steps) throw new IllegalArgumentException("Screen lattice step");
      }

      /**
       * Indices 0 and 1 give the right and left neighbours, and 2 and 3 the next and previous
       * rows; any index at or beyond steps throws.
       */
      public int dx(int index) {
         this.step(index);
         return index == 0 ? X[this.right] : (index == 1 ? -X[this.right] : (index == 2 ? this.rowX : -this.rowX));
      }

      public int dy(int index) {
         this.step(index);
         return index == 0 ? Y[this.right] : (index == 1 ? -Y[this.right] : (index == 2 ? this.rowY : -this.rowY));
      }

      public int dz(int index) {
         this.step(index);
         return index == 0 ? Z[this.right] : (index == 1 ? -Z[this.right] : (index == 2 ? this.rowZ : -this.rowZ));
      }

      /**
       * The column is the dot product with right, which is always a side face, so y never
       * contributes. The row is the dot product with up, not with the row step. For facing 2,
       * right is +X and up is +Y, so block (10,64,-3) maps to cell (10,64).
       */
      public long cell(int x, int y, int z) {
         return JoinedRectangles.cell(
            x * X[this.right] + z * Z[this.right], x * X[this.up] + y * Y[this.up] + z * Z[this.up]
         );
      }
   }
}
