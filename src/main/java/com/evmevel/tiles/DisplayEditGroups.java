/*
 * Finds the group of display tiles that one edit should reach and applies an activation to all of
 * them. members flood-fills from the origin through neighbours with the identical block state and
 * matching appearance. It projects them onto the display plane as 2D cells, splits those cells
 * into rectangles and keeps the one containing the origin. wide and apply both build on members.
 * apply checks validity and the caller's permission for every member before changing any, so an
 * edit lands on the whole group or on none.
 */
package com.evmevel.tiles;

import com.evmevel.surface.JoinedRectangles;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.block.state.IBlockState;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** Resolves which matching display tiles receive one edit as a single group. */
public final class DisplayEditGroups {
  private DisplayEditGroups() {}

  private static boolean matching(
      TileEntityAnimatedScreenSelector first, TileEntityAnimatedScreenSelector second) {
    // Split top and bottom are compared only when split is on, so leftover split values on unsplit
    // displays do not stop a join.
    return DisplayJoinGeometry.sameShape(first, second)
        && first.sharedArtworkTexture() == second.sharedArtworkTexture()
        && first.frameAppearance.displayFit == second.frameAppearance.displayFit
        && first.frameAppearance.split == second.frameAppearance.split
        && (!first.frameAppearance.split
            || (first.frameAppearance.splitTop == second.frameAppearance.splitTop
                && first.frameAppearance.splitBottom == second.frameAppearance.splitBottom));
  }

  /**
   * The rectangle of connected matching displays that contains the origin, in row-major order.
   * Only the origin is returned when it cannot join, the group grows too large, or no rectangle
   * contains it.
   */
  public static List<TileEntityAnimatedScreenSelector> members(
      TileEntityAnimatedScreenSelector origin) {
    List<TileEntityAnimatedScreenSelector> single = Collections.singletonList(origin);
    World world = origin.func_145831_w();
    // A tile that is not properly placed in its world, or a block without activation support, is
    // edited alone.
    if (!DisplayJoinGeometry.installed(origin) || !TileEntityAnimatedScreenSelector.supportsActivation(origin.func_145838_q())) {
      return single;
    }
    // Negative shared artwork values other than -4 and -5 also leave the origin alone.
    if (!DisplayJoinGeometry.supportsJoining(origin)
        || (origin.sharedArtworkTexture() < 0 && origin.sharedArtworkTexture() != -4
        && origin.sharedArtworkTexture() != -5)) {
      return single;
    }
    IBlockState originState = world.func_180495_p(origin.func_174877_v());
    DisplayJoinGeometry.Basis basis = DisplayJoinGeometry.basis(origin, originState);
    // The LinkedHashMap is also the visited set and keeps discovery order; the queue makes the
    // search breadth-first.
    Map<BlockPos, TileEntityAnimatedScreenSelector> connected = new LinkedHashMap<>();
    ArrayDeque<BlockPos> pending = new ArrayDeque<>();
    connected.put(origin.func_174877_v(), origin);
    pending.add(origin.func_174877_v());
    while (!pending.isEmpty()) {
      BlockPos position = pending.removeFirst();
      for (BlockPos step : basis.steps) {
        BlockPos neighbor = position.func_177971_a(step);
        // Neighbours must be loaded and have exactly the origin's block state, compared by
        // reference, so a different facing or property value stops the fill.
        if (connected.containsKey(neighbor)
            || !world.func_175668_a(neighbor, false)
            || world.func_180495_p(neighbor) != originState) {
          continue;
        }
        TileEntity candidate = world.func_175625_s(neighbor);
        if (!(candidate instanceof TileEntityAnimatedScreenSelector)
            || !matching(origin, (TileEntityAnimatedScreenSelector) candidate)) {
          continue;
        }
        // When a 1024th tile would be added, the whole search is abandoned and only the origin is
        // returned, which bounds the flood fill.
        if (connected.size() >= 1023) {
          return single;
        }
        connected.put(neighbor, (TileEntityAnimatedScreenSelector) candidate);
        pending.addLast(neighbor);
      }
    }
    // Cells are keyed by packed (right, up) coordinates from Basis.cell; the lines below read
    // right back from the high 32 bits and up from the low 32 bits.
    Map<Long, TileEntityAnimatedScreenSelector> cells = new HashMap<>();
    for (TileEntityAnimatedScreenSelector candidate : connected.values()) {
      cells.put(basis.cell(candidate.func_174877_v()), candidate);
    }
    long originCell = basis.cell(origin.func_174877_v());
    int originX = (int) (originCell >> 32);
    int originY = (int) originCell;
    // Only the rectangle holding the origin matters; every other rectangle from the partition is
    // skipped.
    for (JoinedRectangles.Rect rectangle : JoinedRectangles.partition(cells.keySet())) {
      if (originX < rectangle.x || originX >= rectangle.x + rectangle.width
          || originY < rectangle.y || originY >= rectangle.y + rectangle.height) {
        continue;
      }
      List<TileEntityAnimatedScreenSelector> members = new ArrayList<>();
      // Rows are walked from the rectangle's low corner: a 2x2 rectangle at (0,0) yields cells
      // (0,0), (1,0), (0,1), (1,1).
      for (int y = 0; y < rectangle.height; y++) {
        for (int x = 0; x < rectangle.width; x++) {
          members.add(cells.get(JoinedRectangles.cell(rectangle.x + x, rectangle.y + y)));
        }
      }
      return members;
    }
    // Reached when no rectangle of the partition contains the origin.
    return single;
  }

  /** Whether the origin's group spans more columns than rows along its display axes. */
  public static boolean wide(TileEntityAnimatedScreenSelector origin) {
    List<TileEntityAnimatedScreenSelector> members = members(origin);
    // A lone display is never wide.
    if (members.size() < 2) {
      return false;
    }
    DisplayJoinGeometry.Basis basis =
        DisplayJoinGeometry.basis(origin, origin.func_145831_w().func_180495_p(origin.func_174877_v()));
    int minRight = Integer.MAX_VALUE;
    int minUp = Integer.MAX_VALUE;
    int maxRight = Integer.MIN_VALUE;
    int maxUp = Integer.MIN_VALUE;
    for (TileEntityAnimatedScreenSelector member : members) {
      long cell = basis.cell(member.func_174877_v());
      int right = (int) (cell >> 32);
      int up = (int) cell;
      minRight = Math.min(minRight, right);
      maxRight = Math.max(maxRight, right);
      minUp = Math.min(minUp, up);
      maxUp = Math.max(maxUp, up);
    }
    // Spans are compared, not counts: a 3x2 group gives 2 > 1 and is wide, while a 2x2 group gives
    // 1 > 1 and is not.
    return maxRight - minRight > maxUp - minUp;
  }

  /**
   * Applies one validated activation to every group member once all of them are allowed by the caller.
   *
   * @return false, without modifying any display, if the activation is invalid or any group member is not allowed
   */
  public static boolean apply(
      TileEntityAnimatedScreenSelector origin,
      int mode,
      int state,
      int texture,
      int playback,
      int speed,
      boolean inverted,
      Predicate<TileEntityAnimatedScreenSelector> allowed) {
    // The activation is validated before the group is gathered, so an invalid request costs no
    // world lookups.
    if (!DisplayActivation.valid(mode, state, texture, playback, speed)) {
      return false;
    }
    List<TileEntityAnimatedScreenSelector> targets = members(origin);
    // Every member is checked first, so a single refusal leaves the whole group unchanged.
    for (TileEntityAnimatedScreenSelector target : targets) {
      if (!allowed.test(target)) {
        return false;
      }
    }
    for (TileEntityAnimatedScreenSelector target : targets) {
      // Every member, the origin included, receives both the inversion flag and the activation.
      target.setRedstoneInverted(inverted);
      target.configureActivation(mode, state, texture, playback, speed);
    }
    return true;
  }
}
