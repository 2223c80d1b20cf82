/*
 * Turns a click into a Screen state plus wall and ceiling slot indices. The click is described by
 * the face, hit point, player direction, sneaking, the facing of a supporting block and the slab
 * half. Inputs are validated first, then the code branches by family: keyboard families, DIAGONAL
 * and HALF_DIAGONAL. Every other family keeps only the derived facing.
 */
package com.evmevel.screen;

/** Placement rules for Screen items and states. */
public final class ScreenPlacement {
  private ScreenPlacement() {}

  /**
   * Wall and ceiling positions are -1 when they do not apply.
   */
  public static final class Result {
    public final ScreenFamily.State state;
    public final int wallPosition;
    public final boolean ceilingMounted;
    public final int ceilingPosition;

    private Result(ScreenFamily.State state, int wallPosition, boolean ceilingMounted,
        int ceilingPosition) {
      this.state = state;
      this.wallPosition = wallPosition;
      this.ceilingMounted = ceilingMounted;
      this.ceilingPosition = ceilingPosition;
    }
  }

  public static Result place(ScreenFamily family, int clickedFace, int playerHorizontal,
      boolean sneaking, float x, float y, float z, int supportFacing, int slabHalf) {
    // Faces run 0..5 and the player direction 2..5; horizontal families reject a support facing 0
    // or 1, and slabHalf -1 means no slab.
    if (family == null || clickedFace < 0 || clickedFace > 5 || playerHorizontal < 2
        || playerHorizontal > 5 || supportFacing < -1 || supportFacing > 5
        || (family.horizontal && supportFacing >= 0 && supportFacing < 2)
        || slabHalf < -1 || slabHalf > 1 || !finite(x) || !finite(y) || !finite(z))
      throw new IllegalArgumentException("Invalid Screen placement");
    // Faces 0 and 1 are vertical, so side means one of the four horizontal faces was clicked.
    boolean side = clickedFace >= 2;
    // With no support, the Screen faces opposite the player: player direction 2 gives facing 3.
    int facing = supportFacing < 0 ? opposite(playerHorizontal) : supportFacing;
    boolean keyboard = false;
    boolean upper = false;
    boolean inverted = false;
    if (family.keyboard) {
      // Clicking a top or bottom face makes a keyboard; on a side face only sneaking does.
      keyboard = !side || sneaking;
      facing = side ? clickedFace : facing;
      // Upper comes from clicking face 0 or the top half of a side; a known slab half overrides
      // the hit height.
      upper = clickedFace == 0 || (side && y > 0.5F);
      if (side && slabHalf >= 0) upper = slabHalf == 1;
    } else if (family == ScreenFamily.DIAGONAL) {
      inverted = clickedFace == 0 || (side && y > 0.5F);
    } else if (family == ScreenFamily.HALF_DIAGONAL) {
      upper = clickedFace == 0 || (side && y > 0.5F);
      if (side && slabHalf >= 0) upper = slabHalf == 1;
      facing = side ? clickedFace : facing;
    }

    // A wall slot applies only to side clicks without sneaking; y 0.5 gives slot 1, while slab
    // half 1 gives 2 and slab half 0 gives 0.
    int wallPosition = family.keyboard && side && !sneaking && !keyboard
        ? (slabHalf < 0 ? slot(y) : slabHalf == 1 ? 2 : 0) : -1;
    // Only keyboard families and HALF_CONSOLE mount on the ceiling, and only when face 0 is
    // clicked.
    boolean ceilingMounted = (family.keyboard || family == ScreenFamily.HALF_CONSOLE)
        && clickedFace == 0;
    int ceilingPosition = ceilingMounted ? ceilingSlot(facing, x, z) : -1;
    return new Result(new ScreenFamily.State(facing, keyboard, upper, inverted), wallPosition,
        ceilingMounted, ceilingPosition);
  }

  private static boolean finite(float value) { return !Float.isNaN(value) && !Float.isInfinite(value); }
  private static int opposite(int face) {
    // Only called with 2..5; 5 falls through to 4.
    return face == 2 ? 3 : face == 3 ? 2 : face == 4 ? 5 : 4;
  }
  private static int slot(float p) {
    // Thirds of the block: 0.2 gives 0, 0.5 gives 1, 0.9 gives 2; values outside 0..1 land in the
    // end slots.
    return p < 1.0F / 3.0F ? 0 : p < 2.0F / 3.0F ? 1 : 2;
  }
  private static int ceilingSlot(int facing, float x, float z) {
    // The axis and its direction depend on facing; for facing 3 with z 0.9, p is 0.1, so the slot
    // is 0.
    float p = facing == 3 ? 1.0F - z : facing == 5 ? 1.0F - x : facing == 4 ? x : z;
    return slot(p);
  }
}
