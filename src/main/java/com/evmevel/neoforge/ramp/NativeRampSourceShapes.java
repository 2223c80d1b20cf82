/*
 * Precomputes stair collision boxes once at class load for every horizontal facing, upside flag
 * and StairsShape, and serves them from a flat immutable table. Each entry is a half-height base
 * slab plus riser boxes in the other vertical half. A straight stair has one half-cell riser, an
 * outer corner keeps only a quarter column, and an inner corner adds a quarter column to the full
 * riser to form an L.
 */
package com.evmevel.neoforge.ramp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.StairsShape;
import net.minecraft.world.phys.AABB;

/**
 * Vanilla stair collision boxes per facing, half and shape:
 * shared base, riser, and corner piece.
 */
public final class NativeRampSourceShapes {
  private static final List<List<AABB>> VANILLA;

  static {
    // The table has 40 slots: 4 facings × 2 halves × 5 shapes. The index formula assumes
    // StairsShape has exactly five values.
    var shapes = new ArrayList<List<AABB>>(Collections.nCopies(40, null));
    Direction[] faces = {
        Direction.NORTH,
        Direction.SOUTH,
        Direction.WEST,
        Direction.EAST
    };
    for (Direction facing : faces) {
      for (boolean upside : new boolean[] { false, true }) {
        for (StairsShape stairShape : StairsShape.values()) {
          shapes.set(index(facing, upside, stairShape), build(facing, upside, stairShape));
        }
      }
    }
    // List.copyOf rejects null elements, so every one of the 40 slots must have been filled by the
    // loops above.
    VANILLA = List.copyOf(shapes);
  }

  private NativeRampSourceShapes() {}

  private static int index(Direction facing, boolean upside, StairsShape shape) {
    if (!facing.getAxis().isHorizontal()) {
      throw new IllegalArgumentException("Horizontal stair source face");
    }
    // Uses the 2D data values SOUTH 0, WEST 1, NORTH 2 and EAST 3. For example, EAST, upside,
    // shape ordinal 2 gives 30 + 5 + 2 = 37. A vertical facing throws instead.
    return facing.get2DDataValue() * 10 + (upside ? 5 : 0) + shape.ordinal();
  }

  public static List<AABB> vanillaStairs(Direction facing, boolean upside, StairsShape shape) {
    return VANILLA.get(index(facing, upside, shape));
  }

  /**
   * Returns the half of the cell on the facing side, spanning minimum to maximum vertically;
   * NORTH, for example, covers z 0 to 0.5.
   */
  private static AABB half(Direction facing, double minimum, double maximum) {
    return new AABB(
        facing == Direction.EAST ? 0.5 : 0.0,
        minimum,
        facing == Direction.SOUTH ? 0.5 : 0.0,
        facing == Direction.WEST ? 0.5 : 1.0,
        maximum,
        facing == Direction.NORTH ? 0.5 : 1.0);
  }

  private static List<AABB> build(
      Direction facing, boolean upside, StairsShape stairShape) {
    var parts = new ArrayList<AABB>();
    // The base slab sits in the bottom half for a normal stair and in the top half for an
    // upside-down one.
    parts.add(new AABB(0.0, upside ? 0.5 : 0.0, 0.0, 1.0, upside ? 1.0 : 0.5, 1.0));

    // Riser pieces always take the vertical half that the base slab leaves empty.
    double riserMin = upside ? 0.0 : 0.5;
    double riserMax = upside ? 0.5 : 1.0;
    boolean inner = stairShape == StairsShape.INNER_LEFT
        || stairShape == StairsShape.INNER_RIGHT;
    if (stairShape == StairsShape.STRAIGHT || inner) {
      parts.add(half(facing, riserMin, riserMax));
    }
    if (stairShape != StairsShape.STRAIGHT) {
      Direction side = stairShape == StairsShape.INNER_LEFT
          || stairShape == StairsShape.OUTER_LEFT
              ? facing.getCounterClockWise()
              : facing.getClockWise();
      // The corner piece is the overlap of two half boxes, which is a quarter column. For NORTH
      // with OUTER_LEFT, the side is WEST, so the piece spans x 0 to 0.5 and z 0 to 0.5. Inner
      // shapes use the half opposite the facing, which extends the riser into an L.
      AABB first = half(inner ? facing.getOpposite() : facing, riserMin, riserMax);
      AABB second = half(side, riserMin, riserMax);
      parts.add(new AABB(
          Math.max(first.minX, second.minX), riserMin, Math.max(first.minZ, second.minZ),
          Math.min(first.maxX, second.maxX), riserMax, Math.min(first.maxZ, second.maxZ)));
    }
    return List.copyOf(parts);
  }
}
